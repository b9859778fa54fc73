/*
 * Stand-in for the host runtime's ComponentBase: the base of every component that the host
 * loads, restores from its configuration and executes on a job's control document.
 */
package com.dstsystems.de.contact.tasks;

import com.dstsystems.de.ReturnCode;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class ComponentBase implements Serializable
{
    protected String m_strName;
    protected Document m_domDoc;
    protected Element m_nodeConfig;

    public abstract void restore(String config);

    public abstract ReturnCode execute(Element rootNode);
}
