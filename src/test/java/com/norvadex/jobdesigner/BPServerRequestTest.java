/*
 * Runs BPServerRequest against a local BPServer and checks both the code that execute returns and
 * the answer it writes into the control document. Each test restores a component whose port is
 * either a literal number or a {$SharedData.bpPort} reference that is resolved again on every
 * execute, so one instance can be run twice against different ports. The codes seen here are 0
 * when the server answers and 2 when nothing listens at the port.
 */
package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.config;
import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dstsystems.de.ReturnCode;
import com.dstsystems.deloader.DELoader2;

import java.net.ServerSocket;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import standin.BPServer;

class BPServerRequestTest
{
    /**
     * The port is passed as text so that it can be either a number or a shared-data reference. The
     * source node is request/GetAccount and the target node is left empty.
     */
    private static BPServerRequest restored(String port)
    {
        BPServerRequest request = new BPServerRequest();
        request.restore(config("<serverName>localhost</serverName><portNumber>" + port + "</portNumber>"
            + "<sourceNode>request/GetAccount</sourceNode><targetNode></targetNode>"));
        return request;
    }

    private static ReturnCode send(int port, Element job)
    {
        return restored(String.valueOf(port)).execute(job);
    }

    /**
     * Binding port 0 makes the system pick a free port, and the try block closes the socket before
     * returning. A connect to that port afterwards is therefore expected to find no listener.
     */
    private static int closedPort() throws Exception
    {
        try (ServerSocket closed = new ServerSocket(0))
        {
            return closed.getLocalPort();
        }
    }

    @Test
    void answerStandsUnderTheTargetNode() throws Exception
    {
        // Port 0 lets the server take any free port; getPort reports the one it got.
        BPServer server = new BPServer(0);
        server.start();
        Element job = control("<job><request><GetAccount><id>42</id><owner>Zoë</owner></GetAccount></request></job>");
        try
        {
            assertEquals(0, send(server.getPort(), job).getCode());
        }
        finally
        {
            // Closing in finally releases the server even when the send or its assertion fails.
            server.close();
        }

        // With an empty target node the test expects the answer under response/BPResponse, whose
        // request attribute holds the name of the element that was sent.
        Element answer = job.element("response").element("BPResponse");
        assertEquals("GetAccount", answer.attributeValue("request"));
        assertEquals("42", answer.element("GetAccount").elementText("id"));
        // a character of two UTF-8 bytes comes back as one
        assertEquals("Zoë", answer.element("GetAccount").elementText("owner"));
    }

    @Test
    void noServerGivesTheConnectCode() throws Exception
    {
        // A port with no listener must give code 2, the connect failure.
        assertEquals(2, send(closedPort(), control("<job><request><GetAccount/></request></job>")).getCode());
    }

    @Test
    void aSecondRunResolvesItsOwnPortAndReportsItsOwnResult() throws Exception
    {
        // The instance is restored once, but the port is resolved at each execute. The first run
        // sees the closed port and returns 2; the second sees the server's port and returns 0, so
        // the earlier failure is not carried over into the next result.
        BPServerRequest request = restored("{$SharedData.bpPort}");
        BPServer server = new BPServer(0);
        server.start();
        try
        {
            DELoader2.setStoredData("bpPort", String.valueOf(closedPort()));
            assertEquals(2, request.execute(control("<job><request><GetAccount/></request></job>")).getCode());

            DELoader2.setStoredData("bpPort", String.valueOf(server.getPort()));
            assertEquals(0, request.execute(control("<job><request><GetAccount/></request></job>")).getCode());
        }
        finally
        {
            server.close();
        }
    }
}
