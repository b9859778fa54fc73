/*
 * Looks up where an imaging document is stored and converts its pages into image files in a target
 * folder, then records each page under the request XML. restore must run first: it parses the
 * component definition once and keeps the raw config strings in the m_ fields. Each execute
 * expands those strings against the request and calls ICBL0001 with the request and response view
 * layouts to get the source folder and file name. It then converts the pages, either through
 * Tiff2PNG with optional cropping, or through ConvertViaSnowBound when an OutputFormat setting is
 * configured. The returned page details become an ImageDetails element, and the outcome is
 * reported through the ReturnCode.
 */
package com.norvadex.jobdesigner;

import com.dstsystems.de.ReturnCode;
import com.dstsystems.de.contact.tasks.ComponentBase;
import com.dstsystems.de.contact.util.XMLHelpers;
import com.dstsystems.deloader.DELoader2;
import com.norvadex.jobdesigner.util.ConvertViaSnowBound;
import com.norvadex.jobdesigner.util.ICBL0001;
import com.norvadex.jobdesigner.util.Tiff2PNG;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * This custom mapper takes a document AWD ID and fetches the image into a shared directory.
 * This custom mapper assumes that the image is a .TIF which it converts it to a .PNG
 * Expected config XML.
 * <config>
 *	<objectId>{$SharedData.?}</objectId>
 *  <imageResize>width 'x' height</imageResize> (optional) 
 *	<targetFolder> - folder the converted pages are written to
 *  Suffix - of filename to append - optional
 *  targetNode - node to place the image details under (defaults to "response").
 * <serverName>203.0.113.10</serverName> 
 * <portNumber>44444</portNumber> 
 * </config>
 * 
 * Response XML added under the target node:
 * 
 * <ImageDetails>
 *  <Image>
 *		<fileName>T133814.PNG</fileName>
 *		<width>700</width>
 *		<height>1000</height>
 *		<originalWidth>1600</originalWidth>
 *		<originalHeight>2000</originalHeight>
 *  </Image>
 * </ImageDetails>
 * <p>
 * RETURN CODES:<br>
 * Success returns 0.<br>
 * Failure returns a one of the following codes<br>
 * 0 = SUCCESS.<br>
 * 1 = no object id, or failed contact AWD or poor response. 
 * 2 = failed to process image 
 * 5 = invalid response XML.
 * </p>
 */

public class IFDSGetSMCImage extends ComponentBase 
{
	/**
	 * Source name passed with every logger call in this class.
	 */
	static final String CLASS_NAME = "com.norvadex.jobdesigners.IFDSGetSMCImage";

	private String m_serverName;
	private String m_portNumber;
	private String m_imageResize;
	private String m_objectId;
	private String m_targetFolder;
	private String m_suffix;
	private String m_targetNode;
	

	/**
	 * Field layout (name, type, fixed length) of the request record handed to ICBL0001; its
	 * 12-character DOCUMENT field has the same width as DOCUMENT in the response layout below.
	 */
	private static final String _ICBL0001_REQ_CPYBK="<ViewDefinition><name>FAST1043-request</name><FixedSection>"
		+"<Field><name>HdrType</name><type>char</type><length>4</length><lengthAfterDecimal/></Field>"
		+"<Field><name>HdrView</name><type>char</type><length>8</length><lengthAfterDecimal/></Field>"
		+"<Field><name>HdrOperator</name><type>char</type><length>8</length><lengthAfterDecimal/></Field>"
		+"<Field><name>HdrDataLen</name><type>numeric</type><length>3</length><lengthAfterDecimal/></Field>"
		+"<Field><name>DOCUMENT</name><type>char</type><length>12</length><lengthAfterDecimal/></Field>"
		+"</FixedSection><RepeatSection/></ViewDefinition>";

	/*
	 * Copybook layout of the FAST1043 response view.
	 */

