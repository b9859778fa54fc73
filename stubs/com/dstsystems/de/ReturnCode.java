/*
 * Stand-in for the host runtime's ReturnCode: the code and description that a component's
 * execute hands back to the host.
 */
package com.dstsystems.de;

public class ReturnCode
{
    private String m_strName;
    private int m_iCode = 0;
    private String m_strDescription = "";

    public ReturnCode(String name)
    {
        m_strName = name;
    }

    public void setCode(int code)
    {
        m_iCode = code;
    }

    public void setDescription(String description)
    {
        m_strDescription = description;
    }

    public String getName()
    {
        return m_strName;
    }

    public int getCode()
    {
        return m_iCode;
    }

    public String getDescription()
    {
        return m_strDescription;
    }
}
