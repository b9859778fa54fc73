/*
 * Extracts the text of a PDF page by page and stores it as XML in the control document. restore
 * reads the password, encoding, page range, file name and target node from the configuration XML,
 * and execute must run after it. execute resolves these settings against the control document and
 * calls extractText for a Pages string with one escaped Page element per page. It then parses that
 * string and appends a copy of its root under the target path. Extraction and parse exceptions map
 * to codes in m_iRet, with a message in m_strMessage; both are reset at the start of each run.
 */
package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;
import com.norvadex.jobdesigner.util.JUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.pdfbox.util.PDFTextStripper;

/**
 * Task component that extracts the text of a PDF, page by page, into the control document.
 */
public class PDFToText extends ComponentBase
{

    /**
     * Applied through the standard decryption material only when the PDF reports itself encrypted.
     */
    private String m_password;
    /**
     * Charset name for the extracted text; null or blank uses the platform default.
     */
    private String m_encoding;
    /**
     * First page, counted from 1; blank means page 1.
     */
    private String m_startPage;
    /**
     * Last page, inclusive; blank means the last page of the document.
     */
    private String m_endPage;
    private String m_pdfFilename;
    /**
     * XPath receiving the Pages element; an empty value falls back to PDFToText.
     */
    private String m_targetNode;
    private String m_xmlRequest;

    static final String CLASS_NAME =
        "com.norvadex.jobdesigners.PDFToText";
    private int    m_iRet = 0;
    private String m_strMessage = "Successfully extracted text from PDF...";

    public PDFToText()
    {
    	m_strName = "PDFToText";
    }

    /**
     * RESTORE - default use is to read XML from config and assign class
     * properties appropriately - XML parsing starting from node.
     *
     * @param xmlData xml fragment from config file
     */
    public final void restore(String xmlData)
    {

	    // xmlData must be non-null and non-empty, since charAt(length - 1) would throw and only
	    // DocumentException is caught.
	    int length = xmlData.length();
	    char lastCharacter = xmlData.charAt(length - 1);
	    Element root = null;
	    //a trailing null character is stripped before parsing

	    try
	    {
           	// A parse failure is swallowed, leaving the settings at their earlier values (null on
           	// a new instance).
           	if (lastCharacter == 0)
           	{
          		m_domDoc = DocHelper.parseText(xmlData.substring(0, length - 1));
            }
           	else
        	{
                m_domDoc = DocHelper.parseText(xmlData);
           	}

           	root = (Element)m_domDoc.selectSingleNode(".//config");

            m_password    = XMLHelpers.getNodeValue(root, "password");
		    m_encoding    = XMLHelpers.getNodeValue(root, "encoding");
        	m_startPage   = XMLHelpers.getNodeValue(root, "startPage");
	        m_endPage     = XMLHelpers.getNodeValue(root, "endPage");
	        m_pdfFilename = XMLHelpers.getNodeValue(root, "pdfFilename");
	        m_targetNode  = XMLHelpers.getNodeValue(root, "targetNode");
	    }
	    catch (DocumentException docException)
	    {
	    }

    }

    public final ReturnCode execute(Element controlDoc)
    {
        Element     childNode      = null;
        String      text           = null;

        ReturnCode rc = new ReturnCode("PDFToText");
        // These fields outlive a run, so without the reset an earlier failure would be reported
        // again after a later success.
        m_iRet = 0;
        m_strMessage = "Successfully extracted text from PDF...";
        // copies, so that each run resolves the configured macros again
        String password = m_password;
        String encoding = m_encoding;
        String startPage = m_startPage;
        String endPage = m_endPage;
        String pdfFilename = m_pdfFilename;
        String targetNode = m_targetNode;

        // If one resolution throws, the settings before it stay resolved and the later ones stay
        // as configured.
        try
        {

            //resolve attribute tags.
            password    = XMLHelpers.parseExpression(controlDoc, password);
	        encoding    = XMLHelpers.parseExpression(controlDoc, encoding);
	        startPage   = XMLHelpers.parseExpression(controlDoc, startPage);
	        endPage     = XMLHelpers.parseExpression(controlDoc, endPage);
	        pdfFilename = XMLHelpers.parseExpression(controlDoc, pdfFilename);
	        targetNode  = XMLHelpers.parseExpression(controlDoc, targetNode);
        }
        catch (Exception e)
        {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "failed to resolve dollar macros.");
        }

