/*
 * Restores ForceCreateJ2EESession from an empty configuration and checks that it returns 0. It
 * also checks that the current HTTP request held by DELoader2 then has a session;
 * getSession(false) creates none, so a non-null result shows that the component made one.
 */
package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dstsystems.deloader.DELoader2;

import org.junit.jupiter.api.Test;

class ForceCreateJ2EESessionTest
{
    @Test
    void currentRequestHasASessionAfterwards() throws Exception
    {
        ForceCreateJ2EESession component = new ForceCreateJ2EESession();
        component.restore("<config/>");

        assertEquals(0, component.execute(control("<job/>")).getCode());
        assertNotNull(DELoader2.getData().getHttpServletRequest().getSession(false));
    }
}
