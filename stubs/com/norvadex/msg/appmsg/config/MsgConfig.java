/*
 * Stand-in for the messaging library's MsgConfig: the application's message configuration, giving
 * each environment's message attributes.
 */
package com.norvadex.msg.appmsg.config;

import com.norvadex.msg.appmsg.SonicProducerPool;

import java.io.File;

public class MsgConfig
{
    private final String m_applicationType;
    private final String m_locationId;
    private final SonicProducerPool m_pool;

    public MsgConfig(String applicationType, String locationId, SonicProducerPool pool,
                     long refreshMillis, File cacheLocation)
    {
        m_applicationType = applicationType;
        m_locationId = locationId;
        m_pool = pool;
    }

    public EnvConfig getEnvConfig(String env)
    {
        return new EnvConfig(env, m_applicationType, m_locationId);
    }

    public SonicProducerPool getProducerPool()
    {
        return m_pool;
    }
}
