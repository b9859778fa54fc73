package com.norvadex.jobdesigner.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility methods for strings, files and XML values
 */
public class JUtil
{
public static final int PAD_LEFT = 0;
public static final int PAD_RIGHT = 1;

  /**
   * Retrieves a value of a tag in an XML doc.
   * Apparently this is a bad method, because it doesn't handle nesting.
   * 
   */
   public static String getValueFromXML( String doc, String sTagName)
   {
      String sOpenTag  = "<" + sTagName + ">";
      String sCloseTag = "</" + sTagName + ">";
      String sWorkItemName = null;
      
      // Only the first occurrences are used, and an open tag carrying attributes does not match.
      // For example "<a>x</a>" with "a" gives "x".
      int nWNStartPos = doc.indexOf(sOpenTag);
      int nWNEndPos   = doc.indexOf(sCloseTag);  
      
      // both tags must be present, otherwise return null  
      if( nWNStartPos != -1 && nWNEndPos != -1)
      {
        sWorkItemName = doc.substring( nWNStartPos + sOpenTag.length(), nWNEndPos);
      }
 
     return sWorkItemName;
   }

	/**
	 * A method for appending strings in CSV format.
	 * A comma separates the strings only when the first string is not empty.
	 * 
	 */
	public static String csvAppend(final String sString1, final String sString2)
	{
		String sCSV1 = ((sString1 != null) && (sString1.length() != 0))?sString1:"";
		String sCSV2 = ((sString2 != null) && (sString2.length() != 0))?sString2:"";
		// For example csvAppend("", "b") gives "b" and csvAppend("a", null) gives "a,".
		String separator = (sCSV1.length() > 0)?",":"";
			
		return sCSV1 + separator + sCSV2;		
	}


	/**
	 * Deletes a file if it exists
	 * 
	 */
	public static void deleteFile( String sPathFileName)
	{
        File f = new File(sPathFileName);
        // Directories are never deleted, and the delete result is ignored.
        if( f.exists() && f.isFile() )
        	f.delete();
	}


  /**
   * Removes any illegal XML characters in a string by using escape key sequences
   * The illegal characters are: < > & ' "
   * A second argument is passed to this method in order to strip any line breaks.
   * 
   */
  public static String escapedXMLValues( String sValue, boolean bStripLineBreaks)
  {
    String sRet = null;
    char c;

    // Only manipulating the value of it has any of the following characters, or line breaks to strip
    if( sValue.indexOf('&') >= 0 || sValue.indexOf('<') >= 0 || sValue.indexOf('>') >= 0 ||
        sValue.indexOf("'") >= 0 || sValue.indexOf('"') >= 0 ||
        (bStripLineBreaks && (sValue.indexOf('\r') >= 0 || sValue.indexOf('\n') >= 0)) )
    {
    
      int nCount = sValue.length();
      StringBuffer sb = new StringBuffer(nCount);
      // Go through string, char by char and check for illegal characters
      for (int i = 0; i < nCount; i++) 
      {
        c = sValue.charAt(i);
        if( c == '&') sb.append("&amp;");
        else if( c == '<') sb.append("&lt;");
        else if( c == '>') sb.append("&gt;");
        else if( c == '\'') sb.append("&apos;");
        else if( c == '"') sb.append("&quot;");
        else if( bStripLineBreaks == true && c == '\r') continue;
        else if( bStripLineBreaks == true && c == '\n') continue;
        else sb.append(c);
      }
      sRet = sb.toString();
    }
    // Nothing needs to be processed just send back the value
    else sRet = sValue;

    return sRet;
  }

    /*
      Method used for returning ISO8601 date/time
    */
    public static String getISO8601()
    {
        // Local time with no zone offset, in the form yyyy-MM-ddTHH:mm:ss once the space is
        // replaced.
        String strFormatedDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
        
        // replace the 1st ' ' with 'T' as required by ISO8601
        int spaceInDex = strFormatedDate.indexOf(' ');
        if ( spaceInDex != -1 )
          strFormatedDate = strFormatedDate.substring(0, spaceInDex) + 'T' + strFormatedDate.substring(spaceInDex+1);
        
        return strFormatedDate;
    }

  /**
   * Returns true if the string value represents a double value. Returns false if the string value is null.
   * 
   */
  public static boolean isDouble( String sVal)
  {
    boolean bRet = false;
    // Double parsing also accepts "NaN", "Infinity" and surrounding whitespace, so these return
    // true.
    if( sVal != null && sVal.length() > 0)
    { 
      bRet = true;
      try
      {
        Double.parseDouble( sVal);
      }
      catch( NumberFormatException e)
      {
        bRet = false;
      }
    }
    return bRet;
  }

