/*
 * Looks up where a stored image document lives by sending one ICBL0001 view request and building a
 * path from the reply. All the work happens in the constructor; the getters then return the
 * results, and ok() tells whether a path was found. If the lookup fails, the three path fields
 * stay empty strings.
 */
package com.norvadex.jobdesigner.util;

import com.norvadex.jobdesigner.util.viewmanager.ViewManagerClient;
import com.norvadex.jobdesigner.util.viewmanager.viewdata.ViewData;

public class ICBL0001 {
	
	
	// ------------------------------------------------
	// CORE VARIABLES
	// ------------------------------------------------

	private String _pathToImage = "";
	private String _imageFilename = "";
	private String _fullPathname = "";
	
	
	private boolean _blAllOK = false;
	
	
	// ------------------------------------------------
	// CONSTRUCTOR
	// ------------------------------------------------

	public ICBL0001 (String sHost, int iPort, String searchString, String reqFormat, String respFormat) {
		String respCode = "";
		String returnMsg = "";

		// build view input
		ViewData vdICBL0001 = new ViewData (reqFormat);
		// Only DOCUMENT changes between calls; it carries the caller's search string.
		vdICBL0001.set ("HdrType", "VIEW");
		vdICBL0001.set ("HdrView", "ICBL0001");
		vdICBL0001.set ("HdrOperator", "XXXXXXXX");
		vdICBL0001.set ("HdrDataLen", "000");
		vdICBL0001.set ("DOCUMENT", searchString);

		// issue request
		ViewManagerClient myViewClientInterface = new ViewManagerClient (sHost, iPort, true, vdICBL0001.toString ());
		myViewClientInterface.run ();

		if (myViewClientInterface.isResponseAvailable ()) {
			ViewData vdResponse = new ViewData (respFormat, myViewClientInterface.response ());
			
			// check that view response was ok
			respCode = vdResponse.get ("RETURNCD");
			// A blank RETURNCD means success; any other value takes the error branch, which logs
			// RETURNMSG.
			if (respCode.trim ().length () == 0) {
				// first choice is look in DASD location
				if (vdResponse.get ("FLDNAME").trim ().length () > 0) {
					// With PATHPRENET "P", FLDNAME "F", SUBDIR "S" and DOCUMENT "D", the path is
					// "P/F/S/" and the full name is "P/F/S/D".
					_pathToImage = vdResponse.get ("PATHPRENET").trim () + "/" + 
								   vdResponse.get ("FLDNAME").trim () + "/" +
								   vdResponse.get ("SUBDIR").trim () + "/" ;
					_imageFilename = vdResponse.get ("DOCUMENT").trim ();
					
					_fullPathname = _pathToImage + _imageFilename;
					
					Logger.logInfo ("ICBL0001: Image found on DASD as [" + _fullPathname + "].",1);

					// This line and the optical branch are the only places _blAllOK becomes true.
					_blAllOK = true;
				}
				else {
					// second choice is look in Optical location
					if (vdResponse.get ("OFLDNAME").trim ().length () > 0) {
						_pathToImage = vdResponse.get ("PATHPRENET").trim () + "/" + 
								   	   vdResponse.get ("OFLDNAME").trim () + "/" +
								       vdResponse.get ("OSUBDIR").trim () + "/" ;
						_imageFilename = vdResponse.get ("DOCUMENT").trim ();
						
						_fullPathname = _pathToImage + _imageFilename;
						
						Logger.logInfo ("ICBL0001: Image found on Optical as [" + _fullPathname + "].",1);

						_blAllOK = true;
					}
					else {
						// No image found as neither FLDNAME nor OFLDNAME was set
						Logger.logError ("ICBL0001: No Image found on AWD Storage.");					
					}
				}
			}						
			else {
				// ICBL0001 return code failed!
				returnMsg = vdResponse.get ("RETURNMSG");
				returnMsg = returnMsg.trim ();				
				Logger.logError ("ICBL0001:Response code failure on ICBL0001 - respCode = [" + respCode + "] + returnMsg = [" + returnMsg + "].");
			}
		}
		else { 
			// No response from ICBL0001 view
			Logger.logError ("ICBL0001: no view response (null)");					
		}
	}	
	
	
	// ------------------------------------------------
	// GETTERS
	// ------------------------------------------------

	public String getFullPathname () {
		return _fullPathname;
	}
	public String getPathToImage () {
		return _pathToImage;
	}
	public String getImageFilename () {
		return _imageFilename;
	}
	public boolean ok () {
		return _blAllOK;
	}
	
}
