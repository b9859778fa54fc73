/*
 * Stand-in BP server: reads an XML request up to a NUL character and answers with the request's
 * root element inside a <BPResponse request="NAME"> element, followed by a NUL.
 * Start: java standin.BPServer <port>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BPServer extends StandInServer
{
    public BPServer(int port) throws IOException
    {
        super(port);
    }

    public static void main(String[] args) throws IOException
    {
        new BPServer(Integer.parseInt(args[0])).run();
    }

    protected void answer(Socket socket) throws IOException
    {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0)
        {
            request.write(b);
        }

        Document response = DocumentHelper.createDocument();
        Element root = response.addElement("BPResponse");
        try
        {
            Element requestRoot = DocumentHelper.parseText(request.toString(StandardCharsets.UTF_8)).getRootElement();
            root.addAttribute("request", requestRoot.getName());
            root.add(requestRoot.createCopy());
        }
        catch (DocumentException e)
        {
            root.addElement("error").setText("request is not XML: " + e.getMessage());
        }

        OutputStream out = socket.getOutputStream();
        out.write(root.asXML().getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.flush();
    }
}