  /**
   * Returns true if the string value represents a int value. Returns false if the string value is null.
   * 
   */
  public static boolean isInt( String sVal)
  {
    boolean bRet = false;
    if( sVal != null && sVal.length() > 0)
    { 
      bRet = true;
      try
      {
        Integer.parseInt( sVal);
      }
      catch( NumberFormatException e)
      {
        bRet = false;
      }
    }
    return bRet;
  }
  
  /**
   * Method to load a file into string format.  This method will return null if 
   * an error is encountered.
   * 
   */
  public static String loadFile( String sFilePath)
  {
  	String sRetVal = null;
  	
  	if( sFilePath != null && sFilePath.length() > 0)
  	{
  		// primary buffer used to accumlate string
  		StringBuffer sbM = new StringBuffer( 65536);
 
 		try
 		{
 			FileReader r = null;
		 	BufferedReader bfr = null;

			r = new FileReader( sFilePath);
		
			// first chaser, load as possible
			if( r != null)
			{
				bfr = new BufferedReader( r);
	  		String sLine = null;

  			// readLine drops line terminators, so "a\nb" loads as "ab".
  			while( bfr != null && (sLine = bfr.readLine() ) != null)
  				sbM.append( sLine);
          
				bfr.close();
		  }

 			r.close();
    	sRetVal = new String( sbM);
    }
    catch( FileNotFoundException fnfe)
    {
    	sRetVal = null;
    }
    catch( Exception e)
    {
    	e.printStackTrace( System.out);
    	// Other read errors print the stack and return null.
    	e.printStackTrace();
    }
  }
  	return sRetVal;
 }
  
  /**
   * Method to load a file into string format.  This method will not throw an
   * error or print messages.  It is simply used for existence checking
   * 
   */
  public static String loadFileNoException( String sFilePath)
  {
  	String sRetVal = null;
  	
  	if( sFilePath != null && sFilePath.length() > 0)
  	{
  		// primary buffer used to accumlate string
  		StringBuffer sbM = new StringBuffer( 65536);
 
 		try
 		{
 			FileReader r = null;
		 	BufferedReader bfr = null;

			r = new FileReader( sFilePath);
		
			// first chaser, load as possible
			if( r != null)
			{
				bfr = new BufferedReader( r);
	  		String sLine = null;

  			while( bfr != null && (sLine = bfr.readLine() ) != null)
  				sbM.append( sLine);
          
				bfr.close();
		  }

 			r.close();
    	// Same as loadFile, but any error other than a missing file also returns null silently.
    	sRetVal = new String( sbM);
    }
    catch( FileNotFoundException fnfe)
    {
    	sRetVal = null;
    }
    catch( Exception e)
    {
    }
  }
  	return sRetVal;
 }
 
	/**
	 * Pads a string to specified length with specified character.  If string is
	 * longer than specified, it is not altered.
	 * 
	 * @param sString	input string
	 * @param nDesiredLength	length to pad to
	 * @param cPadChar	character to pad with
	 * @param nPadMethod	PAD_RIGHT or PAD_LEFT
	 * @return	string padded to specified length
	 */
	public static String	padString(	String sString, int nDesiredLength, char cPadChar, int nPadMethod)
	{
		// An unknown pad method returns the input unchanged, even null.
		if( nPadMethod != PAD_LEFT && nPadMethod != PAD_RIGHT)
			return sString;
		
		String sReturn = "";
		
		if( sString != null)
		{		
		  StringBuffer sbM = new StringBuffer( nDesiredLength);
		
		  // No padding is added when the string is already long enough. For example ("7", 3, '0',
		  // PAD_LEFT) gives "007".
		  for( int i=0; i < nDesiredLength - sString.length(); i++)
		  	sbM.append( cPadChar);
		
		  if( nPadMethod == PAD_LEFT)
			  sReturn = sbM + sString;
		  else if( nPadMethod == PAD_RIGHT)
			  sReturn = sString + sbM;
		}
		else
		{
			// A null string becomes nDesiredLength pad characters.
			for( int i=0; i < nDesiredLength; i++)
				sReturn += cPadChar;
		}
			
		   // Return the output
		   return sReturn;		
	}

	public static int parseInt( String sNumericString, int nDefault)
	{
		int nRetVal = nDefault;
		try
		{
		  // A null or non-numeric string yields nDefault.
		  nRetVal = Integer.parseInt( sNumericString);
		}
		catch( NumberFormatException nfe)
		{
			nRetVal = nDefault;
		}
		return nRetVal;
	}

