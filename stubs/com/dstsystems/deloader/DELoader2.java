/*
 * Stand-in for the host runtime's DELoader2: its logger, the current request's data and the shared
 * data of a job; and, as main, a runner that does the host's part of starting one component.
 */
package com.dstsystems.deloader;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.mock.web.MockHttpServletRequest;

public class DELoader2
{
    /** The lowest level that prints; -Ddeloader.logLevel=2 shows detail, the default errors only. */
    private static final Logger s_logger = new Logger(Integer.getInteger("deloader.logLevel", 8));
    private static final Map<String, Object> s_storedData = new LinkedHashMap<String, Object>();
    private static final Data s_data = new Data(new MockHttpServletRequest());

    public static Logger getLogger()
    {
        return s_logger;
    }

    public static Data getData()
    {
        return s_data;
    }

    public static void setStoredData(String key, Object value)
    {
        s_storedData.put(key, value);
    }

    public static Object getStoredData(String key)
    {
        return s_storedData.get(key);
    }

    /** Usage: DELoader2 component-class config-file control-document-file [NAME=VALUE ...] */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("usage: DELoader2 <component class> <config file> <control document file> [NAME=VALUE ...]");
            System.exit(2);
        }
        for (int i = 3; i < args.length; i++)
        {
            String[] pair = args[i].split("=", 2);
            setStoredData(pair[0], pair[1]);
        }

        ComponentBase component =
            (ComponentBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        component.restore(Files.readString(Path.of(args[1])));
        Document control = DocHelper.parseText(Files.readString(Path.of(args[2])));
        ReturnCode rc = component.execute(control.getRootElement());

        System.out.println("return code: " + rc.getCode() + " - " + rc.getDescription());
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setTrimText(false);
        XMLWriter writer = new XMLWriter(System.out, format);
        writer.write(control);
        writer.flush();
        HttpSession session = s_data.getHttpServletRequest().getSession(false);
        if (session != null)
        {
            System.out.println("HTTP session: " + session.getId());
        }
        for (Map.Entry<String, Object> stored : s_storedData.entrySet())
        {
            if (stored.getValue() instanceof ByteArrayOutputStream)
            {
                Files.write(Path.of(stored.getKey()), ((ByteArrayOutputStream) stored.getValue()).toByteArray());
                System.out.println("stored data " + stored.getKey() + " written to file " + stored.getKey());
            }
        }
    }

    /** Prints to standard output the lines at or above its level (2 detail, 8 errors). */
    public static class Logger
    {
        private final int m_iLevel;

        Logger(int level)
        {
            m_iLevel = level;
        }

        public boolean isOn(int level)
        {
            return level >= m_iLevel;
        }

        public void log(int level, String className, String method, String text)
        {
            if (isOn(level))
            {
                System.out.println("[" + level + "] " + className + "." + method + " " + text);
            }
        }
    }

    /** The current request's data. */
    public static class Data
    {
        private final HttpServletRequest m_request;

        Data(HttpServletRequest request)
        {
            m_request = request;
        }

        public HttpServletRequest getHttpServletRequest()
        {
            return m_request;
        }
    }
}
