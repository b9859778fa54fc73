package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
        char buffer = config.charAt(len - 1);

        System.out.println("ConfigData: " + config);

        try
        {
            if ((int) (buffer) == 0)
            {
                m_domDoc = DocHelper.parseText(config.substring(0, len - 1));
            }
            else
            {
                m_domDoc = DocHelper.parseText(config);
            }

            Element e;

			e =	(Element) m_domDoc.selectSingleNode(".//config");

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

		try {
			m_serverName = XMLHelpers.parseExpression(rootNode,m_serverName);
			m_portNumber = XMLHelpers.parseExpression(rootNode,m_portNumber);
			m_sourceNode = XMLHelpers.parseExpression(rootNode,m_sourceNode);
			m_targetNode = XMLHelpers.parseExpression(rootNode,m_targetNode);

		} catch (Exception e) {
				if (DELoader2.getLogger().isOn(8)) {
					DELoader2.getLogger().log(8,CLASS_NAME,"execute()","failed to resolve dollar macros.");
				}
		}

        if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_serverName  : " + m_serverName);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_portNumber  : " + m_portNumber);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_sourceNode  : " + m_sourceNode);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_targetNode  : " + m_targetNode);
		}

		Element	nodeSource = (Element) rootNode.selectSingleNode(m_sourceNode);	
		
	    try
		{
			response = send(m_serverName, m_portNumber, nodeSource.asXML());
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

		Document responseDoc = null;

		// default target node, then copy the response into it
		if (m_targetNode.length()==0) {
			m_targetNode = "response";
		}
		Element nodeTarget = XMLHelpers.createTargetPath(rootNode, m_targetNode,true,false);
		
		try
		{
			responseDoc = DocHelper.parseText(response); 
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

		returnCode.setCode(m_iRet);
        returnCode.setDescription(m_strMessage + " -  to address: " + m_serverName + " on port: " + m_portNumber );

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
			throw new Exception("Error writing to socket" + e.toString());
		}

        // read the response up to the terminating null character or end of stream
        int iChar = 0;
        StringBuffer buf = new StringBuffer();
        while ((iChar = in.read()) > 0)
        {
            buf.append((char) iChar);
        }
        socket.close();
        return buf.toString();
    }
}
