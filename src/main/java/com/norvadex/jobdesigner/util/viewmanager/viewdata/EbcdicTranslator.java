package com.norvadex.jobdesigner.util.viewmanager.viewdata;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Translates view data between text and EBCDIC, code page IBM037.
 */
public class EbcdicTranslator
{
	private static final Charset _csEbcdic = Charset.forName("IBM037");

	private static final EbcdicTranslator _instance = new EbcdicTranslator();

	public static EbcdicTranslator getInstance()
	{
		return _instance;
	}

	/**
	 * Returns one char per EBCDIC byte, holding the byte's value, so that JUtil.stringtobytes gives
	 * back the EBCDIC bytes.
	 */
	public String cnvASCIItoEBCDIC(String sAscii)
	{
		return new String(sAscii.getBytes(_csEbcdic), StandardCharsets.ISO_8859_1);
	}

	public String cnvEBCDICtoASCII(byte[] bEbcdic)
	{
		return new String(bEbcdic, _csEbcdic);
	}
}
