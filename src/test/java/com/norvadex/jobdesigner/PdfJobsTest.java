/*
 * GeneratePDF turns the pages of a letter into a PDF using two XSL templates from the test
 * resources. It stores the result as a ByteArrayOutputStream in DELoader2 shared data under its
 * keyName. A three-page PDF made this way once, before all tests, is then read by the PDFToText
 * and PDFExtractPages tests. PDFToText writes Pages/Page elements with a number attribute, and
 * PDFExtractPages writes one Page element for each page, holding the base64 of a one-page PDF.
 */
package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.config;
import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dstsystems.deloader.DELoader2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

/** GeneratePDF, and PDFToText and PDFExtractPages on a PDF that GeneratePDF made. */
class PdfJobsTest
{
    @TempDir
    static Path s_dir;

    private static Path s_threePages;

    @BeforeAll
    static void generateThreePages() throws Exception
    {
        // Built once for the class; the tests only read this file and never change it.
        s_threePages = generate("three.pdf", "Page one", "Page two", "Page three");
    }

    /**
     * The keyName serves both as the shared-data key that GeneratePDF stores under and, in
     * generate, as the file name in the temp folder.
     */
    private static GeneratePDF generator(String keyName) throws Exception
    {
        GeneratePDF generator = new GeneratePDF();
        generator.restore(config("<sourceNode>letter</sourceNode>"
            + "<reportTemplateFile>" + template("report.xsl") + "</reportTemplateFile>"
            + "<genericTemplateFile>" + template("generic.xsl") + "</genericTemplateFile>"
            + "<keyName>" + keyName + "</keyName>"));
        return generator;
    }

    /** Runs GeneratePDF on a letter of these pages and writes the PDF it stored to a file. */
    private static Path generate(String keyName, String... pages) throws Exception
    {
        GeneratePDF generator = generator(keyName);
        StringBuilder letter = new StringBuilder("<job><letter>");
        for (String page : pages)
        {
            letter.append("<page>").append(page).append("</page>");
        }

        // The control document is <job><letter> holding one <page> element for each text, in
        // order.
        assertEquals(0, generator.execute(control(letter + "</letter></job>")).getCode());

        Path pdf = s_dir.resolve(keyName);
        // Shared data hands back an Object; the test expects GeneratePDF to have stored a
        // ByteArrayOutputStream and writes its bytes to a file.
        Files.write(pdf, ((ByteArrayOutputStream) DELoader2.getStoredData(keyName)).toByteArray());
        return pdf;
    }

    private static String template(String name) throws Exception
    {
        return Path.of(PdfJobsTest.class.getResource("/pdf/" + name).toURI()).toString();
    }

    /**
     * The document is closed in finally even when text extraction throws. The text is trimmed so
     * that only the page's words are compared.
     */
    private static String text(PDDocument document) throws Exception
    {
        try
        {
            return new PDFTextStripper().getText(document).trim();
        }
        finally
        {
            document.close();
        }
    }

    @Test
    void generatePdfStoresAPdfOfTheSourceText() throws Exception
    {
        assertEquals("Dear Ann", text(PDDocument.load(generate("letter.pdf", "Dear Ann").toString())));
    }

    @Test
    void generatePdfSucceedsAgainAfterAFailedRun() throws Exception
    {
        GeneratePDF generator = generator("again.pdf");

        // Without a letter node the run gives 1, and the same instance must then succeed with 0 on
        // a proper letter.
        assertEquals(1, generator.execute(control("<job/>")).getCode());
        assertEquals(0, generator.execute(control("<job><letter><page>Again</page></letter></job>")).getCode());
    }

    private static Element toText(String startPage, String endPage) throws Exception
    {
        PDFToText toText = new PDFToText();
        toText.restore(config("<pdfFilename>" + s_threePages + "</pdfFilename><startPage>" + startPage
            + "</startPage><endPage>" + endPage + "</endPage><targetNode>text</targetNode>"));
        Element job = control("<job/>");
        assertEquals(0, toText.execute(job).getCode());
        return job.element("text").element("Pages");
    }

    @Test
    void pdfToTextGivesOnePageElementAPage() throws Exception
    {
        // With empty start and end pages, every page is given: three elements, with numbers
        // counted from 1.
        List<Element> pages = toText("", "").elements("Page");

        assertEquals(3, pages.size());
        assertEquals("Page one", pages.get(0).getTextTrim());
        assertEquals("3", pages.get(2).attributeValue("number"));
        assertEquals("Page three", pages.get(2).getTextTrim());
    }

    @Test
    void pdfToTextKeepsToStartAndEndPage() throws Exception
    {
        // Start and end page both 2 give just the second page, which keeps its own number.
        List<Element> pages = toText("2", "2").elements("Page");

        assertEquals(1, pages.size());
        assertEquals("2", pages.get(0).attributeValue("number"));
        assertEquals("Page two", pages.get(0).getTextTrim());
    }

    @Test
    void pdfToTextRunsAgainWithAPaddedPageBoundAndItsOwnEncoding() throws Exception
    {
        PDFToText toText = new PDFToText();
        // The start page " 2 " with spaces around it must still be read as 2, and UTF-16 is the
        // encoding set. A missing file first gives 1; the next run on the real file gives page
        // two.
        toText.restore(config("<pdfFilename>{$SharedData.textFile}</pdfFilename><encoding>UTF-16</encoding>"
            + "<startPage> 2 </startPage><endPage>2</endPage><targetNode>text</targetNode>"));
        DELoader2.setStoredData("textFile", s_dir.resolve("missing.pdf").toString());
        assertEquals(1, toText.execute(control("<job/>")).getCode());

        DELoader2.setStoredData("textFile", s_threePages.toString());
        Element job = control("<job/>");
        assertEquals(0, toText.execute(job).getCode());
        assertEquals("Page two", job.element("text").element("Pages").element("Page").getTextTrim());
    }

    @Test
    void pdfExtractPagesGivesAOnePagePdfAPage() throws Exception
    {
        PDFExtractPages extract = new PDFExtractPages();
        extract.restore(config("<pdfFilename>" + s_threePages + "</pdfFilename><targetNode>split</targetNode>"));
        Element job = control("<job/>");

        assertEquals(0, extract.execute(job).getCode());

        List<Element> pages = job.element("split").element("Pages").elements("Page");
        assertEquals(3, pages.size());
        // Each Page element's text is base64, which decodes to a PDF of exactly one page.
        PDDocument second = PDDocument.load(new ByteArrayInputStream(Base64.getDecoder().decode(pages.get(1).getText())));
        assertEquals(1, second.getPageCount());
        assertEquals("Page two", text(second));
    }

    @Test
    void pdfExtractPagesOfAMissingFileGivesCodeOneAndTheNextRunSplitsItsOwn() throws Exception
    {
        PDFExtractPages extract = new PDFExtractPages();
        extract.restore(config("<pdfFilename>{$SharedData.splitFile}</pdfFilename><targetNode>split</targetNode>"));
        // A missing file gives 1, and the next run on the three-page file must give three pages,
        // so nothing from the failed run remains.
        DELoader2.setStoredData("splitFile", s_dir.resolve("missing.pdf").toString());
        assertEquals(1, extract.execute(control("<job/>")).getCode());

        DELoader2.setStoredData("splitFile", s_threePages.toString());
        Element job = control("<job/>");
        assertEquals(0, extract.execute(job).getCode());
        assertEquals(3, job.element("split").element("Pages").elements("Page").size());
    }
}
