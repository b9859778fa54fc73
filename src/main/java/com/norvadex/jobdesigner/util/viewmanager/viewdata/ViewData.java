package com.norvadex.jobdesigner.util.viewmanager.viewdata;

import com.norvadex.jobdesigner.util.JUtil;
import com.norvadex.jobdesigner.util.Logger;

import java.io.File;
import java.util.Vector;

/**
 * Holds a parsed view definition: a fixed section and one repeat layout. Fixed fields keep their
 * data as the field value. Repeat fields keep only their index within one repeat. Repeat data
 * lives flat in _vRepeatValues, one slot per field per instance.
 */
public class ViewData
{
	String _copybookName = null;

	private Vector _vCopyBookFixed = null; // fields in fixed section
	private Vector _vCopyBookRepeat = null; // fields in one repeat

	/**
	 * Slot for instance n (1-based), field index k is (n - 1) * fieldsPerRepeat + k. With 3 fields
	 * per repeat, instance 2 field 1 is slot 4.
	 */
	private Vector _vRepeatValues = null; // Repeated fields values

	private int _iLengthOfFixedSection = 0;
	private int _iLengthOfOneRepeat = 0;

	public ViewData(String xmldata)
	{
		create(xmldata, null);
	}

	public ViewData(String xmldata, String dataString)
	{
		create(xmldata, dataString);
	}

	// The argument is either inline view definition XML or the name of a view definition file
	private void create(String aXMLFileName, String dataString)
	{
		if (aXMLFileName != null)
		{
			String lowerCaseName = aXMLFileName.toLowerCase();
			// The search runs on a lower-cased copy so tags match in any case. Substrings are
			// still cut from the original, which keeps the case of names and values.
			int iLoc = lowerCaseName.indexOf("<viewdefinition>");

			if (iLoc != -1)
			{
				parse(aXMLFileName, dataString);

				// Takes the first <name> in the whole text, so the view's own name must come
				// before any field's <name>.
				iLoc = lowerCaseName.indexOf("<name>");
				int iLoc2 = lowerCaseName.indexOf("</name>");

				_copybookName = aXMLFileName.substring(iLoc + "<name>".length(), iLoc2);
			}
			else
			{
				_copybookName = aXMLFileName;

				String buffer = null;
				File f = new File(aXMLFileName);
				if (f.isFile())
				{
					buffer = JUtil.loadFile(aXMLFileName);
				}
				else
				{
					// A name that is not an existing file is retried with ".xml" appended. The
					// copybook name stays as given, without the suffix.
					buffer = JUtil.loadFile(aXMLFileName + ".xml");
				}

				parse(buffer, dataString);
			}
		}
	}

	public boolean hasFixedSection()
	{
		// parseFields returns -1 for an empty section body, so a section with length -1 or 0
		// counts as absent here.
		if (_vCopyBookFixed == null || _vCopyBookFixed.isEmpty() || _iLengthOfFixedSection <= 0)
		{
			return false;
		}
		return true;
	}

