/*
 * Stand-in for the messaging library's ProducerException: a message could not be sent.
 */
package com.norvadex.msg.appmsg;

public class ProducerException extends Exception
{
    public ProducerException(String message)
    {
        super(message);
    }
}
