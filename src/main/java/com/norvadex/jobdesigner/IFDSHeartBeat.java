/*
 * Runs a HeartBeat check and attaches its log text to the request XML. restore reads connection
 * settings and the source and target node paths from the component definition into fields. Each
 * execute reads envName, service and logDir from the source node, then publishes all settings as
 * JVM-wide system properties before running HeartBeat. It deletes any old heartbeat.log before the
 * run, reads the file back afterwards, and appends it as CDATA under the target node. Any failure
 * in these steps returns code 999 straight away.
 */
package com.norvadex.jobdesigner;

import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.norvadex.jobdesigner.util.JUtil;
import com.norvadex.msg.heartbeat.HeartBeat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class IFDSHeartBeat extends ComponentBase {

	private static final long serialVersionUID = 1L;

	private static final String CLASS_NAME = "com.norvadex.jobdesigner.IFDSHeartBeat";

	/**
	 * XPath to the request node that supplies envName, service and logDir.
	 */
	private String m_strSource;
	/**
	 * XPath to the node that receives the heartbeatLog element.
	 */
	private String m_strTarget;
	private String m_strHeartBeatHomeDir;
	private String m_strConfigURL;
	private String m_strConfigQueue;
	private String m_strUserId;
	private String m_strPassword;
	private String m_strTimeout;
	/**
	 * The fields from here to m_strLogDir are overwritten on every execute, from the request or
	 * with fixed values.
	 */
	private String m_strEnvName;
	private String m_strService;
	private String m_strRefreshConfig;
	private String m_strInteractive;
	private String m_strLogDir;

    /**
     * IFDSHeartBeat.
     */
    public IFDSHeartBeat() 
	{
        this.m_strName = "IFDSHeartBeat";
    }
	
	public final ReturnCode execute(Element element)
	{
		ReturnCode rc = new ReturnCode("IFDSHeartBeat");
        String strSource = m_strSource;
		try
		{
			// A missing source node or child element causes a NullPointerException, which the
			// handler turns into code 999.
			Element ed = (Element)element.selectSingleNode(strSource); 
			m_strEnvName = ed.selectSingleNode("envName").getText();
			m_strService = ed.selectSingleNode("service").getText();
			m_strRefreshConfig = "true";
			m_strInteractive = "false";
			m_strLogDir = ed.selectSingleNode("logDir").getText();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			rc.setCode(999);
			rc.setDescription("Error reading source node");
			return rc;
		}

		// System.setProperty throws NullPointerException for a null value and is not caught here,
		// so each value must be non-null.
		System.setProperty("homeDir",m_strHeartBeatHomeDir);
		System.setProperty("configUrl",m_strConfigURL);
		System.setProperty("configQueue",m_strConfigQueue);
		System.setProperty("userId",m_strUserId);
		System.setProperty("password",m_strPassword);
		System.setProperty("timeout",m_strTimeout);
		System.setProperty("envName",m_strEnvName);
		System.setProperty("service",m_strService);
		System.setProperty("refreshConfig",m_strRefreshConfig);
		System.setProperty("interactive",m_strInteractive);
		System.setProperty("logDir",m_strLogDir);

		// Removes any earlier log so the file read below is not left over from a previous run.
		JUtil.deleteFile(m_strLogDir + File.separator + "heartbeat.log");

		HeartBeat hb = new HeartBeat();
		hb.execute();
		String logData = null;
		
		try
		{
			// A missing or unreadable log returns code 999.
			logData = loadLogFile(m_strLogDir + File.separator + "heartbeat.log");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			rc.setCode(999);
			rc.setDescription("Error reading heartbeat log");
			return rc;
		}
		String strTarget = m_strTarget;
		try
		{
			// Each run adds a new heartbeatLog element, so running twice on the same request
			// leaves two.
			Element ed = (Element)element.selectSingleNode(strTarget); 
			if (ed == null) 
				ed = XMLHelpers.createTargetPath(element,strTarget,false,true);
			Element ed2 = ed.addElement("heartbeatLog");
			// CDATA keeps the log text as it is, with no XML escaping.
			ed2.addCDATA(logData);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			rc.setCode(999);
			rc.setDescription("Error reading target node");
			return rc;
		}

		rc.setCode(0);
		rc.setDescription("success");
		return rc;
	}

    @Override
    public final void restore(String xml) 
	{
        int l = xml.length();
        char c = xml.charAt(l - 1);
        try 
		{
            if (c == '\0') // hdDef.property(out) has a null byte at end of string
                m_domDoc = com.dstsystems.awddom.DocHelper.parseText(xml
                        .substring(0, l - 1)); // don't parse null at end
            else
                m_domDoc = com.dstsystems.awddom.DocHelper.parseText(xml);
            Element config = (Element) m_domDoc.selectSingleNode(".//config");	//NodePath
            m_strHeartBeatHomeDir = "";
            m_strConfigURL = XMLHelpers.getNodeValue(config,"configURL");
            m_strConfigQueue = XMLHelpers.getNodeValue(config,"configQueue");
            m_strUserId = XMLHelpers.getNodeValue(config,"userId");
            m_strPassword = XMLHelpers.getNodeValue(config,"password");
            m_strTimeout = XMLHelpers.getNodeValue(config,"timeout");
            // Source and target paths are stored unexpanded and used as given in execute.
            m_strSource = XMLHelpers.getNodeValue(config,"sourceNode");
            m_strTarget = XMLHelpers.getNodeValue(config,"targetNode");
        } 
		catch (DocumentException e) { }        
	}

	/**
	 * Reads the file line by line and ends every line with "\n", whatever line endings the file
	 * used; an empty file yields an empty string.
	 */
	private String loadLogFile(String filename) throws IOException
	{
		StringBuffer sb = new StringBuffer(65536); 
		String line = null;
		BufferedReader br = null;                                                                      
		FileReader fr = null;

		fr = new FileReader(filename);                                                                                         
		if (fr != null)                                                                                               
		{                                                                                                             
			br = new BufferedReader(fr);                                                                  
			line = null;                                                                                  
			while ((br != null) && ((line = br.readLine()) != null))
			{                      
				sb.append(line + "\n");
				line = null;                                                                                    
			}                                                                                                
			br.close();                                                                                           
		}                                                                                                             
		fr.close();

		return sb.toString();
	}
}
