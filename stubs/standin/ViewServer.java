/*
 * Stand-in view server for ViewManagerClient's wire format: a 4-byte big-endian length, then the
 * EBCDIC (IBM037) body; the answer goes back the same way. It serves the ICBL0001 view: for a
 * request (HdrType 4, HdrView 8, HdrOperator 8, HdrDataLen 3, DOCUMENT 12) it looks for
 * <image folder>/<folder>/<subdir>/<DOCUMENT> and answers in the FAST1043 response layout.
 * Start: java standin.ViewServer <port> <image folder>
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ViewServer extends StandInServer
{
    private static final Charset EBCDIC = Charset.forName("IBM037");

    private final File m_imageFolder;

    public ViewServer(int port, File imageFolder) throws IOException
    {
        super(port);
        m_imageFolder = imageFolder.getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException
    {
        new ViewServer(Integer.parseInt(args[0]), new File(args[1])).run();
    }

    protected void answer(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        // a request shorter than the ICBL0001 layout is read as if padded with blanks
        String request = chars(new String(body, EBCDIC), 35);

        String view = request.substring(4, 12).trim();
        String document = request.substring(23, 35).trim();
        String returnCode = "NOTFND";
        String returnMessage = "document " + document + " not found";
        String folder = "";
        String subdir = "";
        if (!view.equals("ICBL0001"))
        {
            returnCode = "BADVIEW";
            returnMessage = "view " + view + " is not served";
        }
        else
        {
            for (File candidate : listFolders(m_imageFolder))
            {
                for (File candidateSubdir : listFolders(candidate))
                {
                    if (document.length() > 0 && new File(candidateSubdir, document).isFile())
                    {
                        returnCode = "";
                        returnMessage = "";
                        folder = candidate.getName();
                        subdir = candidateSubdir.getName();
                    }
                }
            }
        }

        // FAST1043-response: the counts, operator and codes, then RETURNCD, RETURNMSG, REASON-CODE,
        // DOCUMENT, SYSID, FLDNAME, SUBDIR, the optical fields, the document fields and PATHPRENET
        String response = zeros(5) + zeros(5) + zeros(3) + chars("", 8) + zeros(3) + zeros(3)
            + chars(returnCode, 7) + chars(returnMessage, 78) + chars("", 6) + chars(document, 12)
            + chars("", 1) + chars(folder, 8) + chars(subdir, 12)
            + chars("", 1) + chars("", 8) + chars("", 12) + chars("", 8)
            + zeros(3) + zeros(6) + zeros(6) + chars("", 8) + zeros(3) + zeros(7) + chars("", 40)
            + chars("", 10) + chars("", 10) + chars("", 10)
            + chars(returnCode.length() == 0 ? m_imageFolder.getPath() : "", 218);
        byte[] responseBytes = response.getBytes(EBCDIC);
        OutputStream out = socket.getOutputStream();
        out.write(ByteBuffer.allocate(4 + responseBytes.length).putInt(responseBytes.length).put(responseBytes).array());
        out.flush();

        // the client sends a NUL after its request: read to the end so that closing does not reset
        socket.shutdownOutput();
        InputStream rest = socket.getInputStream();
        while (rest.read() != -1)
        {
        }
    }

    private static File[] listFolders(File parent)
    {
        File[] folders = parent.listFiles(File::isDirectory);
        return folders == null ? new File[0] : folders;
    }

    private static String chars(String value, int length)
    {
        return String.format("%-" + length + "." + length + "s", value);
    }

    private static String zeros(int length)
    {
        return "0".repeat(length);
    }
}
