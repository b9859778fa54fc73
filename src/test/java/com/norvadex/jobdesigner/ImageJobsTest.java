/*
 * Tests IFDSGetSMCImage and ViewManagerClient against a local ViewServer that serves a temp images
 * folder, and tests how ViewData handles numbers and empty fields. Before any test, a two-page
 * TIFF is written at images/FOLDER01/SUBDIR01/DOC00001.TIF and the server is started once for the
 * whole class. Each fetch first stores the object id in shared data, which the component resolves
 * at execute through {$SharedData.objectId}. The codes seen are 0 for success, 1 for an unknown
 * document and 2 when a page cannot be written.
 */
package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.config;
import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dstsystems.de.ReturnCode;
import com.dstsystems.deloader.DELoader2;
import com.norvadex.jobdesigner.util.Tiff2PNG;
import com.norvadex.jobdesigner.util.viewmanager.ViewManagerClient;
import com.norvadex.jobdesigner.util.viewmanager.viewdata.ViewData;
import com.norvadex.jobdesigner.util.viewmanager.viewdata.ViewDataField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ViewServer;

/** IFDSGetSMCImage and ViewManagerClient against the stand-in view server, and the view data they rest on. */
class ImageJobsTest
{
    @TempDir
    static Path s_dir;

    private static ViewServer s_server;

