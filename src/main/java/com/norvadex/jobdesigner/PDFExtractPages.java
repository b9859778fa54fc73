/*
 * Splits a PDF file into single-page PDFs and stores each page, Base64 encoded, in the control
 * document. restore reads the password, file name and target node from the configuration XML, and
 * execute must run after it. execute resolves these settings against the control document and
 * calls extractPages to build a Pages XML string. It then parses that string and appends a copy of
 * its root under the target path. writeDocument serialises one page document to Base64 text for
 * extractPages. Results go through m_iRet and m_strMessage, which outlive a run and are reset at
 * the start of each execute.
 */
package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.Base64_1;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.pdfbox.exceptions.COSVisitorException;
import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdfwriter.COSWriter;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.Splitter;

public class PDFExtractPages extends ComponentBase 
{
    /**
     * Password used to decrypt the PDF; it is only applied when the document reports itself
     * encrypted.
     */
    private String m_password;
    private String m_pdfFilename;
    /**
     * XPath below the control document that receives the Pages element; an empty value falls back
     * to PDFExtractPages.
     */
    private String m_targetNode; 
    private String m_xmlRequest;

    static final String CLASS_NAME =
        "com.norvadex.jobdesigners.PDFExtractPages";
    /**
     * Result code: 0 on success, 5 when the built XML does not parse, 1 for any other exception.
     */
    private int    m_iRet = 0;
    /**
     * The success result; execute starts each run from it and overwrites m_iRet and m_strMessage
     * only on failure.
     */
    private String m_strMessage = "Successfully extracted pages from PDF...";

