/*
 * Holds one field's name, type string, width, decimal count, starting position and value, and
 * converts values between readable numbers and a fixed-width digit form. setValue passes input
 * through formatField, which for numeric values with a point fits the integer and decimal parts to
 * their widths and drops the point, so the stored value fits the width. signednumberToAS400 and
 * as400ToSignednumber convert a signed number to and from a digit string whose last character
 * carries the sign, and formatNumber shapes the stored value with a visible point. All of these
 * read the same length and decimal-count fields, so those must be set before values are formatted
 * or converted.
 */
package com.norvadex.jobdesigner.util.viewmanager.viewdata;

import com.norvadex.jobdesigner.util.JUtil;

import java.math.BigDecimal;

public class ViewDataField 
{
	//member variables
	private String _strName = null;
	private String _strType = null;
	private int _iLength = 0;
	private int _iLengthAfterDecimal = 0;
	private int _iStartingPosition = 0;

	//the field value
	private String _value = null;

	/**
	 * Each code is a distinct power of two; isChar and isNumeric test the type string, not these
	 * codes.
	 */
	public static final int _vdtChar = 1;
	public static final int _vdtNumeric = 2;
	public static final int _vdtDecimal = 4;
	public static final int _vdtDate = 8;

	public ViewDataField(){}

	public ViewDataField(String fieldName, String dataType, int length, int lengthAfterDecimal)
	{
		if(fieldName != null)
		{
			_strName = fieldName;
		}
		if(dataType != null)
		{
			_strType = dataType;
		}
		_iLength = length;
		_iLengthAfterDecimal = lengthAfterDecimal;
	}

	/**
	 * Unlike setValue, this stores the value exactly as given, with no padding or truncation.
	 */
	public ViewDataField(String fieldName, String dataType, int length, int lengthAfterDecimal, String value)
	{
		if(fieldName != null)
		{
			_strName = fieldName;
		}
		if(dataType != null)
		{
			_strType = dataType;
		}
		_iLength = length;
		_iLengthAfterDecimal = lengthAfterDecimal;
		if(value != null)
		{
			_value = value;
		}
	}

	public String getName()
	{
		return _strName;
	}

	public String getType()
	{
		return _strType;
	}
	public int getLength()
	{
		return _iLength;
	}

	public int getLengthAfterDecimal()
	{
		return _iLengthAfterDecimal;
	}

	public boolean isChar()
	{
		boolean flag = false;
		if(_strType != null)
		{
			// The comparison ignores case, so "CHAR" and "Char" both match; a null type gives
			// false.
			flag = _strType.equalsIgnoreCase("char");
		}
		return flag;
	}

	public boolean isNumeric()
	{
		boolean flag = false;
		if(_strType != null)
		{
			flag = _strType.equalsIgnoreCase("numeric");
		}
		return flag;
	}