	private static final String _ICBL0001_RESP_CPYBK="<ViewDefinition><name>FAST1043-response</name>"
		+"<FixedSection><Field><name>Non_Repeat_Area_Length_Cnt</name><type>numeric</type><length>5</length><lengthAfterDecimal/></Field>"
		+"<Field><name>Repeatable_Area_Length_Cnt</name><type>numeric</type><length>5</length><lengthAfterDecimal/></Field>"
		+"<Field><name>Number_Of_Repeats_Cnt</name><type>numeric</type><length>3</length><lengthAfterDecimal/></Field>"
		+"<Field><name>Operator_Id</name><type>char</type><length>8</length><lengthAfterDecimal/></Field>"
		+"<Field><name>Response_Return_Code</name><type>numeric</type><length>3</length><lengthAfterDecimal/></Field>"
		+"<Field><name>Requestor_Data_Length_Cnt_Out</name><type>numeric</type><length>3</length><lengthAfterDecimal/></Field>"
		+"<Field><name>RETURNCD</name><type>char</type><length>7</length><lengthAfterDecimal/></Field>"
		+"<Field><name>RETURNMSG</name><type>char</type><length>78</length><lengthAfterDecimal/></Field>"
		+"<Field><name>REASON-CODE</name><type>char</type><length>6</length><lengthAfterDecimal/></Field>"
		+"<Field><name>DOCUMENT</name><type>char</type><length>12</length><lengthAfterDecimal/></Field>"
		+"<Field><name>SYSID</name><type>char</type><length>1</length><lengthAfterDecimal/></Field>"
		+"<Field><name>FLDNAME</name><type>char</type><length>8</length><lengthAfterDecimal/></Field>"
		+"<Field><name>SUBDIR</name><type>char</type><length>12</length><lengthAfterDecimal/></Field>"
		+"<Field><name>OSYSID</name><type>char</type><length>1</length><lengthAfterDecimal/></Field>"
		+"<Field><name>OFLDNAME</name><type>char</type><length>8</length><lengthAfterDecimal/></Field>"
		+"<Field><name>OSUBDIR</name><type>char</type><length>12</length><lengthAfterDecimal/></Field>"
		+"<Field><name>DOCTYPE</name><type>char</type><length>8</length><lengthAfterDecimal/></Field>"
		+"<Field><name>NUM-PAGES</name><type>numeric</type><length>3</length><lengthAfterDecimal/></Field>"
		+"<Field><name>DATE-PARM</name><type>numeric</type><length>6</length><lengthAfterDecimal/></Field>"
		+"<Field><name>TIME-PARM</name><type>numeric</type><length>6</length><lengthAfterDecimal/></Field>"
		+"<Field><name>USERID</name><type>char</type><length>8</length><lengthAfterDecimal/></Field>"
		+"<Field><name>ACTIVE-REQ</name><type>numeric</type><length>3</length><lengthAfterDecimal/></Field>"
		+"<Field><name>DOC-SIZE</name><type>numeric</type><length>7</length><lengthAfterDecimal/></Field>"
		+"<Field><name>DOCDSCR</name><type>char</type><length>40</length><lengthAfterDecimal/></Field>"
		+"<Field><name>VOLID-TAB-1</name><type>char</type><length>10</length><lengthAfterDecimal/></Field>"
		+"<Field><name>VOLID-TAB-2</name><type>char</type><length>10</length><lengthAfterDecimal/></Field>"
		+"<Field><name>VOLID-TAB-3</name><type>char</type><length>10</length><lengthAfterDecimal/></Field>"
		+"<Field><name>PATHPRENET</name><type>char</type><length>218</length><lengthAfterDecimal/></Field>"
		+"</FixedSection><RepeatSection/></ViewDefinition>";
  
    /**
     * IFDSGetSMCImage.
     */
    public IFDSGetSMCImage() 
	{
        this.m_strName = "AWDImage";
    }

	/**
	 * Get the data from the config section of definition into class "global" fields.
	 * 
	 * @param xml out property from the definition.
	 */
    public final void restore(String xml) 
	{
        // An empty string makes charAt(l - 1) throw StringIndexOutOfBoundsException, which the
        // DocumentException handler below does not catch.
        int l = xml.length();
        char c = xml.charAt(l - 1);
        try 
		{
            // Only a trailing NUL is stripped; the text before it is parsed unchanged.
            if (c == '\0') // hdDef.property(out) has a null byte at end of string
                this.m_domDoc = com.dstsystems.awddom.DocHelper.parseText(xml.substring(0, l - 1)); // don't parse null at end
            else
                this.m_domDoc = com.dstsystems.awddom.DocHelper.parseText(xml);
            // The config element is found at any depth; a parse failure skips all assignments,
            // leaving every field as it was.
            Element config = (Element) m_domDoc.selectSingleNode(".//config");	//NodePath
            this.m_serverName = XMLHelpers.getNodeValue(config, "serverName");	//NodePath
            this.m_portNumber = XMLHelpers.getNodeValue(config, "portNumber");	//NodePath
            this.m_imageResize = XMLHelpers.getNodeValue(config, "imageResize");	//NodePath
            this.m_objectId = XMLHelpers.getNodeValue(config, "objectId");	//NodePath
            this.m_targetFolder = XMLHelpers.getNodeValue(config, "targetFolder");	//NodePath
            this.m_suffix = XMLHelpers.getNodeValue(config, "suffix");	//NodePath
            // Values are kept unexpanded, so {$...} macros in them are resolved against each
            // request in execute.
            this.m_targetNode = XMLHelpers.getNodeValue(config, "targetNode");	//NodePath
        } 
		catch (org.dom4j.DocumentException de) 
		{
		}
    }

