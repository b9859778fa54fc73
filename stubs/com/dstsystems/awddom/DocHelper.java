/*
 * Stand-in for the host runtime's DocHelper: parses XML text into a dom4j Document.
 */
package com.dstsystems.awddom;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class DocHelper
{
    /** Bad text and null text both throw DocumentException. */
    public static Document parseText(String text) throws DocumentException
    {
        if (text == null)
        {
            throw new DocumentException("no XML text");
        }
        return DocumentHelper.parseText(text);
    }
}
