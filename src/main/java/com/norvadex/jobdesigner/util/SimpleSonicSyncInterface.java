package com.norvadex.jobdesigner.util;

import com.dstsystems.ecomm.ECommLoader;
import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.ProducerException;
import com.norvadex.msg.appmsg.SonicProducerMap;
import com.norvadex.msg.appmsg.SonicProducerPool;
import com.norvadex.msg.appmsg.SonicProducerTarget;
import com.norvadex.msg.appmsg.config.MsgConfig;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Static helper that sends a message through a producer from the Sonic producer map and waits for
 * the reply. initMessageConfig must succeed before sendReceive is used, since both statics below
 * stay null until then.
 */
public class SimpleSonicSyncInterface {
    
	/** the message configuration for this application */
	private static MsgConfig _sConfig = null;
	private static SonicProducerMap _sSonicProducerMap = null;
	/**
	 * Bounds the reply wait for every sendReceive call. MessageTimeToLive from the config file
	 * replaces it once initialisation reaches that step.
	 */
	private static long _slTimeToLive = 60000; //default to 60 seconds

	// property name for session token
	public static final String IFAST_SESSION_TOKEN = "IFAST_SESSION_TOKEN";

	/**
	 * Initialise the message configuration and producer map, using the specified attributes.
	 * @param inXmlFilePath the path to the xml config file
	 * @param inXPathPrefix the first part of the xpath to the Message Config node
	 * @return true if sucessfully initialised
	 */
	public static boolean initMessageConfig(String inXmlFilePath, String inXPathPrefix){

	   	boolean initOK = false;
	   	Logger logger = Logger.getLogger("com.norvadex.msg");
	   	String config4j = ECommLoader.getAppConfigValue("log4jProperties");
	
	    if (config4j != null){
	   	PropertyConfigurator.configure(config4j);
	    }

	    try {
		logger.setLevel(Level.INFO);
		logger.addAppender(new ConsoleAppender(new PatternLayout()));
		// If the file cannot be read, readClientConfigXML returns null. The first valueOf call
		// then throws, and the catch below makes this method return false.
		Document config = readClientConfigXML(inXmlFilePath);
		String cfgBrokerAddress = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigAddress");
		String cfgBrokerQueue = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigQueue");
		String cfgBrokerAppType = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigApplicationType");
		String cfgBrokerLocID = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigLocationId");
		String cfgBrokerUsername = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigUsername");
		String cfgBrokerPassword = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigPassword");
		String cfgBrokerRefreshMillis = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigRefreshMillis");
		String cfgBrokerCacheLocation = config.valueOf(inXPathPrefix+"/MessageConfig/ConfigCacheLocation");
		// A missing or non-numeric MessageTimeToLive makes parseLong throw, so initialisation
		// fails. The time to live is assigned here, before the later steps, so it keeps the new
		// value even if a later step fails.
		_slTimeToLive = Long.parseLong(config.valueOf(inXPathPrefix+"/MessageConfig/MessageTimeToLive"));

		logger.log(Level.INFO,"******* MESSAGE CONFIG FROM CONFIG BROKER AT");
		logger.log(Level.INFO,"**** Address            : "+cfgBrokerAddress);
		logger.log(Level.INFO,"**** Queue              : "+cfgBrokerQueue);
		logger.log(Level.INFO,"**** applicationType    : "+cfgBrokerAppType);
		logger.log(Level.INFO,"**** locationID         : "+cfgBrokerLocID);
		logger.log(Level.INFO,"**** username           : "+cfgBrokerUsername);
		logger.log(Level.INFO,"**** password           : ********");
		logger.log(Level.INFO,"**** cfg refresh time   : "+cfgBrokerRefreshMillis+" (msecs)");
		logger.log(Level.INFO,"**** cfg cache location : ["+cfgBrokerCacheLocation+"]   (blank equals no caching)");
		logger.log(Level.INFO,"**** msgTimeout is   : "+_slTimeToLive+" (msecs per message)");
		

		// ConfigRefreshMillis must parse as a long in the same way, or initialisation fails.
		long refreshTime = Long.parseLong(cfgBrokerRefreshMillis);
		File cacheLocation = null;
		// The token %configRootLocation% (any case, surrounding blanks ignored) maps to a
		// cached-msgconfig folder under the application's configRootLocation. A blank value leaves
		// cacheLocation null, which the log text above describes as no caching.
		if (cfgBrokerCacheLocation.trim().equalsIgnoreCase("%configRootLocation%")) {
			cacheLocation = new File(ECommLoader.getAppConfigValue("configRootLocation")+"/cached-msgconfig");
			logger.log(Level.INFO,"**** cfg cache location : ["+cacheLocation.getAbsolutePath()+"]   (defaulted)");
		} else {
			if (cfgBrokerCacheLocation.trim().length()>0) {
				cacheLocation = new File(cfgBrokerCacheLocation);
			}
		}

		SonicProducerTarget sonicProdTarget = new SonicProducerTarget(cfgBrokerAddress, cfgBrokerQueue);
		// _sConfig must be built before the producer map, because the map is constructed from it.
		// The pool given here holds a single producer.
		_sConfig = new MsgConfig(cfgBrokerAppType, cfgBrokerLocID, new SonicProducerPool(1,sonicProdTarget,cfgBrokerUsername,cfgBrokerPassword), refreshTime, cacheLocation);
		_sSonicProducerMap = new SonicProducerMap(cfgBrokerUsername,cfgBrokerPassword,_sConfig);
		logger.log(Level.INFO,"**** SonicMQ - initMessageConfig() - Retrieved Config OK.");
		// Only reached when every step above succeeded. On failure, any static already assigned
		// keeps its new value and the rest keep their old ones.
		initOK = true;
	    } catch (Exception e) {
		logger.log(Level.ERROR,"**** SonicMQ - failed to fetch configuration from config broker. - "+e.toString());
	    }
	    return initOK;
	}
    