        if (DELoader2.getLogger().isOn(2))
        {
            // The password is logged only as **** when non-empty.
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "password    : " + (password != null && password.length() > 0 ? "****" : ""));
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "encoding    : " + encoding);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "startPage   : " + startPage);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "endPage     : " + endPage);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "pdfFilename : " + pdfFilename);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "targetNode  : " + targetNode);
        }

        try
        {
            // backslashes in the file path are replaced with '/'
            pdfFilename=pdfFilename.replace('\\', '/');

            text = extractText(password, encoding, startPage, endPage, pdfFilename);

			if (targetNode.length() == 0) {
                targetNode = "PDFToText";
            }

			// The Pages element is added below the node that createTargetPath returns for
			// targetNode.
			childNode = XMLHelpers.createTargetPath(controlDoc,targetNode,true,false);

			// The page texts were escaped in extractText; if parsing still fails, code 5 is set
			// and the raw text is logged at level 8.
			Document d = DocHelper.parseText(text);
			Element el = null;
			if((el=d.getRootElement())!=null) {
			    childNode.add(el.createCopy());
			}//eo if it has content

        }
        catch (IOException iex_)
        {
          // Codes: 1 for I/O failures, including a wrong charset name or missing extract
          // permission, and for a page bound that is not a number, 2 for a bad security handler,
          // 3 for cryptography errors, 5 for invalid XML.
          m_strMessage = "failed IOException: " + iex_.getMessage();
          System.out.println("STACK: ");
          iex_.printStackTrace();

          // return FAIL after error.
          m_iRet = 1;
        }
        catch (NumberFormatException nfex_)
        {
            m_strMessage = "failed NumberFormatException: " + nfex_.getMessage();

            // return FAIL after error.
            m_iRet = 1;
        }
        catch (BadSecurityHandlerException bshex_)
        {
            m_strMessage = "failed BadSecurityHandlerException: " + bshex_.getMessage();

            // return FAIL after error.
            m_iRet = 2;
        }
        catch (CryptographyException crex_)
        {
            m_strMessage = "failed CryptographyException: " + crex_.getMessage();

            // return FAIL after error.
            m_iRet = 3;
        }
        catch (DocumentException de)
        {
            m_iRet = 5;
            m_strMessage = "Invalid XML";
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "invalid XML from PDF text extraction: " + text);
        }


        // The description lists every resolved setting, with the password masked.
        rc.setCode(m_iRet);
        rc.setDescription(m_strMessage +
                  "  password=" + (password != null && password.length() > 0 ? "****" : "") +
                  "  encoding=" + encoding +
                  "  startPage=" + startPage +
                  "  endPage=" + endPage +
                  "  pdfFilename=" + pdfFilename +
                  "  targetNode=" + targetNode);
        return rc;
    }

    /**
     * Returns a Pages element with one Page per page in the inclusive range, each holding that
     * page's escaped text. The document and the writer are closed in finally.
     */
    private String extractText(
        String password,
        String encoding,
        String startPage,
        String endPage,
        String infile
    ) throws IOException, BadSecurityHandlerException, CryptographyException
    {
        String sXML = "";
        PDDocument document = null;
        int startPageInt = 1;
        // MAX_VALUE marks that no end page was given until the page count is known below.
        int endPageInt = Integer.MAX_VALUE;

        if( startPage.trim().length() > 0 )
        {
            // " 2" gives 2; text that is not a number throws NumberFormatException, code 1 in
            // execute.
            startPageInt = Integer.parseInt( startPage.trim() );
        }
        if( endPage.trim().length() > 0 )
        {
            // Same parsing rule as the start page; text that is not a number also ends in code 1.
            endPageInt = Integer.parseInt( endPage.trim() );
        }

        OutputStreamWriter output = null;
        try
        {
            // Example: file:/data/a.pdf loads as a URL, while /data/a.pdf has no protocol, throws
            // MalformedURLException and is loaded as a file path.
            try
            {
                // Treat infile as URL first. If that fails fall back to file.
                document = PDDocument.load(new URL(infile));
            }
            catch(MalformedURLException e)
            {
                document = PDDocument.load(infile);
            }

            if( document.isEncrypted() )
            {
                // Exceptions from opening protection reach execute, which maps
                // BadSecurityHandlerException to 2 and CryptographyException to 3.
                StandardDecryptionMaterial dec = new StandardDecryptionMaterial( password );
                document.openProtection( dec );

                if( !document.getCurrentAccessPermission().canExtractContent() )
                {
                    throw new IOException( "You do not have permission to extract text" );
                }
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Without an encoding, the writer uses the platform default charset.
            if( encoding != null && encoding.trim().length() > 0)
            {
                output = new OutputStreamWriter( stream, encoding );
            }
            else
            {
                output = new OutputStreamWriter( stream );
            }

            StringBuffer  sbufXML = new StringBuffer(65536);		//64k text buffer to start...

            // Example: startPage 2 and a blank endPage on a 5-page document give pages 2 to 5,
            // four Page elements. A start after the end gives an empty Pages element.
            if( endPageInt == Integer.MAX_VALUE )
            {
                endPageInt = document.getPageCount();
            }

            for( int page = startPageInt; page <= endPageInt; page++ )
            {
                // A new stripper is limited to this one page, so each Page holds only its own
                // text; with position sorting off, text keeps content-stream order.
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setSortByPosition( false );
                stripper.setStartPage( page );
                stripper.setEndPage( page );
                stripper.writeText( document, output );

                sbufXML.append("<Page number=\"" + page + "\">");
                // Escaping is needed because the result is parsed as XML in execute. The bytes are
                // read back in the encoding the writer used.
                sbufXML.append(JUtil.escapedXMLValues(stream.toString( output.getEncoding() ),false));
                sbufXML.append("</Page>");

                // Empties the buffer before the next page; without it, each Page would repeat the
                // text of all earlier pages.
                stream.reset();
            }

            sXML = "<Pages>" + sbufXML.toString() + "</Pages>";
        }
        finally
        {
            // Closing output also closes the byte stream, and the document is closed even when
            // extraction fails.
            if( output != null )
            {
                output.close();
            }
            if( document != null )
            {
                document.close();
            }
        }

        return sXML;
    }
}
