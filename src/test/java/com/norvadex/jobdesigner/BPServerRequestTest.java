package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.config;
import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dstsystems.de.ReturnCode;

import java.net.ServerSocket;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import standin.BPServer;

class BPServerRequestTest
{
    private static ReturnCode send(int port, Element job)
    {
        BPServerRequest request = new BPServerRequest();
        request.restore(config("<serverName>localhost</serverName><portNumber>" + port + "</portNumber>"
            + "<sourceNode>request/GetAccount</sourceNode><targetNode></targetNode>"));
        return request.execute(job);
    }

    @Test
    void answerStandsUnderTheTargetNode() throws Exception
    {
        BPServer server = new BPServer(0);
        server.start();
        Element job = control("<job><request><GetAccount><id>42</id></GetAccount></request></job>");
        try
        {
            assertEquals(0, send(server.getPort(), job).getCode());
        }
        finally
        {
            server.close();
        }

        Element answer = job.element("response").element("BPResponse");
        assertEquals("GetAccount", answer.attributeValue("request"));
        assertEquals("42", answer.element("GetAccount").elementText("id"));
    }

    @Test
    void noServerGivesAFailureCode() throws Exception
    {
        int port;
        try (ServerSocket closed = new ServerSocket(0))
        {
            port = closed.getLocalPort();
        }

        assertNotEquals(0, send(port, control("<job><request><GetAccount/></request></job>")).getCode());
    }
}