	/**
	 * Performs the work for this custom mapper. 
	 * 
	 * @param	request XML
	 * @return	return code
	 */
	
	public final ReturnCode execute(Element request)
	{
		// failed records whether any branch has already set an error code, so the success block at
		// the end does not overwrite it.
		ReturnCode rc = new ReturnCode("IFDSGetSMCImage");
		boolean failed=false;
		// copies, so that each run resolves the configured macros again
		String serverName=m_serverName;
		String portNumber=m_portNumber;
		String imageResize=m_imageResize;
		String objectId=m_objectId;
		String targetFolder=m_targetFolder;
		String suffix=m_suffix;
		String targetNode=m_targetNode;

		try 
		{ 
			// Expansion runs in this order; if one call throws, it and every later variable keep
			// their configured text, e.g. a failure on portNumber leaves imageResize through
			// targetNode unexpanded.
			serverName=XMLHelpers.parseExpression(request,serverName); /* always attempt expansion */
			portNumber=XMLHelpers.parseExpression(request,portNumber); /* always attempt expansion */
			imageResize=XMLHelpers.parseExpression(request,imageResize); /* always attempt expansion */
			objectId=XMLHelpers.parseExpression(request,objectId); /* always attempt expansion */
			targetFolder=XMLHelpers.parseExpression(request,targetFolder); /* always attempt expansion */
			suffix=XMLHelpers.parseExpression(request,suffix); /* always attempt expansion */
			targetNode=XMLHelpers.parseExpression(request,targetNode); /* always attempt expansion */
		} 
		catch (java.lang.Exception e) 
		{
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8,CLASS_NAME,"execute()","failed to resolve dollar macros.");
		}

