package com.norvadex.jobdesigner;

import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Converts delimited text held in a source node into XML rows under a target node.
 */


    public class CSVtoXML extends ComponentBase
    {
		private static final long serialVersionUID = 1L;

		private static final char COMMA = ',';

		/** Class name */
		static final String CLASS_NAME = "com.norvadex.jobdesigner.CSVtoXML";

		/** Element names of the generated document */
		private static final String ROWS = "rows";
		private static final String ROW = "row";

		private static final String TAG_NAME_PREFIX = "col";
	
		private static final String SHORT_CLASS_NAME = "CSVtoXML";


        /** Configuration parameters of this component */
         
		private String m_firstRowContainsColumnNames = null;
		private char m_delimiterChar = COMMA;
	
		private Hashtable tagNames = null;


        public CSVtoXML()
        {
            super();
            m_strName = SHORT_CLASS_NAME;

			tagNames = new Hashtable();
        }

        /**
         * Initializes this component according to the configuration <code>config</code>.
         */
        public final void restore(String config)
        {
            // Determine length of string
            int len = config.length();

            // Strip a trailing null character from the XML string
            char lastCharacter = config.charAt(len - 1);

			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2,CLASS_NAME,"restore()","Config: " + config);
			}

            try
            {
                if (lastCharacter == 0)
                {
                    m_domDoc = DocumentHelper.parseText(config.substring(0, len - 1));
                }
                else
                {
                    m_domDoc = DocumentHelper.parseText(config);
                }

                m_nodeConfig = (Element) m_domDoc.selectSingleNode(".//config");

            } 
            catch (DocumentException exc) { }
        }

		/**
		 * Converts the CSV text of the source node and adds the result to the target node.
		 */
		
		public final ReturnCode execute(Element baseNode)
		{
			ReturnCode returnCode = new ReturnCode(SHORT_CLASS_NAME);
			
			try
			{
				// Without a parsed config node nothing runs, and the ReturnCode is returned as it
				// was created.
				if (m_nodeConfig != null)
				{
					// Column names from an earlier run must not carry over into this conversion.
					tagNames.clear();
					 
					String sourceNodePath = 
					    XMLHelpers.parseExpression(baseNode, 
					        XMLHelpers.getNodeValue(m_nodeConfig, "sourceNode"));
				    String targetNodePath = 
				        XMLHelpers.parseExpression(baseNode, 
				            XMLHelpers.getNodeValue(m_nodeConfig, "targetNode"));
					
					if (targetNodePath == null || targetNodePath.length() == 0) {
						// An empty target path puts the rows directly under the base node.
						targetNodePath = ".";
					}
				    
					m_firstRowContainsColumnNames = XMLHelpers.getNodeValue(m_nodeConfig, "firstRowContainsColumnNames");
					String delimiter = 
					    XMLHelpers.parseExpression(baseNode, 
					        XMLHelpers.getNodeValue(m_nodeConfig, "delimiter")).trim(); 

					// The two-character entries \t and \n become tab and newline. Any other value
					// uses only its first character, so ";;" gives ';'. A blank entry keeps the
					// current delimiter.
					if (delimiter != null && delimiter.length()>0) {
						if (delimiter.equalsIgnoreCase("\\t")) {
							m_delimiterChar = '\t';
						} else if (delimiter.equalsIgnoreCase("\\n")) {
							m_delimiterChar = '\n';
						} else {
							m_delimiterChar = delimiter.charAt(0);
						}
					}
					
				 	if (DELoader2.getLogger().isOn(2)) {
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()","sourceNode: "  + sourceNodePath);				
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()","targetNodeName: " + targetNodePath);	
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()","delimiter: " + delimiter + 
								" - ascii value=" + (int) m_delimiterChar);	
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()","firstRowContainsColumnNames: " + m_firstRowContainsColumnNames);	
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()","delimiter: " + delimiter);									
					}
					
					Element	sourceNode = (Element)baseNode.selectSingleNode(sourceNodePath);
					Element targetNode = XMLHelpers.createTargetPath(baseNode,targetNodePath,true,false);							
					
					/*
					 * source and target node selected? 
					 */  
					if (sourceNode != null && targetNode != null) {

					    // Lines are split by readLine, so a line break ends the row even inside a
					    // quoted value.
					    BufferedReader reader = 
					        new BufferedReader(new StringReader(sourceNode.getText()));

					    /*
						 * Converted rows are added to the target node.
						 */  
						
					    targetNode.add(
					            csv2xml(reader)
					                .getRootElement().createCopy());

						returnCode.setCode(0);
						returnCode.setDescription("Transform to XML successful.");
					} else {
						// If both nodes are missing, the target check runs last and its code 2 is
						// the one returned.
						if (sourceNode == null) {
							returnCode.setCode(1);
							returnCode.setDescription("Source node invalid. Name: " + sourceNodePath + ".");
						} 
						if (targetNode == null) {
							returnCode.setCode(2);
							returnCode.setDescription("Target node invalid. Name: " + targetNodePath + ".");
						} 
											
					}
				}

			}
			catch (IOException ie) {				
				returnCode.setCode(3);
				returnCode.setDescription("Error in CSV file transformation. " + ie.getMessage());
					
			} catch (Exception e) { 
			    // other errors 
				returnCode.setCode(999);
				returnCode.setDescription("Unknown error. " + e.getMessage());
			} 
			
			return returnCode;
		} 


		
		private Document csv2xml(BufferedReader br) throws IOException
		{
			
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement(ROWS); 
			Element elem;
			String row;
			String curVal;
			int curCol;
			char curChar, endChar;
			int rowLen;
			// Headers are read only when the setting is exactly "Y". The first line then supplies
			// names and produces no row.
			boolean firstIteration = m_firstRowContainsColumnNames.equals("Y");
			
			while ((row = br.readLine()) != null)
			{
				curVal = "";
				curCol = 0;
				// endChar is the delimiter outside quotes and '"' inside a quoted value.
				endChar = m_delimiterChar;
				rowLen = row.length();
				elem = null;

				// An empty line runs no iterations and adds no row. As the header line it still
				// uses up the header turn.
				for (int i = 0; i < rowLen; i++)
				{
					curChar = row.charAt(i);
					if (curChar != endChar)
					{
						// an opening quote, or the delimiter after a closing quote, switches the terminator
						boolean isDQuote = (curChar == '"' && endChar == m_delimiterChar) ||
										   (curChar == m_delimiterChar && endChar == '"');
						// A quote only opens a quoted value at the start of a field. The delimiter
						// only returns to plain mode right after a closing quote. Anywhere else
						// both are kept as data, so "a,b",c gives a,b then c.
						if (curVal.length() == 0 && isDQuote)
						{
							endChar = curChar;
						}
						else
						{
							curVal += curChar;
						}
						// On the last character the value is emitted even without a delimiter
						// after it. A delimiter that closes a quoted value there leaves the empty
						// last value to the check after the loop, as in "A,B,".
						if((i + 1) < rowLen || (curChar == m_delimiterChar && endChar == m_delimiterChar))
						{
							continue;
						}
					}

					if (firstIteration)
					{					   
						// Header names are keyed "1", "2", ... and are cleaned and made unique
						// before storing.
						tagNames.put(
						        String.valueOf(++curCol), 
						        ensureTagNameUniqueness(replaceNonIdentifierChars(curVal)));
					}
					else
					{			
						// The row element is created on the first value, so rows with no
						// characters add nothing.
						if (elem == null) elem = rootElement.addElement(ROW);						
						// Columns beyond the header, or with an empty header name, get col<n> from
						// getTagName.
						elem.addElement(getTagName(++curCol)).addText(curVal);												
					}

					curVal = "";
				}
				
				if (elem != null && endChar == m_delimiterChar && row.charAt(rowLen - 1) == m_delimiterChar)
				{
					// last element was empty or null (e.g. "A,B,C,")
					elem.addElement(getTagName(++curCol)).addText("");
				}

				if (firstIteration)
					firstIteration = false;
			}

			return document;
		}

		private String getTagName(int iCol)
		{
			String tagName = (String) tagNames.get(String.valueOf(iCol));

			// A header made only of symbols, such as "#%", cleans to empty and falls back to col
			// plus the column number, e.g. col3. The fallback is cached for later rows.
			if (tagName == null || tagName.length() == 0)
			{
				tagName = TAG_NAME_PREFIX + iCol;	
				tagNames.put(String.valueOf(iCol), tagName);
			}

			return tagName;
		}

		private String replaceNonIdentifierChars(String oldName)
		{
			char curChar;
			String newName = "";
			
			for (int i = 0, len = oldName.length(); i < len; i++)
			{
				curChar = oldName.charAt(i);
				// Keeps the first character that can start an identifier, then only
				// identifier-part characters, and no currency symbol ('$' and most others can't
				// stand in an XML name). For example, "1st Name!" becomes "stName" and "Price $"
				// becomes "Price".
				if (Character.getType(curChar) != Character.CURRENCY_SYMBOL &&
						((Character.isJavaIdentifierStart(curChar) && newName.length() == 0) ||
						(Character.isJavaIdentifierPart(curChar) && newName.length() > 0)))
				{
					newName += curChar;
				}
			}
			return newName;
		}

		private String ensureTagNameUniqueness(String newName)
		{
			String oldName;
			String dupName = newName;
			int dupSeq = 0;

			boolean hasDups = false;
			Enumeration iter;
			do
			{
				hasDups = false;
				for (iter = tagNames.elements(); iter.hasMoreElements();)
				{
					oldName = (String)iter.nextElement();
					// The counter is appended to the name that matched. With "id" and "id1"
					// already present, "id" becomes "id1", then "id12". Empty names stay empty,
					// so that getTagName gives them col plus the column number.
					if (dupName.length() > 0 && oldName.equals(dupName))
					{
						dupSeq++;
						dupName = oldName + dupSeq;
						hasDups = true;
						break;
					}
				}
			}
			while (hasDups);

			return dupName;
		}


}
