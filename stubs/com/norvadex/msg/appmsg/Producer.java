/*
 * Stand-in for the messaging library's Producer: sends a message with its attributes to the broker
 * and waits for the reply. Wire format of this stand-in and its ESB (standin.EsbServer): a frame is
 * the attributes as Properties text, then the message, each as a 4-byte length and UTF-8 bytes.
 */
package com.norvadex.msg.appmsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Producer
{
    private final SonicProducerTarget m_target;
    private final String m_env;
    private final String m_messageType;

    Producer(SonicProducerTarget target, String env, String messageType)
    {
        m_target = target;
        m_env = env;
        m_messageType = messageType;
    }

    /**
     * Returns the reply, or null when none came within timeToLiveMillis; the reply's attributes
     * are copied into attributes.
     */
    public String sendReceive(String message, Properties attributes, long timeToLiveMillis)
        throws ProducerException
    {
        Properties sent = new Properties();
        sent.putAll(attributes);
        sent.setProperty("envName", m_env);
        sent.setProperty("messageType", m_messageType);
        URI broker = URI.create(m_target.getBrokerAddress());
        try (Socket socket = new Socket(broker.getHost(), broker.getPort()))
        {
            socket.setSoTimeout((int) timeToLiveMillis);
            writeFrame(new DataOutputStream(socket.getOutputStream()), sent, message);
            Properties received = new Properties();
            String reply = readFrame(new DataInputStream(socket.getInputStream()), received);
            attributes.putAll(received);
            return reply;
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
        catch (IOException e)
        {
            throw new ProducerException("cannot reach " + m_target.getBrokerAddress() + ": " + e);
        }
    }

    public static void writeFrame(DataOutputStream out, Properties attributes, String message)
        throws IOException
    {
        StringWriter text = new StringWriter();
        attributes.store(text, null);
        writeText(out, text.toString());
        writeText(out, message);
        out.flush();
    }

    /** Reads a frame's attributes into attributes and returns its message. */
    public static String readFrame(DataInputStream in, Properties attributes) throws IOException
    {
        attributes.load(new StringReader(readText(in)));
        return readText(in);
    }

    private static void writeText(DataOutputStream out, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readText(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
