package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;
import com.dstsystems.ecomm.ECommLoader;
import com.norvadex.jobdesigner.util.SessionToken;
import com.norvadex.jobdesigner.util.SimpleSonicSyncInterface;
import com.norvadex.msg.appmsg.SonicProducerMap;
import com.norvadex.msg.appmsg.config.MsgConfig;

import java.io.ByteArrayOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/** Sends contents of selected node to Sonic ESB and puts result in specified target node
 */
public class SonicSyncMsgESB extends ComponentBase {

	private static final String CLASS_NAME = "com.norvadex.jobdesigner.SonicSyncMsgESB";

	// properties for storing setup information
	private String m_strEnvName;

	private String m_strApiName;

	private String m_strServiceType;

	private String m_strSource;

	private String m_strConfig;

	private String m_strTarget;

	private String m_strTimeout;

	private static MsgConfig _sConfig = null;

	private static SonicProducerMap _sSonicProducerMap = null;
	
    //------------------------------------------------
    // Static Blocks
    //------------------------------------------------

    static {
        // Runs once when the class loads, so the message configuration named by the NSCONFIG app
        // setting is in place before any instance sends. An exception here fails class loading.
        initMessageConfig();
    }
    

	/**
	 * Constructor
	 */
	public SonicSyncMsgESB() {
		m_strName = "SonicSyncMsgESB";

	} // SonicSyncMsgESB


	/**
	 * Loads setup info (if any)
	 * 
	 * @param strCfg
	 */
	public final void restore(String strCfg) {
		// strCfg must be non-null and non-empty: charAt(iLen - 1) on an empty string throws, and
		// only DocumentException is caught below.
		int iLen = strCfg.length();
		char c = strCfg.charAt(iLen - 1);
		Document doc = null;
		try {
			// passed text might be terminated with NUL(0)
			if (c == 0) {
				doc = DocHelper.parseText(strCfg.substring(0, iLen - 1));
			} else {
				doc = DocHelper.parseText(strCfg);
			}

			// If parsing fails, this line and the field reads are skipped, so the previous setup
			// stays in effect.
			m_domDoc = doc;

			Element eleConfig = (Element) m_domDoc.selectSingleNode(".//config");
			m_strServiceType = XMLHelpers.getNodeValue(eleConfig, "serviceType");
			m_strApiName     = XMLHelpers.getNodeValue(eleConfig, "apiName");
			m_strEnvName     = XMLHelpers.getNodeValue(eleConfig, "envName");
			m_strSource      = XMLHelpers.getNodeValue(eleConfig, "sourceNode");
			m_strTarget      = XMLHelpers.getNodeValue(eleConfig, "targetNode");
			m_strTimeout     = XMLHelpers.getNodeValue(eleConfig, "timeout");
			
			// set default timeout value to 0
			if(this.m_strTimeout.trim().length()==0) {
				this.m_strTimeout="0";
			}
			
			if(this.m_strServiceType.trim().length()==0) {
				this.m_strServiceType = "INQUIRY";
			}

		} catch (DocumentException e) {
		}
	} // restore


