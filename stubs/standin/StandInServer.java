/*
 * The loop that the stand-in servers (BPServer, EsbServer, ViewServer) share: it listens on a
 * loopback port and answers one connection at a time until closed.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class StandInServer implements Runnable
{
    private final ServerSocket m_server;
    private Thread m_thread;

    /** Port 0 takes a free port. */
    protected StandInServer(int port) throws IOException
    {
        m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println(getClass().getSimpleName() + " listening on port " + getPort());
    }

    public int getPort()
    {
        return m_server.getLocalPort();
    }

    /** Serves on a thread of its own, until close. */
    public void start()
    {
        m_thread = new Thread(this);
        m_thread.start();
    }

    public void run()
    {
        while (!m_server.isClosed())
        {
            try (Socket socket = m_server.accept())
            {
                answer(socket);
            }
            catch (IOException e)
            {
                if (!m_server.isClosed())
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Waits for the thread of start to end, so that the port is free again. */
    public void close() throws IOException, InterruptedException
    {
        m_server.close();
        if (m_thread != null)
        {
            m_thread.join();
        }
    }

    protected abstract void answer(Socket socket) throws IOException;
}
