package com.norvadex.jobdesigner.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes messages to the screen log.  All messages are preceded by
 * the date, thread name and a severity letter.  
 *
 */
public final class Logger {
	
	/**
	 * Prints to the screen using the formatted message.
	 * 
	 * @param sLogMessage	message to write
	 */
	private final static void logMsg( String sLogMessage) {
		// A fresh formatter per call keeps threads from sharing a SimpleDateFormat, which is not
		// thread-safe.
		SimpleDateFormat  sdfLogFormat = new SimpleDateFormat("yyyyMMdd HHmmss ");
	 	Date d = new Date();
	 	String sDateFormat = sdfLogFormat.format(d);		 		
	 	String sThread = Thread.currentThread().getName();
	 	// For example: "yyyyMMdd HHmmss main E   message", with the thread name after the time.
	 	System.out.println( sDateFormat + sThread + " " + sLogMessage);
	}

	/**
	 * Logs an error message.
	 * 
	 * @param sError
	 */
	public final static void logError( String sError) {
		logMsg( "E   " + sError);	 
	}
	
	/**
	 * Logs an error message.  Also, logs the error reported.
	 * 
	 * @param sError
	 * @param e
	 */
	public final static void logError( String sError, Object e) {
		// e must be non-null, since toString is called on it.
		logMsg("E   " + sError + "   IFastWebError : " + e.toString());	 						   
	}
	
	
	/**
	 * Logs a warning message.
	 * 
	 * @param sWarning
	 */
	public final static void logWarning( String sWarning) {
		logMsg( "W   " + sWarning);	 		
	}
	
	
	/**
	 * Logs a warning message and error.
	 * 
	 * @param sError
	 * @param e
	 */
	public final static void logWarning( String sError, Object e) {
		logMsg( "W   " + sError + "   IFastWebError : " + e.toString());	 
	}

	/**
	 * Logs an informational message.
	 * 
	 * @param sInfo
	 * @param nInfoLevel
	 */
	public final static void logInfo( String sInfo, int nInfoLevel) {
		// nInfoLevel is ignored, so every info message is printed.
		logMsg( "I   " + sInfo);	 			
	}

	/**
	 * Logs an informational message and error.
	 * 
	 * @param sInfo
	 * @param nInfoLevel
	 * @param e
	 */
	public final static void logInfo( String sInfo, int nInfoLevel, Object e) {
		logMsg( "I   " + sInfo + "   IFastWebError : " + e.toString());	 				   
	}

}