	/**
	 * Converts message to XML and sends it to Sonic
	 * 
	 * @param root
	 */
	public final ReturnCode execute(Element root) {
		// Result codes set below: 0 means a response was received, 1 means the source node is
		// missing, 2 means a null response, and 999 means any other exception.
		ReturnCode rcEx = new ReturnCode("SonicSyncMsgESB");
		// Locals keep the stored setup unresolved, so each call resolves the dollar macros against
		// its own root.
		String strEnv = m_strEnvName;
		String strApi = m_strApiName;
		String strServiceType = m_strServiceType;
		String strSrc = m_strSource;
        String strTimeout = m_strTimeout;
		String strTarget = m_strTarget;

		try {
			// If one expression throws, the rest are skipped and keep their raw text. Execution
			// still continues with those values.
			strEnv = XMLHelpers.parseExpression(root, strEnv);
			strApi = XMLHelpers.parseExpression(root, strApi);
			strServiceType = XMLHelpers.parseExpression(root, strServiceType);
	        strTimeout = XMLHelpers.parseExpression(root, strTimeout);
			strSrc = XMLHelpers.parseExpression(root, strSrc);
			strTarget = XMLHelpers.parseExpression(root, strTarget);

		} catch (Exception e) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "failed to resolve dollar macros.");
			}
		} // try

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "envName: " + strEnv);
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "apiName: " + strApi);
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "serviceType: " + strServiceType);
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "timeout (no used): "+strTimeout);
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "sourceNode: " + strSrc);
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "targetNode: " + strTarget);
		} // if

		try {	
			// if target node does not exist, create it
			// The target path is created before the source is checked, so a code-1 return can
			// still leave a new target under root.
			Element eleTarget = (Element) root.selectSingleNode(strTarget);
			if (eleTarget == null) {
				eleTarget = XMLHelpers.createTargetPath(root, strTarget, false, true);
			} // if

			// if source does not exist, return a failure code
			Element eleSrc = (Element) root.selectSingleNode(strSrc);
			
			// pass the token to maintain the session across multiple request/response pairs
			SessionToken token = new SessionToken(root.valueOf(".//FormInformation/sessionId"));

			if (eleSrc == null) {
				rcEx.setCode(1);
				rcEx.setDescription("Invalid request, source node not found");
				return rcEx;
			} // if

			if(DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Sending Message ("+strEnv+")  : ["+eleSrc.asXML()+ "]");
			}
			
			// convert XML to string with no spacing and no line breaks
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compact format writes no indentation and no line breaks.
			XMLWriter writer = new XMLWriter(baos, OutputFormat.createCompactFormat());
			writer.write(eleSrc);
			// Bytes are decoded with the platform default charset.
			String requestXml = baos.toString();						
			boolean debug = DELoader2.getLogger().isOn(2);
			
			if(DELoader2.getLogger().isOn(2)) {
			   // The token value is never logged, only whether one exists.
			   DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Starting Token: "+ (token.getToken() != null ? "****" : "null"));
			}
			 
			// send request and get response with same session token
			String response = SimpleSonicSyncInterface.sendReceive(strServiceType,strApi,strEnv,requestXml,token,debug);
			
			// A null response is reported as a time-out with code 2.
			if(response!=null) {
				rcEx.setCode(0);
				rcEx.setDescription("Message sent successfully");
				
				try {
					Document docResponse = DocHelper.parseText(response);
					
					if(DELoader2.getLogger().isOn(2)) {
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Received Message ("+strEnv+"): [" + response + "]");
					}
					
					// set session token back, where the control document has a place for it
					Node sessionId = root.selectSingleNode(".//FormInformation/sessionId");
					if (sessionId != null) {
						sessionId.setText(token.getToken());
					}
					
					if(DELoader2.getLogger().isOn(2)) {
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Ending Token: "+(root.valueOf("//FormInformation/sessionId").length() > 0 ? "****" : ""));
					}
					
					// createCopy gives an element with no parent, which dom4j requires before
					// adding it under another node.
					eleTarget.add(docResponse.getRootElement().createCopy());
					rcEx.setCode(0);
					rcEx.setDescription("Message read successfully");
										
				} catch (DocumentException e) {
					
					// the response is not valid xml, store it as text
					Element txt = eleTarget.addElement("text");
					// A non-XML response is kept as text, and the session token is not written
					// back on this path.
					txt.setText(response);
					rcEx.setCode(0);
					rcEx.setDescription("Message read successfully");
				}
			
			} else {
				rcEx.setCode(2);
				rcEx.setDescription("Message time out occured: "+strTimeout+" msecs.");
			}
			
		} catch (Exception e) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught: " + e.toString());
			}
			e.printStackTrace();
			rcEx.setCode(999);
			rcEx.setDescription("Unknown error: " + e.toString());
		} // try

		return rcEx;
	} // execute
	
	
	/*
	 * initializes the message configuration
	 */
	private static void initMessageConfig() {
		String cfgFile = ECommLoader.getAppConfigValue("NSCONFIG");
		SimpleSonicSyncInterface.initMessageConfig(cfgFile, "/Server/IFDS");
	}
	
	

} // SonicSyncMsgESB