    public PDFExtractPages()
    {
    	m_strName = "PDFExtractPages";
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
	    System.out.println("ConfigData: " + xmlData);
    
	    // A parse failure is swallowed, leaving the three settings at their earlier values (null
	    // on a new instance).
	    try
	    {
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

        ReturnCode rc = new ReturnCode("PDFExtractPages");
        // Without this reset, a failure code from an earlier run would be returned again after a
        // later successful run.
        m_iRet = 0;
        m_strMessage = "Successfully extracted pages from PDF...";
        // copies, so that each run resolves the configured macros again
        String password = m_password;
        String pdfFilename = m_pdfFilename;
        String targetNode = m_targetNode;

        // If one resolution throws, the settings before it stay resolved and the later ones stay
        // as configured.
        try
        {
            //resolve attribute tags.
            password    = XMLHelpers.parseExpression(controlDoc, password);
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
            // The password is logged only as **** when non-empty, never as its value.
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "password    : " + (password != null && password.length() > 0 ? "****" : ""));
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "pdfFilename : " + pdfFilename);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "targetNode  : " + targetNode);
        }

        try
        {
            // backslashes in the file path are replaced with '/'
            pdfFilename=pdfFilename.replace('\\', '/');

            String sPDFXML = extractPages(password, pdfFilename);
            
			// A null file name fails at replace above and a null target fails at length here; the
			// general catch turns both into code 1.
			if (targetNode.length() == 0)
			{
                targetNode = "PDFExtractPages";
            }			

			// the targetNode property gives the XPath to create below the control document
			childNode = XMLHelpers.createTargetPath(controlDoc,targetNode,true,false);

			// Parsing the built string turns it back into elements; a parse error is reported as
			// code 5.
			Document d = DocHelper.parseText(sPDFXML);
			Element el = null;
			if((el=d.getRootElement())!=null )
			{
			    // createCopy attaches a detached copy of the Pages root, so d itself is not
			    // modified.
			    childNode.add(el.createCopy());
			}

        }
        catch (DocumentException de)
        {
            // This catch must precede the general one because DocumentException is also an
            // Exception.
            m_iRet = 5;
            m_strMessage = "Invalid XML";
        }
        catch (Exception ex_)
        {
          m_strMessage = "failed Exception: " + ex_.getMessage();

          // return FAIL after error.
          m_iRet = 1;
        }

        // Example description on success: the success message followed by password=****
        // pdfFilename=C:/in/a.pdf  targetNode=PDFExtractPages.
        rc.setCode(m_iRet);
        rc.setDescription(m_strMessage +
                  "  password=" + (password != null && password.length() > 0 ? "****" : "") +
                  "  pdfFilename=" + pdfFilename +
                  "  targetNode=" + targetNode);
        return rc;
    }

    /**
     * Returns a Pages element holding one Page per PDF page, numbered from 1, each Page holding
     * the Base64 text of a single-page PDF. A wrong password is rethrown as IOException. The file
     * stream, the whole document and the split documents are closed in finally, on success and on
     * failure.
     */
    private String extractPages( String password, String sInputPDFFile )
        throws IOException, CryptographyException, COSVisitorException
    {
      String        sXML        = "";

      InputStream   inputStream = null;
      PDDocument    document    = null;
      
      List documents = null;
      try
      {
        Splitter splitter = new Splitter();

          inputStream = new FileInputStream(sInputPDFFile);

          PDFParser parser = new PDFParser(inputStream);
          parser.parse();
            
        document = parser.getPDDocument();

        if( document.isEncrypted() )
        {
            try
            {
                document.decrypt( password );
            }
            catch( InvalidPasswordException e )
            {
                throw new IOException( "Error: The supplied password is incorrect." );
            }
        }

        // Splitting every 1 page gives one document per page, so a 3-page file yields three
        // documents and Page numbers 1 to 3.
        splitter.setSplitAtPage(1);
        documents = splitter.split( document );
        
		StringBuffer  sbufXML = new StringBuffer(65536);		//64k text buffer to start...
		for( int i=0; i<documents.size(); i++ )
        {
            PDDocument pdDoc = (PDDocument)documents.get(i);
            String sPage = writeDocument(pdDoc);

            sbufXML.append("<Page number=\"" + (i+1) + "\">");
            sbufXML.append(sPage);
            sbufXML.append("</Page>");

           pdDoc.close();

        }

        sXML = "<Pages>" + sbufXML.toString() + "</Pages>";
      }
      finally
      {
        if( inputStream  != null )
          inputStream.close();
        if( document   != null )
          document.close();

        // The documents != null test covers failures that happen before split returns.
        for( int i=0; documents!=null && i<documents.size(); i++ )
        {
            PDDocument pdDoc = (PDDocument)documents.get(i);
            pdDoc.close();
        }

      }

      return sXML; 

    }

    /**
     * Serialises doc into memory with COSWriter and Base64-encodes the bytes; both streams are
     * closed even when writing fails.
     */
    private static final String writeDocument(PDDocument doc)
      throws IOException, COSVisitorException
    {
      String sRet = "";
      ByteArrayOutputStream bufferStream = null;
	  COSWriter writer = null;
      try
      {
//		Encode the document as base64
        bufferStream = new ByteArrayOutputStream();
        writer = new COSWriter(bufferStream);
        writer.write(doc);
        sRet = Base64_1.encodeBytes(bufferStream.toByteArray());
      }
      finally
      {
		if( bufferStream != null )
		{
		  bufferStream.close();
		}
		if( writer != null )
		{
		  writer.close();
		}      
      }

      
      return sRet;
    }



    /**
     * Same serialisation as the other writeDocument, but written to the named file instead of
     * returned as a string.
     */
    private static final void writeDocument(PDDocument doc, String fileName)
      throws IOException, COSVisitorException
    {
      FileOutputStream bufferStream = null;
	  COSWriter writer = null;
      try
      {
        bufferStream = new FileOutputStream(fileName);
        writer = new COSWriter(bufferStream);
        writer.write(doc);
      }
      finally
      {
		if( bufferStream != null )
		{
		  bufferStream.close();
		}
		if( writer != null )
		{
		  writer.close();
		}      
      }
    }

}
