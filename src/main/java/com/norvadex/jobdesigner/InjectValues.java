/*
 * Copies text values from one part of a control document into target elements elsewhere in the
 * same document. restore parses the configuration XML and keeps four XPath settings in fields, and
 * execute must run after it. execute resolves those settings against each control document and
 * finds a source node. Then, for every matched control node, it reads an XPath from that node,
 * looks it up under the source node and writes the found text into the control node's target
 * element. The outcome is a ReturnCode: 0 on success, 2 when there is no source node, 1 on any
 * exception.
 */
package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;
import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class InjectValues extends ComponentBase
{
    /**
     * XPath, relative to each control node, of the element that receives the copied text.
     */
    private String m_targetElement;
    /**
     * XPath, evaluated on the whole control document, of the element under which the per-node
     * lookups are made.
     */
    private String m_sourceNode;
    /**
     * XPath selecting the control nodes to update; every selected node must be an Element or
     * execute ends with code 1.
     */
    private String m_projectXMLNode;
    /**
     * XPath, relative to each control node, of the element whose text is itself the XPath to look
     * up under the source node.
     */
    private String m_sourceXPathElement;

    static final String CLASS_NAME =
        "com.norvadex.jobdesigners.InjectValues";

    public InjectValues()
    {
    	m_strName = "InjectValues";
    }

    public final void restore(String xmlData)
    {

	    // xmlData must be non-null and non-empty, since charAt(length - 1) would throw and only
	    // DocumentException is caught below.
	    int length = xmlData.length();
	    char lastCharacter = xmlData.charAt(length - 1);
	    Element root = null;
	    //a trailing null character is stripped before parsing
	    System.out.println("ConfigData: " + xmlData);
    
	    // If parsing fails, the DocumentException is swallowed and the four fields keep their
	    // earlier values (null on a new instance). A later execute then does nothing and sets no
	    // code.
	    try
	    {
           	if (lastCharacter == 0)
           	{
          		m_domDoc = DocHelper.parseText(xmlData.substring(0, length - 1));
            }
           	else
        	{
                m_domDoc = DocHelper.parseText(xmlData);
           	}

           	// The first config element found at any depth supplies the four settings, each read
           	// from it by name.
           	root = (Element)m_domDoc.selectSingleNode(".//config");
            
            m_projectXMLNode = XMLHelpers.getNodeValue(root, "projectXMLNode");
            m_sourceNode = XMLHelpers.getNodeValue(root, "sourceNode");
            m_sourceXPathElement = XMLHelpers.getNodeValue(root, "sourceXPathElement");
            m_targetElement = XMLHelpers.getNodeValue(root, "targetElement");
	    }
	    catch (DocumentException docException)
	    {
	    }
    }


    public final ReturnCode execute(Element controlDoc)
    {
        Element sourceNode_XML = null;
        String sXPathValue = null;
        List lstControlNodes = null;
        Node target = null;
        Element sourceNode = null;

        ReturnCode rc = new ReturnCode("InjectValues");
        // copies, so that each execute on this instance resolves the configured macros again
        String sProjectXMLNode = m_projectXMLNode;
        String sSourceNode = m_sourceNode;
        String sSourceXPathElement = m_sourceXPathElement;
        String sTargetElement = m_targetElement;

        // If one parseExpression call throws, the settings before it stay resolved and the rest
        // stay as configured. execute then carries on with that mix after logging at level 8.
        try
        {
            // resolve attribute tags.
            sProjectXMLNode  = XMLHelpers.parseExpression(controlDoc, sProjectXMLNode);
            sSourceNode      = XMLHelpers.parseExpression(controlDoc, sSourceNode);
            sSourceXPathElement = XMLHelpers.parseExpression(controlDoc, sSourceXPathElement);
            sTargetElement   = XMLHelpers.parseExpression(controlDoc, sTargetElement);
        }
        catch (Exception e)
        {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                          "failed to resolve dollar macros.");
        }
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                                      "m_projectXMLNode      : " + sProjectXMLNode);

            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                                      "m_sourceNode          : " + sSourceNode);

            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                "m_sourceXPathElement  : " + sSourceXPathElement);

            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                "m_targetElement       : " + sTargetElement);
        }

        try
        {
            // If any setting is null, nothing is done and rc is returned without a code set by
            // this method.
            if (sSourceNode != null && sProjectXMLNode != null && sSourceXPathElement != null && sTargetElement != null)
            {
                // The source node is looked up once per run, and every control-node XPath below is
                // evaluated relative to it.
                sourceNode_XML  = (Element) controlDoc.selectSingleNode(sSourceNode);
                if(sourceNode_XML != null)
                {
                    // Zero matches still count as success: the loop is skipped and code 0 is set.
                    lstControlNodes = controlDoc.selectNodes(sProjectXMLNode);
                    Iterator iter = lstControlNodes.iterator();
                    System.out.println("*** InjectValues Task - Control Nodes count = " + lstControlNodes.size());
                    while (iter.hasNext())
                    {
                        // A selected node that is not an Element throws ClassCastException here,
                        // which ends the run with code 1.
                        Element elControlNode = (Element) iter.next();
                        
                        if (DELoader2.getLogger().isOn(2))
                        {
                            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                                                      "CONTROL NODE: [" + elControlNode.asXML() + "]");
                        }
                        
                        //the control node holds the XPath used to look up the value in the source
                       
                        sXPathValue = elControlNode.selectSingleNode(sSourceXPathElement).getText();

                        if (DELoader2.getLogger().isOn(2))
                        {
                            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                                                      "CONTROL XPATH: [" + sXPathValue + "]");
                        }
                        // An empty XPath skips this control node. A control node without a
                        // source-XPath element has already thrown on getText above, ending the run
                        // with code 1. Example: a control node whose source-XPath child holds
                        // Customer/Name receives the text of Customer/Name found under the source
                        // node.
                        if (!sXPathValue.equals(""))
                        {
                            sourceNode = (Element) sourceNode_XML.selectSingleNode(sXPathValue);
                            // When the looked-up path matches nothing, this control node is left
                            // unchanged and the loop moves on.
                            if (sourceNode != null)
                            {
                                target = elControlNode.selectSingleNode(sTargetElement);
                                if (target != null)
                                {
                                    target.setText(sourceNode.getText());
                                }
                                else
                                {
                                    // When sTargetElement matches nothing under the control node,
                                    // XMLHelpers.createTargetPath supplies the node to write into.
                                    target = XMLHelpers.createTargetPath(elControlNode, sTargetElement, true, false);
                                    target.setText(sourceNode.getText());                                    
                                }
                            }
                        }
                    }

                    // Reached after every control node has been processed, whether or not any
                    // value was written.
                    rc.setCode(0);
                    rc.setDescription("*** successfully injected values from " + sSourceNode + " and wrote to " + sProjectXMLNode + " - based on the tag/element " + sSourceXPathElement);
                }
                else
                {
                    // Code 2 means the source XPath matched nothing in the control document, so no
                    // control node is touched.
                    rc.setCode(2);
                    rc.setDescription("*** failed to inject values ** no source xml ** - from " + sSourceNode + " and wrote to " + sProjectXMLNode + " - based on the tag/element " + sSourceXPathElement);
                }
            }
        }
        catch (Exception ex_)
        {
            // Any exception, even one midway through the loop, yields code 1, and values already
            // written to earlier control nodes stay in the document.
            rc.setCode(1);
            rc.setDescription("*** failed to inject values. + exception: " + ex_.getMessage());
        }

        return rc;
    }
}