	/**
	 * Read and load the message config XML document.
	 * @param inFileName Message Config XML Document file name
	 * @return Document loaded Document, or null if it could not be parsed
	 */
	private static Document readClientConfigXML(String inFileName) {

		Document doc = null;
		Logger logger = Logger.getLogger("com.norvadex.msg");
		logger.log(Level.INFO,"**** SonicMQ - reading xml cfg file: "+inFileName);

		File file = new File(inFileName);
		SAXReader xmlReader = new SAXReader();

		// Any failure here, whether setting a feature or parsing, is logged and turns into a null
		// return.
		try {
			// do not resolve external entities or DTDs
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = xmlReader.read(file);
			logger.log(Level.INFO,"**** SonicMQ - read xml cfg file ok from file: "+inFileName);
		} catch (Exception e) {
			logger.log(Level.ERROR,"("+inFileName+") Document Parsing error : " + e.getMessage());
		}

		return doc;
	}


	/**
	 * Send the message on a producer and wait up to the configured time to live for a response, returning the response.
	 * @param inMessageType the type of message to produce, defaults to INQUIRY if blank
	 * @param apiName the api name to add to the message attributes, if not blank
	 * @param inEnvName the name of the environment to process this message
	 * @param inMessage the message to send
	 * @param ioSessionToken the session token sent with the message and updated from the response
	 * @param inVerbose if true, output sent and received message to log file
	 * @return the response received
	 */
	public static String sendReceive(String inMessageType, String apiName, String inEnvName, String inMessage, SessionToken ioSessionToken, boolean inVerbose)
	{
	   	// Stays null unless a reply arrives. Callers get null on timeout, on a missing producer or
	   	// attributes, or on any exception.
	   	String aMessageReceived = null;
	   	Logger logger = Logger.getLogger("com.norvadex.msg");

		//if no message type defined, use a default
		if (inMessageType == null || inMessageType.trim().length()==0) {
			inMessageType = "INQUIRY";
		}

		try
		{
			//get a Producer from the Producer Map
			Producer aProducer = _sSonicProducerMap.getProducer(inEnvName, inMessageType);

			//if a valid producer is returned, send and receive the message
			if (aProducer != null) {
				//fetch the environment attributes
				Properties producerAttributes = _sConfig.getEnvConfig(inEnvName).getMsgAttributes();
						
				if (producerAttributes != null) {
					//add the session token, if present
					
					
					producerAttributes.put("IFAST_ORIGIN_APPLICATION", "DWEB");
					if (apiName != null && apiName.trim().length() != 0) {
						producerAttributes.put("apiName", apiName);
					}
					// ioSessionToken itself must not be null. Otherwise this throws, and the
					// generic catch returns null without sending.
					if (ioSessionToken.getToken()!= null) {
						logger.log(Level.INFO, "Original token: ********");
						producerAttributes.put(IFAST_SESSION_TOKEN, ioSessionToken.getToken());
					} else {
						logger.log(Level.ERROR,"No Session Token");
					}
					
					if (inVerbose)
					   logger.log(Level.INFO,"Sending Message ("+inEnvName+")  : ["+inMessage+"]");
			
					//store the time before the message is sent
					long startTime = System.currentTimeMillis();
					// Waits at most _slTimeToLive milliseconds, the value read at initialisation
					// or the 60 second default.
					aMessageReceived = aProducer.sendReceive(inMessage, producerAttributes, _slTimeToLive);
					if (inVerbose)
					   logger.log(Level.INFO,"Read Message ("+inEnvName+")  : ["+aMessageReceived+"]");
			    
					if (aMessageReceived != null) {

						// After the call, the caller's token becomes whatever the attributes
						// object holds for IFAST_SESSION_TOKEN, which may be null.
						ioSessionToken.setToken(producerAttributes.getProperty(IFAST_SESSION_TOKEN));
						logger.log(Level.INFO, "Updated token: " + (ioSessionToken.getToken() != null ? "********" : "none"));
						
						logger.log(Level.INFO,"Read Message ("+inEnvName+")  : "+
													   aMessageReceived.length()+
													   " bytes - duration "+
													   (System.currentTimeMillis()-startTime)+
													   " msecs.");
					} else
					{
						logger.log(Level.ERROR,"Failed to read message on ("+inEnvName+")  : "+
													   "timeout="+_slTimeToLive+
													   " - duration "+
													   (System.currentTimeMillis()-startTime)+
													   " msecs.");
					}
				} else {
					logger.log(Level.ERROR,"***** SonicMQ - Failed to fetch message properties for "+inEnvName+"/"+inMessageType);
				}			
			} else {
				logger.log(Level.ERROR,"***** SonicMQ - Failed to get a Producer for "+inEnvName+"/"+inMessageType);    
			}
		} catch (com.norvadex.msg.appmsg.ProducerException pe)
		{
			StringBuffer error_msg = new StringBuffer(256);
			error_msg.append("A ProducerException occurred : ");
			error_msg.append("exception message ");
			error_msg.append(pe.getMessage());

		   	logger.log(Level.ERROR,"***** SonicMQ - Failed to send message ("+inEnvName+")  : ["+inMessage+"]\n"+error_msg);
			   
		} catch (Exception e) {
		   	logger.log(Level.ERROR,"***** SonicMQ - Failed to send message ("+inEnvName+")  : ["+inMessage+"] - "+e.toString());
		}
		return aMessageReceived;
	}
}
