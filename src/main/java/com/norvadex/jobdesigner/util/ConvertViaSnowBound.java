/*
 * Converts every page of one image file into separate output files of a chosen size and format,
 * and records details of each page written. The constructor creates the detail list and runs the
 * conversion at once, so getPageDetails has its results as soon as construction returns. The
 * conversion reads the whole source file into memory and asks ImageHelper for page 0, 1, 2 and so
 * on until it returns null. Each page that is written adds five strings to the list.
 */
package com.norvadex.jobdesigner.util;

import com.dstsystems.de.contact.util.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class ConvertViaSnowBound {

	// ------------------------------------------------
	// CORE VARIABLES
	// ------------------------------------------------

	private List _lPageDetails = null;


	// ------------------------------------------------
	// MAIN METHOD
	// ------------------------------------------------

	public static void main (String args[]) {
		new ConvertViaSnowBound ("\\\\imagehost.example\\VOL01\\FOLDER01\\SUBDIR.001\\", "CN080904.AAC",  "c:\\AWD\\",  800, 600, "_800x600", "JPG");
	}


	// ------------------------------------------------
	// CONSTRUCTOR
	// ------------------------------------------------

	public ConvertViaSnowBound (String srcPath, String doc, String destPath, int iWidth, int iHeight, String extra, String outputType) {
		// The list must exist before the conversion runs, because the core method adds to it; a
		// later direct call to convertViaSnowBound appends to this same list.
		_lPageDetails = new LinkedList ();
		convertViaSnowBound (srcPath, doc, destPath, iWidth, iHeight, extra, outputType);
	}


	// ------------------------------------------------
	// CLEAR LIST
	// ------------------------------------------------

	public void clear () {
		_lPageDetails = null;
	}


	// ------------------------------------------------
	// GETTER METHOD
	// ------------------------------------------------

	public List getPageDetails () {
		// Returns the field itself, holding five strings per written page: file name, width,
		// height, width, height.
		return _lPageDetails;
	}


	// ------------------------------------------------
	// CORE METHOD
	// ------------------------------------------------

	public void convertViaSnowBound (String srcPath, String doc, String destPath, int iWidth, int iHeight, String extra, String outputType) {
		ImageHelper convTool = new ImageHelper ();
		byte [] sourceBytes = null;
		byte [] destBytes = null;

		convTool.setXDpi (0);
		convTool.setYDpi (0);
		convTool.setQuality (0);
		convTool.setWidth (iWidth);
		convTool.setHeight (iHeight);

		try {
			// If reading fails, sourceBytes stays null, so no page is converted and the list stays
			// empty; the error goes only to stderr.
			sourceBytes = getBytesFromFile (srcPath + doc);
		}
		catch (Exception readProb) {
			System.err.println ("*** Error opening file: " + srcPath + doc + " ***");
		}

		String outputFN = doc.replace ('.', '_');

		if (sourceBytes != null) {
			int pageNum = 0;
			boolean imageAvail = true;
			System.out.println ("Tiff2JPG: splitting TIFF into multiple JPGs, one per page...");
			while (imageAvail) {
				destBytes = convTool.convertImage (sourceBytes, pageNum, outputType);
				if (destBytes != null) {
					// For doc "CN080904.AAC", extra "_800x600" and type "JPG", the first page
					// becomes "CN080904_AAC_page1_800x600.jpg", because pageNum starts at 0.
					String opFileName = outputFN + "_page" + (pageNum + 1) + extra + "." + outputType.toLowerCase ();
					System.out.println ("Tiff2JPG: creating file : " + destPath + opFileName + " " + iWidth + "x" + iHeight +" - " + destBytes.length + " bytes.");

					try {
						FileOutputStream fos = new FileOutputStream (destPath + opFileName);
						try {
							fos.write (destBytes);
						}
						finally {
							// The stream is closed in finally, so a failed write still releases
							// the file; details are added only after write and close both succeed,
							// and the loop still moves on to the next page.
							fos.close ();
						}
						_lPageDetails.add (opFileName);
						_lPageDetails.add ("" + iWidth);
						_lPageDetails.add ("" + iHeight);
						_lPageDetails.add ("" + iWidth);
						_lPageDetails.add ("" + iHeight);
					}
					catch (Exception e) {
						System.err.println ("*** Error creating file: " + opFileName + " ***");
					}
					destBytes = null;
					pageNum++;
				}
				else {
					// jump out of while loop (no more images found)
					imageAvail = false;
				}
			}
		}
	}


	// ------------------------------------------------
	// UTIL METHOD
	// ------------------------------------------------

	private static byte[] getBytesFromFile (String fn) throws IOException {
		File file = new File (fn);
		InputStream is = new FileInputStream (file);
		byte[] bytes = new byte[(int) file.length ()];
		int offset = 0, count = 0;
		// A single read may return fewer bytes than asked for, so the loop keeps reading until the
		// array is full or read returns -1 at end of stream.
		while (offset < bytes.length &&	(count = is.read (bytes, offset, bytes.length - offset)) >= 0)
			offset += count;
		// Fewer bytes than the length measured up front means the file ended early, which is
		// reported as an IOException.
		if (offset < bytes.length)
			throw new IOException ("Could not completely read file " + file.getName ());
		is.close ();
		return bytes;
	}


}