		// Logs the resolved values, not the raw config values.
		if (DELoader2.getLogger().isOn(2)) 
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_serverName   : "+serverName);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_portNumber   : "+portNumber);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_imageResize  : "+imageResize);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_objectId     : "+objectId);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_targetFolder : "+targetFolder);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_suffix       : "+suffix);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","m_targetNode   : "+targetNode);
		}

		// imageList appears only in the success description and keeps " (none) " when no page list
		// is built; croppingInfo stays empty on the ConvertViaSnowBound path.
		String imageList=" (none) ";
		String croppingInfo="";

		// A missing object id stops all further work with code 1.
		if (objectId==null)
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"execute()","*** ERROR No OBJI paramter passed on URL - are you using a Source CSD and not a worktype CSD in AWD?");
			rc.setCode(1);
			rc.setDescription("*** ERROR No OBJI paramter passed on URL - are you using a Source CSD and not a worktype CSD in AWD?");
			failed=true;
		}
		else
		{
			// The port must parse as an int; a NumberFormatException from parseInt is not caught
			// in this method.
			ICBL0001 imageCall=new ICBL0001(serverName,Integer.parseInt(portNumber),objectId,_ICBL0001_REQ_CPYBK,_ICBL0001_RESP_CPYBK);

			// ok() false means the lookup failed, and code 1 is returned without touching the file
			// system.
			if (imageCall.ok()==false)
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"execute()","*** ERROR CALLING ICBL0001 to get image path from AWD");
				rc.setCode(1);
				rc.setDescription("*** ERROR CALLING ICBL0001 to get image path from AWD");
				failed=true;
			}
			else
			{
				// Source folder and file name both come from the ICBL0001 response, and the
				// converter output goes to the expanded targetFolder.
				String originalFileFolder=imageCall.getPathToImage();
				String tempFolder=targetFolder;
				String originalFileName=imageCall.getImageFilename();
				String resizeDimensions=imageResize;
				String newWidth="0";
				String newHeight="0";
				// For "700x1000", newWidth is "700" and newHeight is "1000"; a blank value keeps
				// both at "0", and a value without 'x' makes substring(0, -1) throw.
				if (resizeDimensions.trim().length()!=0)
				{
					newWidth=resizeDimensions.substring(0,resizeDimensions.indexOf('x'));
					newHeight=resizeDimensions.substring(resizeDimensions.indexOf('x')+1);
				}
				

				float targetWidth=Float.parseFloat(newWidth);
				float targetHeight=Float.parseFloat(newHeight);

				List ls = null;
				String overrideConversionToUse=null;

				try 
				{ 
					// Looked up with a null request; if the call throws, the override stays null
					// and the Tiff2PNG branch is used, otherwise the returned format string goes
					// to ConvertViaSnowBound.
					overrideConversionToUse=XMLHelpers.parseExpression(null,"{$INFOCFG:IFDSGetSMCImage.OutputFormat}"); 
				} 
				catch (Exception e) { }	

				if (overrideConversionToUse==null)
				{
					int cropLeft=0;
					int cropTop=0;
					int cropRight=0;
					int cropBottom=0;

					// All four settings must parse for cropping to be reported; if, say, right
					// fails, cropLeft and cropTop keep their parsed values but croppingInfo says
					// no cropping is configured.
					try 
					{ 
						String cropLeftS=XMLHelpers.parseExpression(null,"{$INFOCFG:IFDSGetSMCImage.ImageCropping.left}"); 
						String cropTopS=XMLHelpers.parseExpression(null,"{$INFOCFG:IFDSGetSMCImage.ImageCropping.top}"); 
						String cropRightS=XMLHelpers.parseExpression(null,"{$INFOCFG:IFDSGetSMCImage.ImageCropping.right}"); 
						String cropBottomS=XMLHelpers.parseExpression(null,"{$INFOCFG:IFDSGetSMCImage.ImageCropping.bottom}"); 
						cropLeft=Integer.parseInt(cropLeftS);
						cropTop=Integer.parseInt(cropTopS);
						cropRight=Integer.parseInt(cropRightS);
						cropBottom=Integer.parseInt(cropBottomS);
						croppingInfo="*** Cropping at - ("+cropLeft+","+cropTop+","+cropRight+","+cropBottom+").";
					} 
					catch (Exception e) { croppingInfo="*** (no cropping cfg'ed)." ; }	

					// Written to standard output, not to the DELoader2 logger.
					System.out.println(croppingInfo);

					Tiff2PNG tiffToPNG = new Tiff2PNG(originalFileName,originalFileFolder,tempFolder,targetWidth,targetHeight,suffix,cropLeft,cropTop,cropRight,cropBottom); /* Note - targetWidth or targetHeight can be zero */
					ls=tiffToPNG.getPageDetails();
				}
				else
				{
					// The float sizes are truncated to int here, so 700.9 becomes 700.
					ConvertViaSnowBound converter = new ConvertViaSnowBound(originalFileFolder,originalFileName,tempFolder,(int)targetWidth,(int)targetHeight,suffix,overrideConversionToUse); /* Note - targetWidth or targetHeight can be zero */
					ls=converter.getPageDetails();
				}

				if (ls!=null) /* null means a failure */
				{
					imageList="{";
					// The list is flat, five strings per page: file name, width, height, original
					// width, original height; a length that is not a multiple of five makes next()
					// throw NoSuchElementException.
					ListIterator lit = ls.listIterator();
					String pageFileName=null;

					StringBuffer sb = new StringBuffer(1024);

					while (lit.hasNext())
					{
						pageFileName=(String)lit.next(); // <fileName>

						sb.append("<Image>"); /* note that if referrers need a hostname - they will have to prepend them afterwards */
						sb.append("<fileName>").append(pageFileName).append("</fileName>");
						sb.append("<width>").append((String)lit.next()).append("</width>");
						sb.append("<height>").append((String)lit.next()).append("</height>");
						sb.append("<originalWidth>").append((String)lit.next()).append("</originalWidth>");
						sb.append("<originalHeight>").append((String)lit.next()).append("</originalHeight>");
						sb.append("</Image>");

						// For pages A.PNG and B.PNG, imageList ends up as "{ A.PNG B.PNG }".
						imageList+=" "+pageFileName;

						pageFileName=null;
					}

					imageList+=" }";

					// An empty page list adds nothing to the request and still ends in success.
					if (sb.length()>0)
					{
						Element ed=null;
						// An empty target node path falls back to "response".
						if (targetNode.length()==0) 
							targetNode="response";

						// The path is resolved relative to the request and created when absent, so
						// the ImageDetails element always has a parent to go under.
						if ((ed=(Element)request.selectSingleNode(targetNode))==null)	//NodePath
							ed=XMLHelpers.createTargetPath(request, targetNode, true, false);

						try 
						{
							// Page values are appended without escaping, so a character such as &
							// in a file name makes this parse fail and returns code 5.
							org.dom4j.Document tmp = com.dstsystems.awddom.DocHelper.parseText("<ImageDetails>"+sb.toString()+"</ImageDetails>");
							Element parsedContent=tmp.getRootElement();
	
							if (parsedContent!=null)
								ed.add(parsedContent.createCopy());
						} 
						catch (DocumentException de) 
						{
							rc.setCode(5);
							rc.setDescription("invalid response XML "+objectId);
							failed=true;
						}
					}
				}
				else
				{
					// A null list from either converter is reported as code 2.
					rc.setCode(2);
					rc.setDescription("failed to process/convert image "+objectId);
					failed=true;
				}
			}
		}

		// Success is set only if no earlier branch failed.
		if (!failed)
		{
			rc.setCode(0);
			rc.setDescription("sucessfully fetched image "+objectId+" and wrote to "+targetFolder+" - "+imageList+" "+croppingInfo);
		}

		return rc;
	}
}
