/*
 * Stand-in for the host runtime's XMLHelpers: node values, dollar macros and target paths of a
 * job's control document.
 */
package com.dstsystems.de.contact.util;

import com.dstsystems.deloader.DELoader2;
import com.dstsystems.ecomm.ECommLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Node;

public class XMLHelpers
{
    /** {$SharedData.NAME} or {$INFOCFG:NAME} */
    private static final Pattern MACRO = Pattern.compile("\\{\\$(SharedData\\.|INFOCFG:)([^}]*)\\}");

    /** The text of the node at path under parent, "" when there is none. */
    public static String getNodeValue(Element parent, String path)
    {
        Node node = parent.selectSingleNode(path);
        return node == null ? "" : node.getText();
    }

    /**
     * The text with each macro replaced by its stored data or application setting; null when a
     * macro's value is absent. root may be null.
     */
    public static String parseExpression(Element root, String text)
    {
        if (text == null)
        {
            return null;
        }
        Matcher macro = MACRO.matcher(text);
        StringBuffer result = new StringBuffer();
        while (macro.find())
        {
            Object value = macro.group(1).equals("INFOCFG:")
                ? ECommLoader.getAppConfigValue(macro.group(2))
                : DELoader2.getStoredData(macro.group(2));
            if (value == null)
            {
                return null;
            }
            macro.appendReplacement(result, Matcher.quoteReplacement(value.toString()));
        }
        macro.appendTail(result);
        return result.toString();
    }

    /**
     * The element at the '/'-separated path below root, each missing step created and existing
     * ones reused; "." gives root itself. The two flags are kept for the callers' signature.
     */
    public static Element createTargetPath(Element root, String path, boolean flag1, boolean flag2)
    {
        Element current = root;
        for (String step : path.split("/"))
        {
            if (step.length() == 0 || step.equals("."))
            {
                continue;
            }
            Element child = current.element(step);
            current = child != null ? child : current.addElement(step);
        }
        return current;
    }
}
