/*
 * Inherits all behaviour from SonicSyncMsgESB; its constructor only sets the component name to
 * SonicSyncMsg.
 */
package com.norvadex.jobdesigner;

public class SonicSyncMsg extends SonicSyncMsgESB
{
    private static final String CLASS_NAME =
        "com.norvadex.jobdesigners.SonicSyncMsg";

    public SonicSyncMsg()
    {
    	m_strName="SonicSyncMsg";
    }

}