	public static String removeLeadingSlashOrBackslash( String sPath)
	{
		String sRetVal = sPath;
		if( sPath != null && sPath.length() > 0)
		{
		    // Only one character is removed, so "//x" becomes "/x".
		    if( sPath.charAt( 0) == '\\' || sPath.charAt( 0) == '/') 
		    	sRetVal = sPath.substring( 1);
		}
		return sRetVal;
	}

	public static String removeTrailingSlashOrBackslash( String sPath)
	{
		String sRetVal = sPath;
		if( sPath != null && sPath.length() > 0)
		{
			if( sPath.charAt( sPath.length() - 1) == '\\' || sPath.charAt( sPath.length() - 1) == '/') 
		    	sRetVal = sPath.substring( 0, sPath.length() - 1);
		}
		return sRetVal;
	}

	/**
	 * Returns a byte[] version of a string.
	 * This method will return null if the string is null or has a length of zero.
	 * This method will append a single zero value to the returned byte array.
	 * 
	 */
	public static byte[] stringtobytes( String sString)
	{
		byte [] bRetVal = null;
	     
	   int i = 0;
	   if( sString != null && sString.length() > 0)
		 {
			// dump the string to the bytes size of the string plus one so that there is allocated
			// a zero length value at the end of the bytes.
			int nBytesLength = sString.length();
			// Each char keeps only its low 8 bits. For example "AB" gives {65, 66, 0}.
			bRetVal = new byte[ nBytesLength + 1];
			for( i = 0; i < nBytesLength; i++)
			  bRetVal[ i] = (byte)sString.charAt( i);
			  
			bRetVal[ i] = 0; // set trailing zero value			  
	   }
	   return bRetVal;
	}

	/**
	 * Copies the characters of a string as bytes into the given array, starting at the given offset.
	 * The array is returned unchanged if the string is null or has a length of zero. 
	 * 
	 */
	public static byte[] stringtobytes( String sString, byte [] bResponse, int nResponseOffset )
	{
	   int i = 0;
	   if( sString != null )
	   {
         int nSendLength = sString.length(); 

	     if ( nSendLength > 0 )
	     {
		   // The caller must size bResponse for offset plus length. No trailing zero is written
		   // here.
		   int nRawLength = nSendLength + nResponseOffset;
		   for (i = nResponseOffset; i < nRawLength; i++)
			 bResponse[ i] = (byte) sString.charAt( i - nResponseOffset );
	     }

	   }
	   return bResponse;
	}

	public static double toDouble( String sValue)
	{
		double dRetVal = 0;
		try
		{
			dRetVal = Double.parseDouble( sValue);
		}
		catch( NumberFormatException nfe)
		{
		}
		return dRetVal;
	}
	
	public static int toInt( String sValue)
	{
		int nRetVal = 0;
		try
		{
			// A non-numeric string yields 0.
			nRetVal = Integer.parseInt( sValue);
		}
		catch( NumberFormatException nfe)
		{
		}
		return nRetVal;
	}

	public static String trimLeadingZeros( String sZero)
	{
		String sRetVal = sZero;
		if( sZero != null && sZero.length() > 0)
		{
			int nPos = 0;
			// The loop stops before the last character, so "000" gives "0" and "0070" gives "70".
			while( nPos < sZero.length() - 1 && sZero.charAt( nPos) == '0')
				nPos++;
			sRetVal = sZero.substring( nPos);
		}
		return sRetVal;
	}

	public static String trimSlashOrBackslash( String sPath)
	{
		String sRetVal = sPath;
		if( sPath != null && sPath.length() > 0)
		{
			sRetVal = removeLeadingSlashOrBackslash(sPath);
			sRetVal = removeTrailingSlashOrBackslash(sRetVal);
		}
		return sRetVal;
	}
	
	
	/**
	 * Method to write csv string to a file.
	 * 	 
	 */
	public static void writeFile( String sCsv, String sFileName)
	{
	   if( sCsv != null && sFileName != null && sFileName.length() > 0)
	   {
		  try {
			  int iLength = 0;
			  // Any existing file is overwritten, and an IOException is ignored.
			  FileWriter oFileWriter = new FileWriter( sFileName);
			  BufferedWriter oBufferedWriter = new BufferedWriter( oFileWriter);
			  int iReturnedLength = sCsv.length();
			  oBufferedWriter.write( sCsv, iLength, iReturnedLength);
			  oBufferedWriter.close();
			  oFileWriter.close();
		  }
		  catch (IOException e) 
		  {
		  }			
	   }
	}
	
}
