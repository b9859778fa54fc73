/*
 * Stand-in for the messaging library's SonicProducerTarget: the broker address (tcp://host:port)
 * and queue that producers send to.
 */
package com.norvadex.msg.appmsg;

public class SonicProducerTarget
{
    private final String m_brokerAddress;

    public SonicProducerTarget(String brokerAddress, String queue)
    {
        m_brokerAddress = brokerAddress;
    }

    public String getBrokerAddress()
    {
        return m_brokerAddress;
    }
}
