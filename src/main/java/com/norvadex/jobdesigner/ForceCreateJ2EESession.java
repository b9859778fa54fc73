package com.norvadex.jobdesigner;

import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.deloader.DELoader2;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Forces creation of J2EE session
 */

public class ForceCreateJ2EESession extends ComponentBase
{
    /** Class name */
    static final String CLASS_NAME = "com.norvadex.jobdesigners.ForceCreateJ2EESession";

	private int m_iRet = 0;
	private String m_strMessage = "Successfully created J2EE session";

    public ForceCreateJ2EESession()
    {
        super();
        m_strName = "ForceCreateJ2EESession";
    }

    /**
     * This component has no configuration.
     */
    public final void restore(String config)
    {

    }

	/**
	 * Creates a session for the current HTTP request if none exists yet.
	 */
    public final ReturnCode execute(Element rootNode)
    {
		ReturnCode returnCode = new ReturnCode("ForceCreateJ2EESession");

		HttpServletRequest httpServRequest = DELoader2.getData().getHttpServletRequest();
	    // getSession(true) returns the existing session or creates one, so repeated runs reuse it.
	    httpServRequest.getSession(true);

		// The code is always 0 because this component sets no failure code of its own.
		returnCode.setCode(m_iRet);
        returnCode.setDescription(m_strMessage);

		return returnCode;
    }

}