	public String getValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		// A null argument leaves the previous value in place.
		if(value != null)
		{
			_value = formatField(value, _iLength, _iLengthAfterDecimal, isNumeric());
		}
	}

	//format the field according to the data type
	public static String formatField(String value, int length, int lengthAfterDecimal, boolean isNumeric)
	{
		String newValue = null;
		// Non-numeric values, and numeric ones without a dot, are only cut to length and never
		// padded; for example "123" with length 5 stays "123".
		if(value != null)
		{
			newValue = value;
			int newValueLength = newValue.length();
			if(isNumeric)
			{
				int dotPosition = newValue.indexOf(".");
				if(dotPosition != -1)
				{
					int preDotLength = length - lengthAfterDecimal;
					String firstPart = newValue.substring(0, dotPosition);
					String secondPart = newValue.substring(dotPosition + 1, newValueLength);
					firstPart = JUtil.padString(firstPart, preDotLength, '0', JUtil.PAD_LEFT);
					if(secondPart.length() > lengthAfterDecimal)
					{
						//truncate the substring
						secondPart = secondPart.substring(0, lengthAfterDecimal);
					}
					else
					{
						secondPart = JUtil.padString(secondPart, lengthAfterDecimal, '0', JUtil.PAD_RIGHT);
					}
					// Example: "7.5" with length 5 and 2 decimals gives "007" and "50", joined as
					// "00750" with the point implied.
					newValue = firstPart + secondPart;
					newValueLength = newValue.length();
				}

			}
			if(newValueLength > length)
			{
				newValue = newValue.substring(0, length);
			}
		}
		return newValue;
	}

	public int getStartingPosition()
	{
		return _iStartingPosition;
	}


	public void setStartingPosition(int startingPos)
	{
		_iStartingPosition = startingPos;
	}

	public void set(String fieldName, String dataType, int length, int lengthAfterDecimal, String value)
	{
		if(fieldName != null)
		{
			_strName = fieldName;
		}
		if(dataType != null)
		{
			_strType = dataType;
		}
		// Length and decimal count are stored before setValue runs, because the formatting there
		// reads them.
		_iLength = length;
		_iLengthAfterDecimal = lengthAfterDecimal;
		setValue(value);
	}

	public static boolean isdigit(char c)
	{
		boolean flag = false;
		if((c >= '0') && (c <= '9'))
		{
			flag = true;
		}

		return flag;
	}

	public String signednumberToAS400(String jNum)
	{
		String as400Num = null;
		// Returns null when JUtil.isDouble rejects the input.
		if(JUtil.isDouble(jNum))
		{
			double dAbsNum = Double.parseDouble(jNum);
			boolean isNeg = false;
			if(dAbsNum < 0)
			{
				isNeg = true;
				dAbsNum = dAbsNum * -1;
			}
			int preDotLength = _iLength - _iLengthAfterDecimal;
			String tempNum = plainDecimal(dAbsNum);
			int dotPosition = tempNum.indexOf('.');
			if(dotPosition == -1)
			{
				tempNum = JUtil.padString(tempNum, _iLength, '0', JUtil.PAD_RIGHT);
			}
			else
			{
				String preDot = tempNum.substring(0, dotPosition);
				String afterDot = tempNum.substring(dotPosition + 1, tempNum.length());

				// The integer part is padded on the left with '0' and cut to _iLength -
				// _iLengthAfterDecimal digits. The decimal part is padded on the right and cut in
				// its own width, and the dot is dropped, so the point is implied.
				preDot = JUtil.padString(preDot, preDotLength, '0', JUtil.PAD_LEFT);
				if(preDot.length() > preDotLength)
				{
					// Cutting keeps the leftmost digits of the integer part.
					preDot = preDot.substring(0, preDotLength);
				}

				afterDot = JUtil.padString(afterDot, _iLengthAfterDecimal, '0', JUtil.PAD_RIGHT);
				if(afterDot.length() > _iLengthAfterDecimal)
				{
					afterDot = afterDot.substring(0, _iLengthAfterDecimal);
				}
				tempNum = preDot + afterDot;
			}
			char[] charNum = tempNum.toCharArray();
			if(isNeg)
			{
				// The sign rides on the last digit: '0' becomes '}' and '1' to '9' shift by 25 to
				// 'J' to 'R'; for example "-12.3" with length 5 and 2 decimals becomes "01230" and
				// then "0123}".
				if('0' == charNum[_iLength - 1])
				{
					charNum[_iLength - 1] = '}';
				}
				else
				{
					charNum[_iLength - 1] += 25;
				}
			}
			as400Num = new String(charNum);
		}
		return as400Num;
	}

	public String as400ToSignednumber(String as400Num)
	{
		String jNum = null;
		if(as400Num != null)
		{
			char[] charNum = as400Num.toCharArray();
			int preDotLength = _iLength - _iLengthAfterDecimal;
			// Slot 0 holds the minus sign and one extra slot holds the point; the input must have
			// at least _iLength characters.
			char[] jCharNum = new char[_iLength + 2];
			int jIndex = 1;
			// Example: "0123}" with length 5 and 2 decimals yields "-012.30"; without a sign slot
			// 0 stays empty, and with 0 decimals the point slot stays empty, and both are stripped
			// at the end.
			for(int i = 0; i < _iLength; i++, jIndex++)
			{
				if(i == preDotLength)
				{
					jCharNum[jIndex] = '.';
					jIndex++;
				}
				char digit = charNum[i];
				// Any character other than a digit or dot is read as a signed digit: '}' maps back
				// to '0' and others shift down by 25, so 'J' becomes '1', and the whole number is
				// marked negative.
				if(!isdigit(digit) && digit != '.')
				{
					if('}' == digit)
					{
						digit = '0';
					}
					else
					{
						digit -= 25;
					}
					jCharNum[0] = '-';
				}
				jCharNum[jIndex] = digit;
			}
			// an unused sign or dot slot holds no character
			jNum = new String(jCharNum).replace("\0", "");
		}
		return jNum;

	}

	/**
	 * The value as plain digits with a decimal point, never in the exponent form that
	 * Double.toString gives below 0.001 and from 10 million on.
	 */
	static String plainDecimal(double value)
	{
		BigDecimal plain = BigDecimal.valueOf(value);
		// BigDecimal.valueOf(1.0E7) has scale -6, so the scale is raised to 1, giving
		// "10000000.0"; raising the scale never rounds, so no rounding mode is needed.
		return plain.setScale(Math.max(plain.scale(), 1)).toPlainString();
	}

	//pad or trim the decimal digits of a numeric value to the field's format
	public String formatNumber()
	{
		String result = null;
		int length = 0;
		int dotPos = 0;

		if(isNumeric() && _value != null)
		{
			result = _value;
			length = _value.length();
			dotPos = _value.indexOf('.');
			// With no decimals allowed, the value is returned unchanged.
			if(_iLengthAfterDecimal > 0)
			{
				//the number has no decimal point, add it with zero decimals if it fits
				if(dotPos == -1)
				{
					// The test is strict: with length 8 and 2 decimals, "123" becomes "123.00" (3
					// + 2 + 1 = 6 < 8), while "12345" stays as is.
					if(length + _iLengthAfterDecimal + 1 < _iLength)
					{
						result = result + ".";
						int num = 0;
						while(num < _iLengthAfterDecimal)
						{
							result = result + '0';
							num++;
						}
					}
				}
				else
				{
		            //pad the missing decimal digits
					int decimalPlaces = length - dotPos - 1;
					int i = 0;

					// Example: "12.3" with 2 decimals gets one zero, giving "12.30"; when there
					// are already more decimals, the count is negative and the loop is skipped.
					while(i < _iLengthAfterDecimal - decimalPlaces)
					{
						result = result + '0';
		                i++;
					}

		            //if has more decimal digits than allowed
					if (decimalPlaces > _iLengthAfterDecimal)
		            {
						String preDecimal = result.substring(0, dotPos);
						// Keeps the dot plus exactly _iLengthAfterDecimal digits, so "12.345" with
						// 2 decimals becomes "12.34" with no rounding.
						String postDecimal = result.substring(dotPos, dotPos + _iLengthAfterDecimal + 1);
						result = preDecimal + postDecimal;
		            }

		            //truncate to the field length
		            if(result.length() > _iLength)
		            {
		            	result = result.substring(0, _iLength);
		            }

					//check if the last character is just a dot
					int resultLength = result.length();
					// Truncating to the field length can leave a trailing point, as with "1234.5"
					// at length 5 and 1 decimal, which becomes "1234." and then "1234".
					if(result.charAt(resultLength-1) == '.')
					{
						result = result.substring(0, resultLength -1);
					}
				}
			}
		}
		return result;
	}
}