    /** A two-page TIFF, 400x600 and 500x600, where the view server finds DOC00001.TIF. */
    @BeforeAll
    static void startServer() throws Exception
    {
        Path images = s_dir.resolve("images");
        // The folder and subfolder are the FLDNAME and SUBDIR values that the view answer is
        // expected to give for DOC00001.TIF.
        Path subdir = Files.createDirectories(images.resolve("FOLDER01/SUBDIR01"));
        // The first TIFF writer ImageIO offers is used. Each writeToSequence call adds one page,
        // and the two pages differ in width so that the second page's original size can be told
        // apart from the first's.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(subdir.resolve("DOC00001.TIF").toFile()))
        {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), null, null), null);
            writer.writeToSequence(new IIOImage(new BufferedImage(500, 600, BufferedImage.TYPE_INT_RGB), null, null), null);
            writer.endWriteSequence();
        }
        // Port 0 lets the server pick a free port; restored and the command-line test read it back
        // through getPort.
        s_server = new ViewServer(0, images.toFile());
        s_server.start();
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        s_server.close();
    }

    private static IFDSGetSMCImage restored(Path targetFolder)
    {
        IFDSGetSMCImage image = new IFDSGetSMCImage();
        // Each page is resized to 200x300 and written into targetFolder, which is given with a
        // trailing "/", with the suffix _small. The target node is image.
        image.restore(config("<serverName>localhost</serverName><portNumber>" + s_server.getPort() + "</portNumber>"
            + "<objectId>{$SharedData.objectId}</objectId><imageResize>200x300</imageResize>"
            + "<targetFolder>" + targetFolder + "/</targetFolder>"
            + "<suffix>_small</suffix><targetNode>image</targetNode>"));
        return image;
    }

    private static ReturnCode fetch(String objectId, Path targetFolder, Element job) throws Exception
    {
        DELoader2.setStoredData("objectId", objectId);
        // createDirectories returns the path, so the output folder exists before the component
        // writes into it.
        return restored(Files.createDirectories(targetFolder)).execute(job);
    }

    private static void assertImage(Path file, int width, int height) throws Exception
    {
        BufferedImage image = ImageIO.read(file.toFile());
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    void writesOnePngAPageAtTheResizeSizeAndListsThem() throws Exception
    {
        Path out = s_dir.resolve("png");
        Element job = control("<job/>");

        assertEquals(0, fetch("DOC00001.TIF", out, job).getCode());

        // The second page's file name follows the source name with its dot turned into an
        // underscore. Tracing it: DOC00001.TIF becomes DOC00001_TIF, then _page2 with pages
        // counted from 1, then the suffix _small, then .png. The width and height are the resized
        // 200x300, while the original size is 500x600.
        List<Element> pages = job.element("image").element("ImageDetails").elements("Image");
        assertEquals(2, pages.size());
        Element second = pages.get(1);
        assertEquals("DOC00001_TIF_page2_small.png", second.elementText("fileName"));
        assertEquals("200", second.elementText("width"));
        assertEquals("300", second.elementText("height"));
        assertEquals("500", second.elementText("originalWidth"));
        assertEquals("600", second.elementText("originalHeight"));
        assertImage(out.resolve("DOC00001_TIF_page1_small.png"), 200, 300);
        assertImage(out.resolve("DOC00001_TIF_page2_small.png"), 200, 300);
    }

    @Test
    void outputFormatSettingWritesThePagesInThatFormat() throws Exception
    {
        Path out = s_dir.resolve("jpg");
        // The output format comes from a system property. It is cleared in finally so that the
        // other tests keep writing PNG.
        System.setProperty("IFDSGetSMCImage.OutputFormat", "JPG");
        try
        {
            assertEquals(0, fetch("DOC00001.TIF", out, control("<job/>")).getCode());
        }
        finally
        {
            System.clearProperty("IFDSGetSMCImage.OutputFormat");
        }

        assertImage(out.resolve("DOC00001_TIF_page1_small.jpg"), 200, 300);
        assertImage(out.resolve("DOC00001_TIF_page2_small.jpg"), 200, 300);
    }

    @Test
    void unknownDocumentGivesCodeOneAndTheNextRunFetchesItsOwn() throws Exception
    {
        // One instance runs twice. NOSUCHDOC gives 1, and the following run with a real id gives
        // 0, so the failed lookup does not affect the next run.
        IFDSGetSMCImage image = restored(Files.createDirectories(s_dir.resolve("again")));
        DELoader2.setStoredData("objectId", "NOSUCHDOC");
        assertEquals(1, image.execute(control("<job/>")).getCode());

        DELoader2.setStoredData("objectId", "DOC00001.TIF");
        assertEquals(0, image.execute(control("<job/>")).getCode());
    }

    @Test
    void anImageThatCannotBeReadOrWrittenIsAFailure() throws Exception
    {
        DELoader2.setStoredData("objectId", "DOC00001.TIF");
        // A target folder that was never created gives 2. Tiff2PNG on a missing file gives null
        // page details.
        assertEquals(2, restored(s_dir.resolve("no-such-folder")).execute(control("<job/>")).getCode());

        assertNull(new Tiff2PNG("MISSING.TIF", s_dir + "/", s_dir + "/", 0, 0, "", 0, 0, 0, 0).getPageDetails());
    }

    /**
     * The fixed section has COUNT, numeric with three digits and no decimals, and AMOUNT, numeric
     * with ten digits, two of them after the point. toString joins the fixed fields into 3 + 10 =
     * 13 characters.
     */
    private static final String VIEW = "<ViewDefinition><name>AMOUNTS</name><FixedSection>"
        + "<Field><name>COUNT</name><type>numeric</type><length>3</length><lengthAfterDecimal/></Field>"
        + "<Field><name>AMOUNT</name><type>numeric</type><length>10</length><lengthAfterDecimal>2</lengthAfterDecimal></Field>"
        + "</FixedSection><RepeatSection/></ViewDefinition>";

    @Test
    void viewNumbersKeepTheirDigits() throws Exception
    {
        ViewData view = new ViewData(VIEW);
        // Tracing the value: 12345678.0 with two decimals becomes the ten digits 1234567800. The
        // unset COUNT renders as 000, which gives 0001234567800. Reading AMOUNT back must give the
        // same number.
        view.set("AMOUNT", 12345678.0);
        assertEquals("0001234567800", view.toString());
        assertEquals(12345678.0, Double.parseDouble(view.get("AMOUNT")));

        ViewDataField amount = view.getFieldInfo("AMOUNT");
        // To AS400 form the point is dropped and the digits are padded on the left to ten: 1.5
        // gives 0000000150, and 12345678 gives 1234567800. Back again, the point goes before the
        // last two digits, giving 00000001.50. The assertion shows that a trailing } gives the
        // negative value. COUNT has no decimals, so 007 stays 007.
        assertEquals("0000000150", amount.signednumberToAS400("1.5"));
        assertEquals("1234567800", amount.signednumberToAS400("12345678"));
        assertEquals("00000001.50", amount.as400ToSignednumber("0000000150"));
        assertEquals("-00000001.50", amount.as400ToSignednumber("000000015}"));
        assertEquals("007", view.getFieldInfo("COUNT").as400ToSignednumber("007"));
    }

    @Test
    void viewFieldsWithoutValues() throws Exception
    {
        ViewData view = new ViewData(VIEW);
        // get returns null for a field that was never set, yet the minimal XML still writes an
        // empty element for it.
        assertNull(view.get("COUNT"));
        assertTrue(view.toMinimalXmlString().contains("<COUNT></COUNT>"));

        // A view whose only fields sit in the repeat section, with no repeats added, renders as an
        // empty string.
        ViewData repeatsOnly = new ViewData("<ViewDefinition><name>LIST</name><FixedSection></FixedSection><RepeatSection>"
            + "<Field><name>ITEM</name><type>char</type><length>4</length><lengthAfterDecimal/></Field>"
            + "</RepeatSection></ViewDefinition>");
        assertEquals("", repeatsOnly.toString());
    }

    @Test
    void viewManagerClientCommandLineGetsTheViewsAnswer() throws Exception
    {
        // The request and response view definitions are test resources. They are passed with -d
        // and -x, next to the server after -s and the port after -p.
        String request = new File(getClass().getResource("/view/fast1043-request.xml").toURI()).getPath();
        String response = new File(getClass().getResource("/view/fast1043-response.xml").toURI()).getPath();
        ViewManagerClient client = new ViewManagerClient(new String[] {
            "-s", "localhost", "-p", String.valueOf(s_server.getPort()), "-d", request, "-x", response });

        client.run();

        assertTrue(client.isResponseAvailable());
        // The answer is parsed against the response definition. Its fields come back padded, hence
        // the trim, and a blank RETURNCD is what a found document gives here.
        ViewData answer = new ViewData(response, client.response());
        assertEquals("", answer.get("RETURNCD").trim());
        assertEquals("FOLDER01", answer.get("FLDNAME").trim());
        assertEquals("SUBDIR01", answer.get("SUBDIR").trim());
        assertEquals("DOC00001.TIF", answer.get("DOCUMENT").trim());
    }
}
