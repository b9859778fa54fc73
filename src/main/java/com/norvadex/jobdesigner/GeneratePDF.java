package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Generate a PDF using info from a Node as a source of data. Use the XML file as the configuration of the template.
 */

public class GeneratePDF extends ComponentBase
{
    /** Class name */
    static final String CLASS_NAME = "com.norvadex.jobdesigners.GeneratePDF";

	/** Configuration parameters of this component */
	private String m_sourceNodePath;
	private String m_reportTemplateFile;
    private String m_genericTemplateFile;
    private String m_keyName;
	
	private int m_iRet = 0;
	private String m_strMessage = "Successfully generated PDF.";

    public GeneratePDF()
    {
        super();
        m_strName = "GeneratePDF";
    }

    /**
     * Initializes this component according to the configuration <code>config</code>.
     */
    public final void restore(String config)
    {
        // Determine length of string
        int len = config.length();

        // Strip a trailing null character from the XML string
        char lastCharacter = config.charAt(len - 1);

        System.out.println("ConfigData: " + config);

        try
        {
            if (lastCharacter == 0)
            {
                m_domDoc = DocHelper.parseText(config.substring(0, len - 1));
            }
            else
            {
                m_domDoc = DocHelper.parseText(config);
            }

            // "//config" searches the whole document, not just the root's children.
            Element e =
                (Element) m_domDoc.selectSingleNode("//config");

            m_sourceNodePath = XMLHelpers.getNodeValue(e, "sourceNode");
            m_reportTemplateFile = XMLHelpers.getNodeValue(e, "reportTemplateFile");
            m_genericTemplateFile = XMLHelpers.getNodeValue(e, "genericTemplateFile");
            m_keyName = XMLHelpers.getNodeValue(e, "keyName");
            
        } 
        catch (DocumentException exc) { }
    }

	/**
	 * Generates a PDF from the source node and stores it under keyName.
	 */
    public final ReturnCode execute(Element rootNode)
    {
		ReturnCode returnCode = new ReturnCode("GeneratePDF");
		// each run starts from success
		m_iRet = 0;
		m_strMessage = "Successfully generated PDF.";

		// Work on copies so that resolving macros never overwrites the configured values. Each run
		// resolves again from the originals.
		String sourceNodePath = m_sourceNodePath;
		String reportTemplateFile = m_reportTemplateFile;
		String genericTemplateFile = m_genericTemplateFile;
		String keyName = m_keyName;

		try {
			sourceNodePath = XMLHelpers.parseExpression(rootNode,sourceNodePath);
			reportTemplateFile = XMLHelpers.parseExpression(rootNode,reportTemplateFile);
			genericTemplateFile = XMLHelpers.parseExpression(rootNode,genericTemplateFile);
			keyName = XMLHelpers.parseExpression(rootNode,keyName);
		} catch (Exception e) {
				if (DELoader2.getLogger().isOn(8)) {
					DELoader2.getLogger().log(8,CLASS_NAME,"execute()","failed to resolve dollar macros.");
				}
		}

		/*
		 * Source data : the report data is taken from the 'sourceNodePath' DOM tree.
		 */  
		Element	nodeSource = null;
		try
		{
			nodeSource = (Element) rootNode.selectSingleNode(sourceNodePath);		
		}
		catch(Exception ex) 
		{
			// An invalid source path returns code 991 before any PDF work starts.
			returnCode.setCode(991);
			returnCode.setDescription("Error resolving sourceNode: " + ex.getMessage());

			return returnCode;
		}
		 
		
        if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","sourceNode : " + sourceNodePath);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","reportTemplateFile  : " + reportTemplateFile);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","genericTemplateFile  : " + genericTemplateFile);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","keyName : " + keyName);
		}
		
	    try
		{
			// Two stages: the report stylesheet turns the source data into intermediate XML, then
			// the generic stylesheet turns that into XSL-FO, which FOP renders to PDF.
			ByteArrayOutputStream pdfResult = getPDFResult(nodeSource, reportTemplateFile, genericTemplateFile);

			// The PDF bytes are stored under keyName for later components to read.
			DELoader2.setStoredData(keyName,pdfResult);
			
		}
		catch (Exception e)
		{				
			System.out.println("\n****** Error generating PDF: " + e.getMessage());
			m_strMessage = "failed Exception: " + e.getMessage();
			m_iRet = 1;
		}

		returnCode.setCode(m_iRet);
        returnCode.setDescription(m_strMessage);

		
		return returnCode;
    }

	private ByteArrayOutputStream getPDFResult(Element node, String strXSLT, String strFO)
	        throws Exception
	{
	    ByteArrayOutputStream result = new ByteArrayOutputStream();

	    try
	    {
	        StringReader xmlStringReader =
	            new StringReader(node.asXML());

	        TransformerFactory transformerFactory =
	            TransformerFactory.newInstance();

	        // Create a Transformer for XML to XML transformation
	        // StreamSource(String) treats the template name as a system ID, which is a file path
	        // or URI.
	        Transformer transformer =
	        	transformerFactory.newTransformer(
	        	    new StreamSource(strXSLT));

	        // Apply the XSL file to the source XML and create the
	        // new XMLdocument as output
	        ByteArrayOutputStream xmlBuffer = new ByteArrayOutputStream();

	        transformer.transform(
	            new StreamSource(xmlStringReader), new StreamResult(xmlBuffer));

	        // Read in the .fo generic config file
	        String foFileAsString = readFileAsString(strFO);

			// Create transformer for XMLdoc-to-PDF using the generic config .fo
	        Transformer foTransformer = transformerFactory.newTransformer(
	            new StreamSource(new StringReader(foFileAsString)));

	        // The intermediate XML is read back from memory, not from disk.
	        StreamSource src =
	            new StreamSource(new ByteArrayInputStream(xmlBuffer.toByteArray()));

	        Driver driver = new Driver();

	        // PDF renderer
	        driver.setRenderer(Driver.RENDER_PDF);
	        driver.setOutputStream(result);

	        // FOP receives the XSL-FO as SAX events, so the FO document never exists as text.
	        SAXResult res = new SAXResult(driver.getContentHandler());
	        foTransformer.transform(src, res);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        // Rethrown so that execute reports code 1 with the message.
	        throw e;
	    }

	    return result;
	}

	private static String readFileAsString(String filePath)
	        throws java.io.IOException
	{
	    byte[] buffer = null;
	    BufferedInputStream f = null;
	    try
	    {
	        // The buffer is sized from the file length, so files over 2 GB do not fit in an int.
	        buffer = new byte[(int) (new File(filePath).length())];
			f = new BufferedInputStream(new FileInputStream(filePath));
	        f.read(buffer);
	    }
	    finally
	    {
	        if (f != null) try { f.close(); } catch (IOException ignored) { }
	    }
	    // The bytes are decoded with the platform default charset, so the FO file's encoding must
	    // match it.
	    return new String(buffer);
	}


}
