/*
 * Stand-in for the messaging library's configuration of one environment: its message attributes.
 */
package com.norvadex.msg.appmsg.config;

import java.util.Properties;

public class EnvConfig
{
    private final String m_env;
    private final String m_applicationType;
    private final String m_locationId;

    EnvConfig(String env, String applicationType, String locationId)
    {
        m_env = env;
        m_applicationType = applicationType;
        m_locationId = locationId;
    }

    /** A new Properties on each call, so that a sender's additions stay its own. */
    public Properties getMsgAttributes()
    {
        Properties attributes = new Properties();
        attributes.setProperty("envName", m_env);
        attributes.setProperty("applicationType", m_applicationType);
        attributes.setProperty("locationId", m_locationId);
        return attributes;
    }
}
