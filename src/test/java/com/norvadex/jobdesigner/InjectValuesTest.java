/*
 * InjectValues walks each node at fields/field and reads the path held in its path child. It looks
 * that path up under the source node and writes the value found into the field's value child,
 * creating that child when it is missing. The source node may be a shared-data reference, which is
 * resolved again for every control document; a missing source gives code 2.
 */
package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.config;
import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dstsystems.deloader.DELoader2;

import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class InjectValuesTest
{
    private static InjectValues restored()
    {
        InjectValues inject = new InjectValues();
        inject.restore(config("<projectXMLNode>fields/field</projectXMLNode><sourceNode>account</sourceNode>"
            + "<sourceXPathElement>path</sourceXPathElement><targetElement>value</targetElement>"));
        return inject;
    }

    @Test
    void copiesEachControlNodesValueAndCreatesAMissingTarget() throws Exception
    {
        // The first field already holds old, which is replaced by 42. The second field has no
        // value child, so one is created holding the owner's name.
        Element job = control("<job><account><id>42</id><owner>Ann</owner></account><fields>"
            + "<field><path>id</path><value>old</value></field>"
            + "<field><path>owner</path></field></fields></job>");

        assertEquals(0, restored().execute(job).getCode());

        List<Element> fields = job.element("fields").elements("field");
        assertEquals("42", fields.get(0).elementText("value"));
        assertEquals("Ann", fields.get(1).elementText("value"));
    }

    @Test
    void eachControlDocumentResolvesTheSourceAgain() throws Exception
    {
        InjectValues inject = new InjectValues();
        // The source node comes from shared data, and the loop sets it to account and then
        // customer. Each run must read from the node named at that moment, not the one seen on the
        // first run.
        inject.restore(config("<projectXMLNode>fields/field</projectXMLNode><sourceNode>{$SharedData.injectFrom}</sourceNode>"
            + "<sourceXPathElement>path</sourceXPathElement><targetElement>value</targetElement>"));
        for (String source : new String[] {"account", "customer"})
        {
            DELoader2.setStoredData("injectFrom", source);
            Element job = control("<job><" + source + "><id>" + source + "</id></" + source + ">"
                + "<fields><field><path>id</path></field></fields></job>");

            assertEquals(0, inject.execute(job).getCode());
            assertEquals(source, job.element("fields").element("field").elementText("value"));
        }
    }

    @Test
    void missingSourceGivesCodeTwo() throws Exception
    {
        // With no account node to read from, the expected code is 2.
        assertEquals(2, restored().execute(control("<job><fields/></job>")).getCode());
    }
}
