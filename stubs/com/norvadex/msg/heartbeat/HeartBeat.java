/*
 * Stand-in for the messaging library's HeartBeat: sends a heartbeat for a service and environment
 * through the producer classes to the broker at configUrl, and writes the outcome to
 * <logDir>/heartbeat.log. Its settings are the system properties that IFDSHeartBeat sets.
 */
package com.norvadex.msg.heartbeat;

import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.ProducerException;
import com.norvadex.msg.appmsg.SonicProducerMap;
import com.norvadex.msg.appmsg.SonicProducerPool;
import com.norvadex.msg.appmsg.SonicProducerTarget;
import com.norvadex.msg.appmsg.config.MsgConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

public class HeartBeat
{
    public void execute()
    {
        String env = System.getProperty("envName");
        String service = System.getProperty("service");
        String user = System.getProperty("userId");
        String password = System.getProperty("password");
        String timeout = System.getProperty("timeout", "").trim();
        long timeToLive = timeout.length() > 0 ? Long.parseLong(timeout) : 60000;

        SonicProducerTarget target =
            new SonicProducerTarget(System.getProperty("configUrl"), System.getProperty("configQueue"));
        MsgConfig config =
            new MsgConfig("HEARTBEAT", "", new SonicProducerPool(1, target, user, password), 0, null);
        Producer producer = new SonicProducerMap(user, password, config).getProducer(env, "HEARTBEAT");
        Properties attributes = config.getEnvConfig(env).getMsgAttributes();
        attributes.setProperty("apiName", service);

        String outcome;
        long start = System.currentTimeMillis();
        try
        {
            String reply = producer.sendReceive("<HeartBeat/>", attributes, timeToLive);
            outcome = reply != null
                ? "reply after " + (System.currentTimeMillis() - start) + " ms: " + reply
                : "no reply within " + timeToLive + " ms";
        }
        catch (ProducerException e)
        {
            outcome = "could not connect: " + e.getMessage();
        }

        try (PrintWriter log = new PrintWriter(new File(System.getProperty("logDir"), "heartbeat.log")))
        {
            log.println("time: " + new Date());
            log.println("environment: " + env);
            log.println("service: " + service);
            log.println("outcome: " + outcome);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
