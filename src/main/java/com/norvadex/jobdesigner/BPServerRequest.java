package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Send an XML request to a BP-server over a socket connection.
 * The request is taken from the source node, the response is stored in the target node.
 */

public class BPServerRequest extends ComponentBase
{
    /** Class name */
    static final String CLASS_NAME = "com.norvadex.jobdesigners.BPServerRequest";

	/** Configuration parameters of this component */
	private String m_serverName;
	private String m_portNumber;
	private String m_sourceNode;
	private String m_targetNode;
	private String m_xmlRequest;
	
	private int m_iRet = 0;
	private String m_strMessage = "Successfully sent packet";

    public BPServerRequest()
    {
        super();
        m_strName = "BPServerRequest";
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

            Element e = (Element) m_domDoc.selectSingleNode(".//config");

            m_serverName = XMLHelpers.getNodeValue(e, "serverName");
            m_portNumber = XMLHelpers.getNodeValue(e, "portNumber");
			m_sourceNode = XMLHelpers.getNodeValue(e, "sourceNode");
            m_targetNode = XMLHelpers.getNodeValue(e, "targetNode");        
        } 
        catch (DocumentException exc) { }
    }

	/**
	 * executes an XML request to a BPServer. Document is stored in targetNode
	 */
    public final ReturnCode execute(Element rootNode)
    {
        String response = null;        
		
		ReturnCode returnCode = new ReturnCode("BPServerRequest");
		// each run starts from success, and resolves its own copies of the configured expressions
		m_iRet = 0;
		m_strMessage = "Successfully sent packet";
		String serverName = m_serverName;
		String portNumber = m_portNumber;
		String sourceNode = m_sourceNode;
		String targetNode = m_targetNode;

		try {
			serverName = XMLHelpers.parseExpression(rootNode,serverName);
			portNumber = XMLHelpers.parseExpression(rootNode,portNumber);
			sourceNode = XMLHelpers.parseExpression(rootNode,sourceNode);
			targetNode = XMLHelpers.parseExpression(rootNode,targetNode);

		} catch (Exception e) {
				if (DELoader2.getLogger().isOn(8)) {
					DELoader2.getLogger().log(8,CLASS_NAME,"execute()","failed to resolve dollar macros.");
				}
		}

        if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_serverName  : " + serverName);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_portNumber  : " + portNumber);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_sourceNode  : " + sourceNode);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_targetNode  : " + targetNode);
		}

		Element	nodeSource = (Element) rootNode.selectSingleNode(sourceNode);	
		
	    try
		{
			response = send(serverName, portNumber, nodeSource.asXML());
		}
		catch (SocketException e)
		{	
		   e.printStackTrace();
		}
		catch( IOException e )
		{
		    e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// send sets the code of a failed connect or write; a missing source node or a failed read
		// leaves no response either
		if (response == null && m_iRet == 0)
		{
			m_iRet = 4;
			m_strMessage = "No response from BPServer";
		}

		// default target node, then copy the response into it
		if (targetNode.length()==0) {
			targetNode = "response";
		}
		Element nodeTarget = XMLHelpers.createTargetPath(rootNode, targetNode,true,false);
		
		if (response != null)
		{
			try
			{
				Document responseDoc = DocHelper.parseText(response);
				Element responseElement = responseDoc.getRootElement();

				if (responseElement != null)
				{
					Element childToCopy = responseElement.createCopy();
					nodeTarget.add(childToCopy);
				}
			}
			catch (DocumentException e)
			{
				m_iRet = 5;
				m_strMessage = "Invalid XML";
			}
		}

		returnCode.setCode(m_iRet);
        returnCode.setDescription(m_strMessage + " -  to address: " + serverName + " on port: " + portNumber );

		return returnCode;
    }

    private String send(String strAddress, String portNumber, String xmlRequest)
                 throws SocketException, IOException, Exception
    {
        String xmlResponse = null;

        BufferedInputStream in = null;
        Socket socket = null;
        try
        {
			socket = new Socket(strAddress, Integer.parseInt(portNumber));
		}
        catch (Exception e)
        {
			m_strMessage = "Error creating socket to BPServer";
			m_iRet = 2;
			throw new Exception("BP server Error." + e.toString());
		}

        in = new BufferedInputStream(socket.getInputStream(), 8096);
        PrintWriter out = new PrintWriter(new BufferedOutputStream(socket.getOutputStream(), 8096));
        try {
        	// the request is terminated by a null character
        	out.print(xmlRequest);
        	out.print('\u0000');
			out.flush();
		}
		catch (Exception e) {
			m_strMessage = "Error writing to socket";
			m_iRet = 3;
			socket.close();
			throw new Exception("Error writing to socket" + e.toString());
		}

        // read the response (UTF-8) up to the terminating null character or end of stream
        int iChar = 0;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            while ((iChar = in.read()) > 0)
            {
                buf.write(iChar);
            }
        }
        finally
        {
            socket.close();
        }
        return buf.toString("UTF-8");
    }
}
