/*
 * Stand-in ESB for the messaging stand-in (com.norvadex.msg): answers each message with the request
 * inside an <EsbReply> element that names its environment, message type and apiName. It keeps the
 * incoming IFAST_SESSION_TOKEN when one is set, else issues a new one.
 * Start: java standin.EsbServer <port>
 */
package standin;

import com.norvadex.msg.appmsg.Producer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.UUID;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EsbServer extends StandInServer
{
    private static final String TOKEN = "IFAST_SESSION_TOKEN";

    public EsbServer(int port) throws IOException
    {
        super(port);
    }

    public static void main(String[] args) throws IOException
    {
        new EsbServer(Integer.parseInt(args[0])).run();
    }

    protected void answer(Socket socket) throws IOException
    {
        Properties attributes = new Properties();
        String request = Producer.readFrame(new DataInputStream(socket.getInputStream()), attributes);

        Element reply = DocumentHelper.createElement("EsbReply");
        reply.addAttribute("envName", attributes.getProperty("envName", ""));
        reply.addAttribute("messageType", attributes.getProperty("messageType", ""));
        reply.addAttribute("apiName", attributes.getProperty("apiName", ""));
        String token = attributes.getProperty(TOKEN, "");
        Properties replyAttributes = new Properties();
        replyAttributes.setProperty(TOKEN, token.length() > 0 ? token : UUID.randomUUID().toString());

        try
        {
            reply.add(DocumentHelper.parseText(request).getRootElement().createCopy());
        }
        catch (DocumentException e)
        {
            reply.setText(request);
        }
        Producer.writeFrame(new DataOutputStream(socket.getOutputStream()), replyAttributes, reply.asXML());
    }
}
