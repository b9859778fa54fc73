/*
 * Stand-in for JAI's ParameterBlockJAI: an operation's sources and named parameters.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;
import java.util.Map;

public class ParameterBlockJAI extends ParameterBlock
{
    private final Map<String, Object> m_parameters = new HashMap<String, Object>();

    /**
     * This stub ignores operationName, while JAI checks it and fills in default parameters.
     */
    public ParameterBlockJAI(String operationName)
    {
    }

    public ParameterBlockJAI setParameter(String name, float value)
    {
        return setParameter(name, Float.valueOf(value));
    }

    public ParameterBlockJAI setParameter(String name, Object value)
    {
        m_parameters.put(name, value);
        return this;
    }

    float getFloat(String name)
    {
        return ((Float) m_parameters.get(name)).floatValue();
    }
}
