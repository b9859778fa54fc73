/*
 * Stand-in for the messaging library's SonicProducerPool: the producers' target. The stand-in
 * opens a connection a message, so it keeps no pool of them.
 */
package com.norvadex.msg.appmsg;

public class SonicProducerPool
{
    private final SonicProducerTarget m_target;

    public SonicProducerPool(int size, SonicProducerTarget target, String user, String password)
    {
        m_target = target;
    }

    public SonicProducerTarget getTarget()
    {
        return m_target;
    }
}