	public boolean hasRepeatSection()
	{
		if (_vCopyBookRepeat == null || _vCopyBookRepeat.isEmpty() || _iLengthOfOneRepeat <= 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Get the Length of fixed section
	 * 
	 * @return the Length of fixed section
	 */
	public int getLengthOfFixedSection()
	{
		return _iLengthOfFixedSection;
	}

	/**
	 * Get the Length of repeat section
	 * 
	 * @return the Length of repeat section
	 */
	public int getLengthOfRepeatSection()
	{
		int iTemp = 0;
		if (hasRepeatSection())
		{
			iTemp = getLengthOfOneRepeat() * getNumberOfRepeats();
		}
		return iTemp;
	}

	/**
	 * Get the Length of one Repeat
	 * 
	 * @return the Length of one repeat
	 */
	public int getLengthOfOneRepeat()
	{
		return _iLengthOfOneRepeat;
	}

	/**
	 * Get number of fields in repeat section
	 * 
	 * @return number of fields in repeat section
	 */
	public int getNumberOfRepeatFields()
	{
		int count = 0;
		if (hasRepeatSection())
		{
			count = _vCopyBookRepeat.size();
		}
		return count;
	}

	/**
	 * Get the number of repeats happened
	 * 
	 * @return the number of repeats happened
	 */
	public int getNumberOfRepeats()
	{
		int iTemp = 0;
		int numberOfRepeatFields = getNumberOfRepeatFields();

		if (hasRepeatSection() && numberOfRepeatFields != 0)
		{
			if (_vRepeatValues != null && !_vRepeatValues.isEmpty())
			{
				// Integer division drops a partial repeat. 12 values with 4 fields per repeat
				// gives 3 repeats; 13 values still gives 3.
				iTemp = _vRepeatValues.size() / numberOfRepeatFields;
			}
		}
		return iTemp;
	}

	/**
	 * Get the value of a data field in fixed section
	 * 
	 * @param fieldName - Name of Field
	 * @return value of the field if it exists, otherwise, null
	 */
	public String get(String fieldName)
	{
		return get(fieldName, 0);
	}

	/**
	 * Get the value of a data field in fixed/repeat section.
	 * 
	 * @param fieldName
	 *            - Name of Field
	 * @param repeatInstance
	 *            - 0:the field is a field in fixed section n:the field is a field in repeat instance n
	 * 
	 * @return value of the field if it exists, otherwise, null
	 */
	public String get(String fieldName, int repeatInstance)
	{
		String sTemp = null;
		ViewDataField pVdf = getFieldInfo(fieldName, repeatInstance);

		if (pVdf != null)
		{
			// Any instance below 1, including negatives, means the fixed section.
			if (repeatInstance < 1)
			{
				sTemp = pVdf.getValue();
			}
			else
			{
				// For a repeat field the definition's value is its index within one repeat, not
				// data. That index picks the slot in _vRepeatValues.
				int firstloc = Integer.parseInt(pVdf.getValue());
				if (repeatInstance <= getNumberOfRepeats())
				{
					sTemp = (String) _vRepeatValues.get((repeatInstance - 1) * getNumberOfRepeatFields() + firstloc);
				}
				else
				{
					Logger.logError("There is(are) only " + getNumberOfRepeats() + " repeat record(s).");
				}
			}

			// Format numeric; a field with no value gives null
			if (pVdf.isNumeric() && sTemp != null)
			{
				// The split point comes from the declared lengths, not the value. Length 7 with 2
				// after the decimal turns "0012345" into "00123" and "45", giving 123.45.
				if (pVdf.getLengthAfterDecimal() > 0)
				{
					String whole = sTemp.substring(0, pVdf.getLength() - pVdf.getLengthAfterDecimal());
					String decimal = sTemp.substring(pVdf.getLength() - pVdf.getLengthAfterDecimal(), sTemp.length());
					sTemp = Double.valueOf(whole + "." + decimal).toString();
				}
				else
				{
					// Integer parsing drops leading zeros ("00042" becomes "42"). It throws
					// NumberFormatException on blanks or any non-digit text.
					sTemp = Integer.valueOf(sTemp).toString();
				}
			}
		}

		return sTemp;
	}

	/**
	 * Find a ViewDataField object in fixed section
	 * 
	 * @param fieldName
	 *            - Name of Field
	 * 
	 * @return ViewDataField object (if exists) otherwise, null
	 */
	public ViewDataField getFieldInfo(String fieldName)
	{
		return getFieldInfo(fieldName, 0);
	}

	/**
	 * Find a ViewDataField object in a fixed/repeat section
	 * 
	 * @param theField
	 *            - Name of ViewDataField
	 * @param repeatInstance
	 *            - 0 : the field is a field in fixed section n : the field is a field in Repeat section
	 * 
	 * @return ViewDataField object (if it exists), otherwise, null
	 */
	public ViewDataField getFieldInfo(String theField, int repeatInstance)
	{
		int field;
		ViewDataField pTmp = null;
		boolean bFoundField = false;

		if (repeatInstance < 1)
		{
			if (!hasFixedSection())
			{
				Logger.logError("There is no fixed section!");
			}
			else
			{
				for (field = 0; field < _vCopyBookFixed.size(); field++)
				{
					pTmp = (ViewDataField) _vCopyBookFixed.get(field);

					if (theField.equalsIgnoreCase(pTmp.getName()))
					{
						bFoundField = true;
						// Pushing the index past the end stops the loop at the first
						// case-insensitive match.
						field = _vCopyBookFixed.size() + 1;
					}
				}

				if (bFoundField == false)
				{
					pTmp = null;
				}
			}
		}
		else
		{
			if (!hasRepeatSection())
			{
				Logger.logError("There is no repeat section!");
			}
			else
			{
				// All instances share one field layout, so the instance number only selects the
				// repeat section here. It is not checked against the repeat count.
				int field_max = getNumberOfRepeatFields();
				for (field = 0; field < field_max; field++)
				{
					pTmp = (ViewDataField) _vCopyBookRepeat.get(field);

					if (theField.equalsIgnoreCase(pTmp.getName()))
					{
						bFoundField = true;
						field = field_max + 1;
					}
				}

				if (bFoundField == false)
				{
					pTmp = null;
				}
			}
		}

		return pTmp;
	}

	/**
	 * Set value of a numeric field in fixed section, repeat instance is automatically set to zero
	 * 
	 * @param fieldName
	 *            - Name of the field
	 * @param value
	 *            - Value of the field (numeric)
	 */
	public void set(String fieldName, double value)
	{
		set(fieldName, value, 0);
	}

	/**
	 * Set value of a numeric field in fixed/repeat section
	 * 
	 * @param fieldName
	 *            - Name of the field
	 * @param value
	 *            - Value of the field (numeric)
	 * @param repeatInstance
	 *            - 0 : the field is a field in the fixed section n : the field is a field in the repeat section (if the repeat instance doesn't exist yet, a new repeat is
	 *            added)
	 */
	public void set(String fieldName, double value, int repeatInstance)
	{
		set(fieldName, ViewDataField.plainDecimal(value), repeatInstance);
	}

	/**
	 * Set value of a field in fixed section
	 * 
	 * @param fieldName
	 *            - Name of the field
	 * @param value
	 *            - Value of the field
	 */
	public void set(String fieldName, String value)
	{
		set(fieldName, value, 0);
	}

	/**
	 * Set value of a field in fixed/repeat section
	 * 
	 * @param fieldName
	 *            - Name of the field
	 * @param value
	 *            - Value of the field
	 * @param repeatInstance
	 *            - 0:the field is a field in the fixed section n:the field is a field in the repeat section (if the repeat instance doesn't exist yet, a new repeat is added
	 *            and the value is set in it)
	 */
	public void set(String fieldName, String value, int repeatInstance)
	{
		ViewDataField pVdf = getFieldInfo(fieldName, repeatInstance);

		if (pVdf == null)
		{
			if (repeatInstance < 1)
				Logger.logError("The field " + fieldName + " is not found in the copybook fixed section!");
			else
				Logger.logError("There is no repeat section or the field " + fieldName + " is not found in the copybook repeat section!");
		}
		else
		{
			if (repeatInstance < 1)
			{
				pVdf.setValue(value);
			}
			else
			{
				// An instance past the current count adds exactly one repeat and writes to that
				// new last instance. With 2 repeats, setting instance 5 writes to instance 3.
				if (repeatInstance > getNumberOfRepeats())
				{
					addOneRepeat();

					repeatInstance = getNumberOfRepeats();
				}

				// repeat section fields hold their index within one repeat as value
				int firstloc = Integer.parseInt(pVdf.getValue());

				String padvalue;
				// Repeat values are stored already padded to the field's length. Fixed values are
				// stored exactly as given.
				padvalue = ViewDataField.formatField(value, pVdf.getLength(), pVdf.getLengthAfterDecimal(), pVdf.isNumeric());
				_vRepeatValues.set(((repeatInstance) - 1) * getNumberOfRepeatFields() + firstloc, padvalue);
			}
		}
	}

	/**
	 * Determine if the view has both the F2000_Cont_Data and Continuation_Data fields in its fixed section
	 * 
	 * @return true if both fields exist
	 */
	public boolean isContinuationDataSupported()
	{
		boolean ret = true;

		// Both fields must be in the fixed section; the second is looked up only if the first
		// exists.
		ViewDataField VDataField = getFieldInfo("F2000_Cont_Data");
		if (VDataField != null)
		{
			ret = true;
		}
		else
		{
			ret = false;
		}

		if (ret == true)
		{
			VDataField = getFieldInfo("Continuation_Data");
			if (VDataField != null)
				ret = true;
			else
				ret = false;
		}

		return ret;
	}

	private void parse(String xmlData, String dataString)
	{
		int fromIndex = 0;
		int iLength;
		int iLoc;
		String lowerCase;

		lowerCase = xmlData.toLowerCase();

		// parse fixed section
		iLoc = lowerCase.indexOf("<fixedsection>");
		fromIndex = lowerCase.indexOf("</fixedsection>");

		if (iLoc != -1 && fromIndex != -1)
		{
			if (_vCopyBookFixed == null)
			{
				_vCopyBookFixed = new Vector();
			}

			iLength = parseFields(xmlData.substring(iLoc + "<fixedsection>".length(), fromIndex), _vCopyBookFixed, false);
			_iLengthOfFixedSection = iLength;
		}
		else
		{
			// A missing fixed section is only logged. The repeat section is still parsed, and a
			// missing repeat section is not logged at all.
			Logger.logError("Input XML data is not well formed - no <FixedSection> or </FixedSection> found, maybe incorrect case...");
		}

		// parse repeat section
		iLoc = lowerCase.indexOf("<repeatsection>");
		fromIndex = lowerCase.indexOf("</repeatsection>");
		if (iLoc != -1 && fromIndex != -1)
		{
			if (_vCopyBookRepeat == null)
			{
				_vCopyBookRepeat = new Vector();
			}

			iLength = parseFields(xmlData.substring(iLoc + "<repeatsection>".length(), fromIndex), _vCopyBookRepeat, true);
			_iLengthOfOneRepeat = iLength;
		}

		// Must run after both sections are parsed, because slicing the data depends on the field
		// lengths.
		setAll(dataString);
	}

	private int parseFields(String xmlData, Vector theVector, boolean isRepeatSection)
	{
		if (xmlData == null || xmlData.length() < 1)
		{
			Logger.logError("The input xml string is empty.");
			// The -1 ends up as the section length, which makes hasFixedSection or
			// hasRepeatSection report false.
			return -1;
		}

		int iLength = 0;
		String lowerCaseData = xmlData.toLowerCase();
		int fromIndex = 0;
		int iNumberOfFields = 0;

		if (theVector != null)
		{
			if (!theVector.isEmpty())
			{
				theVector.clear();
			}
		}
		else
		{
			theVector = new Vector();

		}

		int iStrLength = lowerCaseData.length();
		while (fromIndex < iStrLength)
		{
			int loc = -1;
			int loc2 = -1;
			loc = lowerCaseData.indexOf("<field>", fromIndex);
			loc2 = lowerCaseData.indexOf("</field>", fromIndex);

			if (loc == -1)
			{
				fromIndex = iStrLength + 1;
			}
			else if (loc2 == -1)
			{
				fromIndex = iStrLength + 1;
				Logger.logError("Input XML data is not well formed!");
			}
			else if (loc2 < loc + "<field>".length())
			{
				// Resumes one character before the end of </field>, so the next search finds the
				// following <field>.
				fromIndex = loc2 + "</field>".length() - 1;
				Logger.logError("This is an empty field");
			}
			else
			{
				// Starts one character early, at the closing '>' of <field>. parseSingleField
				// finds tags with indexOf, so the extra character does no harm.
				ViewDataField aField = parseSingleField(xmlData.substring(loc + "<field>".length() - 1, loc2));
				if (aField != null)
				{
					// The starting position is the sum of the lengths of earlier fields. Lengths 5
					// and 3 put the second field at 5.
					aField.setStartingPosition(iLength);
					if (isRepeatSection)
					{
						// store the field's index within one repeat
						aField.setValue(Integer.toString(iNumberOfFields));
					}

					theVector.add(aField);
					iLength += aField.getLength();
					iNumberOfFields++;
				}
				fromIndex = loc2 + "</field>".length() - 1;
			}
		}

		return iLength;
	}

	private static ViewDataField parseSingleField(String xmlData)
	{
		ViewDataField vdf = null;
		if (xmlData == null)
			return vdf;

		vdf = new ViewDataField(null, null, 0, 0);

		String lowerCaseData = xmlData.toLowerCase();
		String fieldName = null;
		String fieldType = null;
		String fieldValue = null;
		int fieldLength = 0;
		int fieldLengthAfterDecimal = 0;

		// codes and codes2 are parallel arrays, and each index must match its case in the switch
		// below. Reordering one array without the others mixes up the fields.
		String[] codes =
		{ "<name>", "<type>", "<length>", "<lengthafterdecimal>", "<value>" };
		String[] codes2 =
		{ "</name>", "</type>", "</length>", "</lengthafterdecimal>", "</value>" };
		String tmpString = null;

		for (int i = 0; i < codes.length; i++)
		{
			int loc = -1;
			int loc2 = -1;
			// Uses the first occurrence of each tag within this field's text. An empty element
			// leaves tmpString null, so the default (null or 0) is kept.
			loc = lowerCaseData.indexOf(codes[i]);
			loc2 = lowerCaseData.indexOf(codes2[i]);
			tmpString = null;
			if (loc != -1 && loc2 != -1)
			{
				if ((loc + codes[i].length()) < loc2)
				{
					tmpString = xmlData.substring(loc + codes[i].length(), loc2);
				}
			}

			switch (i)
			{
				case 0:
					if (tmpString != null)
					{
						fieldName = tmpString.trim();
					}
					break;

				case 1:
					if (tmpString != null)
					{
						fieldType = tmpString.trim();
					}
					break;

				case 2:
					if (tmpString != null)
					{
						// Surrounding whitespace is trimmed before Integer parsing.
						fieldLength = Integer.parseInt(tmpString.trim());
					}
					break;

				case 3:
					if (tmpString != null)
					{
						fieldLengthAfterDecimal = Integer.parseInt(tmpString.trim());
					}
					break;

				case 4:
					if (tmpString != null)
					{
						fieldValue = tmpString.trim();
					}
					break;
			}
		}

		vdf.set(fieldName, fieldType, fieldLength, fieldLengthAfterDecimal, fieldValue);

		return vdf;
	}

	public void setAll(String dataString)
	{
		if (hasFixedSection() && dataString != null && dataString.length() > 0)
		{
			int offset = 0;
			// A dataString shorter than the fixed section is read as if padded with blanks.
			dataString = JUtil.padString(dataString, _iLengthOfFixedSection, ' ', JUtil.PAD_RIGHT);
			for (int i = 0; i < _vCopyBookFixed.size(); i++)
			{
				ViewDataField pTmp = (ViewDataField) _vCopyBookFixed.get(i);
				// Fixed values are sliced in definition order by declared length.
				pTmp.setValue(dataString.substring(offset, offset + pTmp.getLength()));
				offset += pTmp.getLength();
			}

			if (hasRepeatSection())
			{
				if (_vRepeatValues == null)
				{
					_vRepeatValues = new Vector();
				}

				// Cleared so that loading new data replaces the old repeat values instead of
				// appending to them.
				_vRepeatValues.clear();

				// The repeat count comes from the data left after the fixed section. 130
				// characters, fixed length 50 and repeat length 20 give 4 repeats; a trailing
				// partial repeat is ignored.
				int numberOfRepeats = (dataString.length() - _iLengthOfFixedSection) / _iLengthOfOneRepeat;
				int i;

				int numberOfRepeatFields = _vCopyBookRepeat.size();
				int offsetRepeatSection = _iLengthOfFixedSection;
				for (int repeat = 0; repeat < numberOfRepeats; repeat++)
				{
					for (i = 0; i < numberOfRepeatFields; i++)
					{
						ViewDataField pTmp = (ViewDataField) _vCopyBookRepeat.get(i);
						// Once the data is used up, the remaining slots get null, which keeps the
						// slot count a multiple of the fields per repeat.
						if (offsetRepeatSection < dataString.length())
						{
							_vRepeatValues.add(dataString.substring(offsetRepeatSection, offsetRepeatSection + pTmp.getLength()));
							offsetRepeatSection += pTmp.getLength();
						}
						else
						{
							_vRepeatValues.add(null);
						}
					}
				}
			}
		}
	}

	public String toXmlString()
	{
		String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ViewDefinition>" + "\n";

		if (_copybookName != null)
		{
			xmlString += "<name>" + _copybookName + "</name>" + "\n";
		}
		else
		{
			xmlString += "<name>copybook name not found</name>" + "\n";
		}

		if (_vCopyBookFixed == null || _vCopyBookFixed.isEmpty())
		{
			xmlString += "<FixedSection/>" + "\n";
			Logger.logError("There is no fixed data!");
		}
		else
		{
			xmlString += "   " + "<FixedSection>" + "\n";
			for (int i = 0; i < _vCopyBookFixed.size(); i++)
			{
				ViewDataField pTmp = (ViewDataField) _vCopyBookFixed.get(i);
				xmlString += "<Field>" + "\n";
				xmlString += "<name>" + pTmp.getName() + "</name>" + "\n";
				xmlString += "<type>" + pTmp.getType() + "</type>" + "\n";
				xmlString += "<length>" + pTmp.getLength() + "</length>" + "\n";
				if (pTmp.getLengthAfterDecimal() > 0)
				{
					xmlString += "<lengthAfterDecimal>" + pTmp.getLengthAfterDecimal() + "</lengthAfterDecimal>" + "\n";
				}
				else
				{
					xmlString += "<lengthAfterDecimal/>" + "\n";
				}

				if (pTmp.getValue() != null)
				{
					xmlString += "<value>" + JUtil.escapedXMLValues(pTmp.getValue().trim(), false) + "</value>" + "\n";
				}
				else
				{
					xmlString += "<value/>" + "\n";
				}

				xmlString += "</Field>" + "\n";
			}
			xmlString += "</FixedSection>" + "\n";
		}

		if (!hasRepeatSection())
		{
			xmlString += "<RepeatSection/>" + "\n";
		}
		else
		{
			xmlString += "   " + "<RepeatSection>" + "\n";

			for (int i = 0; i < getNumberOfRepeats(); i++)
			{
				xmlString += "<Repeat instance=\"" + Integer.toString(i + 1) + "\">" + "\n";
				int numberOfRepeatFields = _vCopyBookRepeat.size();
				int j;
				for (j = 0; j < numberOfRepeatFields; j++)
				{
					ViewDataField pTmp = (ViewDataField) _vCopyBookRepeat.get(j);
					xmlString += "<Field>" + "\n";
					xmlString += "<name>" + pTmp.getName() + "</name>" + "\n";
					xmlString += "<type>" + pTmp.getType() + "</type>" + "\n";
					xmlString += "<length>" + pTmp.getLength() + "</length>" + "\n";
					if (pTmp.getLengthAfterDecimal() > 0)
					{
						xmlString += "<lengthAfterDecimal>" + pTmp.getLengthAfterDecimal() + "</lengthAfterDecimal>" + "\n";
					}
					else
					{
						xmlString += "<lengthAfterDecimal/>" + "\n";
					}

					// Repeat values are written as stored, padded, while fixed values above are
					// trimmed.
					xmlString += "<value>" + JUtil.escapedXMLValues(String.valueOf(_vRepeatValues.elementAt(i * numberOfRepeatFields + j)), false) + "</value>" + "\n";
					xmlString += "</Field>" + "\n";
				}
				xmlString += "</Repeat>" + "\n";
			}
			xmlString += "</RepeatSection>" + "\n" + "   ";
		}

		xmlString += "</ViewDefinition>" + "\n";
		return xmlString;
	}

	public String toMinimalXmlString()
	{
		String xmlString = "<ViewDefinition>" + "\n";

		if (_copybookName != null)
		{
			xmlString += "<name>" + _copybookName + "</name>" + "\n";
		}
		else
		{
			xmlString += "<name>copybook name not found</name>" + "\n";
		}

		if (_vCopyBookFixed == null || _vCopyBookFixed.isEmpty())
		{
			xmlString += "<FixedSection/>" + "\n";
			Logger.logError("There is no fixed data!");
		}
		else
		{
			xmlString += "   " + "<FixedSection>" + "\n";

			for (int i = 0; i < _vCopyBookFixed.size(); i++)
			{
				ViewDataField pTmp = (ViewDataField) _vCopyBookFixed.get(i);
				// Each field name becomes the element name, so names must be valid XML element
				// names. A field with no value gives an empty element.
				String value = pTmp.getValue() != null ? JUtil.escapedXMLValues(pTmp.getValue().trim(), false) : "";
				xmlString += "<" + pTmp.getName() + ">" + value + "</" + pTmp.getName() + ">" + "\n";
			}
			xmlString += "</FixedSection>" + "\n";
		}

		if (!hasRepeatSection())
		{
			xmlString += "<RepeatSection/>" + "\n";
		}
		else
		{
			xmlString += "   " + "<RepeatSection>" + "\n";

			for (int i = 0; i < getNumberOfRepeats(); i++)
			{
				xmlString += "<Repeat instance=\"" + Integer.toString(i + 1) + "\">" + "\n";
				int numberOfRepeatFields = _vCopyBookRepeat.size();
				int j;
				for (j = 0; j < numberOfRepeatFields; j++)
				{
					ViewDataField pTmp = (ViewDataField) _vCopyBookRepeat.get(j);

					xmlString += "<" + pTmp.getName() + ">";
					xmlString += JUtil.escapedXMLValues(String.valueOf(_vRepeatValues.elementAt(i * numberOfRepeatFields + j)), false);
					xmlString += "</" + pTmp.getName() + ">" + "\n";
				}
				xmlString += "</Repeat>" + "\n";
			}
			xmlString += "</RepeatSection>" + "\n";
		}

		xmlString += "</ViewDefinition>" + "\n";
		return xmlString;
	}

	@Override
	public String toString()
	{
		int iMaxLength = 0;
		int numOfRepeats = getNumberOfRepeats();
		iMaxLength += getLengthOfFixedSection();
		iMaxLength += numOfRepeats * getLengthOfOneRepeat();

		// The capacity is the fixed length plus one repeat length per repeat, the size of the
		// finished record. An empty fixed section counts -1, so it is kept from going below zero.
		StringBuffer buffer = new StringBuffer(Math.max(iMaxLength, 0));

		if (!hasFixedSection())
		{
			Logger.logError("There is no fixed section!");
		}
		else
		{
			for (int i = 0; i < _vCopyBookFixed.size(); i++)
			{
				ViewDataField pTmp = (ViewDataField) _vCopyBookFixed.get(i);

				int justify = JUtil.PAD_RIGHT;
				char padding = ' ';

				if (pTmp.getType().equalsIgnoreCase("numeric"))
				{
					padding = '0';
					justify = JUtil.PAD_LEFT;
				}
				buffer.append(JUtil.padString(pTmp.getValue(), pTmp.getLength(), padding, justify));
			}
		}

		if (!hasRepeatSection())
		{
			Logger.logError("There is no repeat section!");
		}
		else
		{
			for (int i = 0; i < numOfRepeats; i++)
			{
				int numberOfRepeatFields = _vCopyBookRepeat.size();
				int j;
				for (j = 0; j < numberOfRepeatFields; j++)
				{
					ViewDataField pTmp = (ViewDataField) _vCopyBookRepeat.get(j);

					int justify = JUtil.PAD_RIGHT;
					char padding = ' ';

					if (pTmp.getType().equalsIgnoreCase("numeric"))
					{
						padding = '0';
						justify = JUtil.PAD_LEFT;
					}
					buffer.append(JUtil.padString((String) _vRepeatValues.elementAt(i * numberOfRepeatFields + j), pTmp.getLength(), padding, justify));
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Appends one repeat of null slots. With no repeat section the field count is 0 and nothing is
	 * added.
	 */
	private void addOneRepeat()
	{
		int numberOfRepeatFields = getNumberOfRepeatFields();

		for (int i = 0; i < numberOfRepeatFields; i++)
		{
			if (_vRepeatValues == null)
			{
				_vRepeatValues = new Vector();
			}
			_vRepeatValues.add(null);
		}
	}

	/**
	 * Determine if the specified field is a numeric field
	 * 
	 * @param fieldName
	 *            - Name of the specified field
	 * 
	 * @return true : the field is a numeric field false : otherwise
	 */
	public boolean isNumber(String fieldName)
	{
		return isNumber(fieldName, 0);
	}

	/**
	 * Determine if the specified field is a numeric field in fixed/repeat section
	 * 
	 * @param fieldName
	 *            - Name of the specified field
	 * @param repeatInstance
	 *            - could be less than or greater than 0
	 * 
	 * @return true : the field is a numeric field false : otherwise
	 */
	public boolean isNumber(String fieldName, int repeatInstance)
	{
		boolean bResult = false;

		if (repeatInstance < 1)
		{
			ViewDataField pVdf = getFieldInfo(fieldName, 0);
			if (pVdf != null && pVdf.getType() != null)
			{
				bResult = pVdf.getType().equalsIgnoreCase("numeric");
			}
		}
		else
		{
			// Instance 1 stands for any repeat instance, since every repeat has the same field
			// definitions.
			ViewDataField pVdf = getFieldInfo(fieldName, 1);
			if (pVdf != null && pVdf.getType() != null)
			{
				bResult = pVdf.getType().equalsIgnoreCase("numeric");
			}
		}
		return bResult;
	}

	/**
	 * Format a numeric ViewDataField
	 * 
	 * @param pVdf
	 *            - the numeric field to format
	 * 
	 * @return the formatted number in string format, or null if the field is not a numeric field with a positive length
	 */
	public static String formatNumber(ViewDataField pVdf)
	{
		String sTemp = null;

		if ((pVdf != null) && (pVdf.isNumeric() == true) && (pVdf.getLength() > 0))
		{
			// Formats a new field built from the name, type and lengths only, so the given field's
			// value is not used.
			sTemp = new ViewDataField(pVdf.getName(), pVdf.getType(), pVdf.getLength(), pVdf.getLengthAfterDecimal()).formatNumber();
		}

		return sTemp;
	}

	/**
	 * Joins the <value> of every <Field> into one string, each padded to its declared length. It
	 * uses the same scan as parseFields.
	 */
	public static String getValueString(String xmlData)
	{
		int loc, loc2;
		int fromIndex = 0;
		String lowerCaseData;
		String tmpString;
		String returnedString = null;

		if (xmlData == null || xmlData.length() < 1)
		{
			System.out.println("The input xml string is empty.");
			return returnedString;
		}

		returnedString = "";
		lowerCaseData = xmlData.toLowerCase();

		int iStrLength = lowerCaseData.length();
		while (fromIndex < iStrLength)
		{
			loc = -1;
			loc2 = -1;
			loc = lowerCaseData.indexOf("<field>", fromIndex);
			loc2 = lowerCaseData.indexOf("</field>", fromIndex);

			if (loc == -1)
			{
				fromIndex = iStrLength + 1;
			}
			else if (loc2 == -1)
			{
				fromIndex = iStrLength + 1;
				System.out.println("Input XML data is not well formed!");
			}
			else if (loc2 < loc + "<field>".length())
			{
				fromIndex = loc2 + "</field>".length() - 1;
				System.out.println("This is an empty field");
			}
			else
			{
				ViewDataField aField = parseSingleField(xmlData.substring(loc + "<field>".length() - 1, loc2));
				if (aField != null)
				{
					if (aField.isNumeric())
					{
						// Numeric values are padded with spaces here. toString pads them with '0'.
						returnedString += JUtil.padString(aField.getValue(), aField.getLength(), ' ', JUtil.PAD_LEFT);
					}
					else
					{
						returnedString += JUtil.padString(aField.getValue(), aField.getLength(), ' ', JUtil.PAD_RIGHT);
					}
				}
				fromIndex = loc2 + "</field>".length() - 1;
			}
		}
		return returnedString;
	}

	/**
	 * Find a ViewDataField object (if exists) in fixed section or repeat section
	 * 
	 * @param theField
	 *            name of ViewDataField
	 * 
	 * @return true if found the field otherwise false
	 */
	public boolean findField(String theField)
	{
		// Searches the fixed section first, then the repeat layout. Unlike getFieldInfo it does
		// not require a positive section length.
		boolean bFoundField = false;

		if (_vCopyBookFixed != null)
		{
			for (int i = 0; i < _vCopyBookFixed.size(); i++)
			{
				ViewDataField pTmp = (ViewDataField) _vCopyBookFixed.get(i);

				if (theField.equalsIgnoreCase(pTmp.getName()))
				{
					bFoundField = true;
					i = _vCopyBookFixed.size() + 1;
				}
			}
		}

		if (!bFoundField)
		{
			if (_vCopyBookRepeat != null)
			{
				for (int i = 0; i < _vCopyBookRepeat.size(); i++)
				{
					ViewDataField pTmp = (ViewDataField) _vCopyBookRepeat.get(i);

					if (theField.equalsIgnoreCase(pTmp.getName()))
					{
						bFoundField = true;
						i = _vCopyBookRepeat.size() + 1;
					}
				}
			}
		}
		return bFoundField;
	}
}
