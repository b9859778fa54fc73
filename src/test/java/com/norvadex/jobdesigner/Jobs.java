package com.norvadex.jobdesigner;

import com.dstsystems.awddom.DocHelper;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * What the tests hand a component, as the host does: a configuration and a control document.
 */
final class Jobs
{
    static String config(String settings)
    {
        return "<component><config>" + settings + "</config></component>";
    }

    static Element control(String xml) throws DocumentException
    {
        return DocHelper.parseText(xml).getRootElement();
    }
}
