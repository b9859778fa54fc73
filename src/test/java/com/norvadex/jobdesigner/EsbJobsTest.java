package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.config;
import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dstsystems.de.ReturnCode;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.EsbServer;

/** SonicSyncMsgESB, SonicSyncMsg and IFDSHeartBeat against the stand-in ESB. */
class EsbJobsTest
{
    private static final String CONFIG = config("<envName>DEV</envName><apiName>AccountInquiry</apiName>"
        + "<serviceType></serviceType><sourceNode>request/Account</sourceNode><targetNode>reply</targetNode>");

    @TempDir
    static Path s_dir;

    private static int s_port;

    private EsbServer m_server;

    /** The shipped message configuration, pointed at a free port, is what SonicSyncMsgESB loads. */
    @BeforeAll
    static void configure() throws Exception
    {
        // The port is picked once by binding port 0 and releasing it. Every test's server reuses
        // this port, so it must stay free for the whole class.
        try (ServerSocket free = new ServerSocket(0))
        {
            s_port = free.getLocalPort();
        }
        Path nsconfig = s_dir.resolve("nsconfig.xml");
        Files.writeString(nsconfig, Files.readString(Path.of("config/nsconfig.xml"))
            .replace("tcp://localhost:2506", "tcp://localhost:" + s_port));
        // A system property is process-wide and is never cleared here. It must be set before any
        // component loads its configuration, so that SonicSyncMsgESB reads the rewritten file.
        System.setProperty("NSCONFIG", nsconfig.toString());
    }

    @BeforeEach
    void startServer() throws Exception
    {
        // A new server for each test means that a test which closes its server, such as
        // noServerGivesCodeTwo, leaves the next test with a running one.
        m_server = new EsbServer(s_port);
        m_server.start();
    }

    @AfterEach
    void stopServer() throws Exception
    {
        m_server.close();
    }

    /**
     * Each send restores the given component from CONFIG before executing it, so SonicSyncMsg goes
     * through the same restore path as its ESB counterpart.
     */
    private static ReturnCode send(SonicSyncMsgESB component, Element job)
    {
        component.restore(CONFIG);
        return component.execute(job);
    }

    @Test
    void replyStandsUnderTheTargetAndTheTokenIsKept() throws Exception
    {
        // The control document starts with an empty FormInformation/sessionId. After the first
        // send, that node must hold a non-empty token. A second send with SonicSyncMsg on the same
        // document must leave the token unchanged.
        Element job = control("<job><FormInformation><sessionId/></FormInformation>"
            + "<request><Account><id>42</id></Account></request></job>");

        assertEquals(0, send(new SonicSyncMsgESB(), job).getCode());

        // The reply is expected as an EsbReply element under the target node. Its attributes carry
        // the environment, message type and API name, and it holds a copy of the Account request.
        Element reply = job.element("reply").element("EsbReply");
        assertEquals("DEV", reply.attributeValue("envName"));
        assertEquals("INQUIRY", reply.attributeValue("messageType"));
        assertEquals("AccountInquiry", reply.attributeValue("apiName"));
        assertEquals("42", reply.element("Account").elementText("id"));
        String token = job.valueOf("FormInformation/sessionId");
        assertTrue(token.length() > 0);

        assertEquals(0, send(new SonicSyncMsg(), job).getCode());
        assertEquals(token, job.valueOf("FormInformation/sessionId"));
    }

    @Test
    void replyIsKeptWhenTheControlDocumentHasNoPlaceForTheToken() throws Exception
    {
        // With no FormInformation node there is nowhere to write a token, yet the run must still
        // give 0 and store the reply.
        Element job = control("<job><request><Account><id>42</id></Account></request></job>");

        assertEquals(0, send(new SonicSyncMsgESB(), job).getCode());

        assertEquals("42", job.element("reply").element("EsbReply").element("Account").elementText("id"));
    }

    @Test
    void missingSourceNodeGivesCodeOne() throws Exception
    {
        assertEquals(1, send(new SonicSyncMsgESB(), control("<job/>")).getCode());
    }

    @Test
    void noServerGivesCodeTwo() throws Exception
    {
        // With the server closed before the send, the expected code is 2.
        m_server.close();
        Element job = control("<job><FormInformation><sessionId/></FormInformation><request><Account/></request></job>");

        assertEquals(2, send(new SonicSyncMsgESB(), job).getCode());
    }

    @Test
    void heartBeatLogStandsUnderTheTarget() throws Exception
    {
        // The heartbeat uses the same port, queue CONFIG, an empty password and a 5000 timeout.
        // The job supplies the environment, the service and the temp folder as logDir. The log
        // text under result/heartbeatLog must name the service and carry the apiName attribute.
        IFDSHeartBeat heartBeat = new IFDSHeartBeat();
        heartBeat.restore(config("<configURL>tcp://localhost:" + s_port + "</configURL><configQueue>CONFIG</configQueue>"
            + "<userId>user</userId><password></password><timeout>5000</timeout>"
            + "<sourceNode>heartbeat</sourceNode><targetNode>result</targetNode>"));
        Element job = control("<job><heartbeat><envName>DEV</envName><service>AccountInquiry</service>"
            + "<logDir>" + s_dir + "</logDir></heartbeat></job>");

        assertEquals(0, heartBeat.execute(job).getCode());

        String log = job.element("result").elementText("heartbeatLog");
        assertTrue(log.contains("service: AccountInquiry"), log);
        assertTrue(log.contains("apiName=\"AccountInquiry\""), log);
    }
}
