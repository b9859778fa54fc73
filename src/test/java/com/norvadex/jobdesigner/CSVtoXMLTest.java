/*
 * Restores CSVtoXML with a delimiter and a header flag, runs it on the text at data/csv, and reads
 * the rows it writes under data/out/rows. When the flag is Y, the first line names the columns and
 * is not itself a row; otherwise the columns are numbered col1, col2 and so on. The cases cover
 * quoted values, trailing delimiters, a tab given as an escape, header names with nothing usable
 * in them, and a missing source node.
 */
package com.norvadex.jobdesigner;

import static com.norvadex.jobdesigner.Jobs.config;
import static com.norvadex.jobdesigner.Jobs.control;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dstsystems.de.ReturnCode;

import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class CSVtoXMLTest
{
    /**
     * Each call restores a new component from a configuration built with this delimiter and header
     * flag, then executes it on the job.
     */
    private static ReturnCode run(Element job, String delimiter, String header)
    {
        CSVtoXML csv = new CSVtoXML();
        csv.restore(config("<sourceNode>data/csv</sourceNode><targetNode>data/out</targetNode>"
            + "<delimiter>" + delimiter + "</delimiter>"
            + "<firstRowContainsColumnNames>" + header + "</firstRowContainsColumnNames>"));
        return csv.execute(job);
    }

    @Test
    void headerNamesTheColumnsAndAQuotedValueKeepsTheDelimiter() throws Exception
    {
        // Five lines minus the header give four rows. The quoted "Paris, France" keeps its comma
        // as part of the value. "Cy,Rome," ends with a delimiter, so it gets an empty third column
        // named col3. "Di","Lima", also ends with a delimiter after a closing quote, so it
        // likewise has three columns.
        Element job = control("<job><data><csv>name,city\nAnn,\"Paris, France\"\nBob,Oslo\nCy,Rome,\nDi,\"Lima\",</csv></data></job>");

        assertEquals(0, run(job, ",", "Y").getCode());

        List<Element> rows = job.element("data").element("out").element("rows").elements("row");
        assertEquals(4, rows.size());
        assertEquals("Ann", rows.get(0).elementText("name"));
        assertEquals("Paris, France", rows.get(0).elementText("city"));
        // an unquoted last value ends the row; only a trailing delimiter adds an empty column
        assertEquals(2, rows.get(1).elements().size());
        assertEquals("Oslo", rows.get(1).elementText("city"));
        assertEquals(3, rows.get(2).elements().size());
        assertEquals("", rows.get(2).elementText("col3"));
        // a closing quote then the trailing delimiter adds the one empty column too
        assertEquals(3, rows.get(3).elements().size());
    }

    @Test
    void tabDelimiterWithoutHeaderGivesNumberedColumns() throws Exception
    {
        Element job = control("<job><data><csv>a\tb</csv></data></job>");

        // The delimiter is sent as the two characters backslash and t. The test expects the
        // component to read that as a tab, so "a<tab>b" splits into col1 and col2.
        assertEquals(0, run(job, "\\t", "N").getCode());

        Element row = job.element("data").element("out").element("rows").element("row");
        assertEquals("a", row.elementText("col1"));
        assertEquals("b", row.elementText("col2"));
    }

    @Test
    void headerNamesWithNothingUsableGiveNumberedColumns() throws Exception
    {
        // The header "#" and "%" give nothing usable, so those columns fall back to col1 and col2,
        // numbered by position. "Price $" is expected to become the name Price.
        Element job = control("<job><data><csv>#,%,Price $\na,b,c</csv></data></job>");

        assertEquals(0, run(job, ",", "Y").getCode());

        Element row = job.element("data").element("out").element("rows").element("row");
        assertEquals("a", row.elementText("col1"));
        assertEquals("b", row.elementText("col2"));
        assertEquals("c", row.elementText("Price"));
    }

    @Test
    void missingSourceNodeGivesCodeOne() throws Exception
    {
        // A control document without data/csv must give code 1.
        assertEquals(1, run(control("<job/>"), ",", "Y").getCode());
    }
}
