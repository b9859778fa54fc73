/*
 * Stand-in for the messaging library's SonicProducerMap: gives the producer of an environment and
 * message type, sending to the target of the configuration's pool.
 */
package com.norvadex.msg.appmsg;

import com.norvadex.msg.appmsg.config.MsgConfig;

public class SonicProducerMap
{
    private final MsgConfig m_config;

    public SonicProducerMap(String user, String password, MsgConfig config)
    {
        m_config = config;
    }

    public Producer getProducer(String env, String messageType)
    {
        return new Producer(m_config.getProducerPool().getTarget(), env, messageType);
    }
}
