/*
 * Stand-in for the host runtime's Base64_1: standard base64, handed on to java.util.Base64.
 */
package com.dstsystems.de.contact.util;

import java.util.Base64;

public class Base64_1
{
    public static String encodeBytes(byte[] source)
    {
        return Base64.getEncoder().encodeToString(source);
    }
}
