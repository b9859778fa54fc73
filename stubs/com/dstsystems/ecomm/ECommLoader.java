/*
 * Stand-in for the host runtime's ECommLoader: application settings, read from the JVM's system
 * properties (-DNAME=VALUE).
 */
package com.dstsystems.ecomm;

public class ECommLoader
{
    /** The setting of that name, or null when it is unset. */
    public static String getAppConfigValue(String name)
    {
        return System.getProperty(name);
    }
}
