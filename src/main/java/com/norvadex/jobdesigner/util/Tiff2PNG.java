/*
 * Turns each page of a multi-page TIFF into its own PNG file, optionally cropping and then scaling
 * every page to a fixed width and height. The constructor runs the whole conversion at once.
 * Results build up in one flat list with five strings per page. If the TIFF cannot be opened or a
 * PNG cannot be written, the list is set to null, so callers should check getPageDetails for null
 * before reading it.
 */
package com.norvadex.jobdesigner.util;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

// Can be used to split multi-page tiff file into separate pages.
public class Tiff2PNG
{
    /**
     * Holds, in page order, the file name, output width, output height, source width and source
     * height of each page. It is null after clear or after a failed conversion.
     */
    private List _lPageDetails = null;

    /**
     * All the work happens here, so getPageDetails can be read as soon as the object exists.
     */
    public Tiff2PNG(String  tiffFileName,
			           String inputDIR,
                       String outputDIR,
                       float  inScaleToWidth,
                       float  inScaleToHeight,
                       String suffix,
                       int imageCropX,
                       int imageCropY,
                       int imageCropRight,
                       int imageCropBottom
                       ) {

		_lPageDetails = new LinkedList();
		
		createPNG(tiffFileName,
					inputDIR,
					outputDIR,
					inScaleToWidth,
					inScaleToHeight,
					suffix,
					imageCropX,
					imageCropY,
					imageCropRight,
					imageCropBottom);
					
    }

	public void clear() {
		_lPageDetails = null;
	}

	public List getPageDetails() {
		return _lPageDetails;
	}

    /**
     * Paths are joined by plain concatenation, so inputDIR and outputDIR need their trailing
     * separator. Entries are appended to whatever the list already holds.
     */
    public void createPNG(String  tiffFileName,
    			           String inputDIR,
                           String outputDIR,
                           float  inScaleToWidth,
                           float  inScaleToHeight,
                           String suffix,
                           int imageCropX,
                           int imageCropY,
                           int imageCropRight,
                           int imageCropBottom
                           ) {
 
 		FileSeekableStream ss=null;
 
 		System.out.println("Tiff2PNG: splitting TIFF into multiple PNGS, one per page...");
 
 		try {
 			ss = new FileSeekableStream(inputDIR + tiffFileName);
 		} catch (IOException e1) {
 			System.err.println("*** Error opening file: " + inputDIR + tiffFileName + " ***"); 
 			e1.printStackTrace();
 			clear(); // no page list tells the caller that the conversion failed
 			return;
 		}

 		ImageDecoder dec = ImageCodec.createImageDecoder("tiff", ss, null);
 		int count = 0;

 		// For example, "scan.tif" becomes "scan_tif", so page one is written as "scan_tif_page1"
 		// plus the suffix plus ".png".
 		tiffFileName = tiffFileName.replace('.','_');
 
		try {
			count = dec.getNumPages();
	
	 		for (int page = 0; page < count; page++) {
 
 				String fileName = tiffFileName + "_page" + (page + 1) + suffix + ".png";

				System.out.println("Tiff2PNG: creating file : " + outputDIR + fileName + " " + inScaleToWidth + "x" + inScaleToHeight);
				
				String sourceWidth = "0";
				String sourceHeight = "0";
				String outputWidth = "0";
				String outputHeight = "0";
				
 				// Decode the image on this page. 
		 		RenderedImage im= dec.decodeAsRenderedImage(page);
		 
 				// Both sizes must be positive for the crop and scale to run. Otherwise the page is
 				// written whole at its original size, and its source and output sizes are the
 				// same.
 				if ((inScaleToWidth > 0) && (inScaleToHeight > 0)) {
					// The crop runs first, so the scale ratios come from the cropped size and the
					// output matches the requested size.
					RenderedOp ro = scaleImage(cropImage(im,imageCropX,imageCropY,imageCropRight,imageCropBottom), inScaleToWidth ,inScaleToHeight);
				
					ImageIO.write(ro,"png",new File(outputDIR + fileName));
					outputWidth = Integer.toString(ro.getWidth());
					outputHeight = Integer.toString(ro.getHeight());

					sourceWidth = Integer.toString(im.getWidth());
					sourceHeight = Integer.toString(im.getHeight());
 				} else {

					ImageIO.write(im,"png",new File(outputDIR + fileName));
					outputWidth = Integer.toString(im.getWidth());
					outputHeight = Integer.toString(im.getHeight());

					sourceWidth = Integer.toString(im.getWidth());
					sourceHeight = Integer.toString(im.getHeight());
				}

 				// A reader walks this list in steps of five, so the order of these adds has to
 				// stay as it is.
 				_lPageDetails.add(fileName);
 				_lPageDetails.add(outputWidth); 
 				_lPageDetails.add(outputHeight);
 				_lPageDetails.add(sourceWidth); 
 				_lPageDetails.add(sourceHeight);

 			}
 	
	 		ss.close();
	 		
		} catch (IOException e) {
			System.err.println("** Error writing PNG file **"); 
 			e.printStackTrace();
 			clear(); // a partial page list would pass for a whole one
 			try { ss.close(); } catch (IOException e2) { }
		}
    }


    /**
     * x and y set the top-left corner of the crop. iRight and iBottom are the amounts trimmed from
     * the right and bottom edges, not the result size. For example, a 1700x2200 page with x=100,
     * y=50, width=200, height=150 gives a 1400x2000 crop.
     */
    private RenderedOp cropImage(RenderedImage im,float iX, float iY, float iRight, float iBottom) {
   		ParameterBlockJAI pb = new ParameterBlockJAI("crop"); 
    	pb.addSource(im); // Source 0 
		pb.setParameter("y", iY);
		pb.setParameter("x", iX);
    	pb.setParameter("height", im.getHeight()-iY-iBottom);
    	pb.setParameter("width", im.getWidth()-iX-iRight); 
    	return JAI.create("crop", pb);  
    }

    private RenderedOp scaleImage(RenderedImage im,float inScaleToWidth, float inScaleToHeight) {
    	// scale image to specified width and height
    	float xRatio = (inScaleToWidth/im.getWidth());
 		float yRatio = (inScaleToHeight/im.getHeight());
 		System.out.println("Tiff2PNG: performing image scale : " +inScaleToHeight + "x" + inScaleToWidth+" - "+xRatio+"x"+yRatio+"%"); 
		ParameterBlockJAI pb = new ParameterBlockJAI("scale");
	    pb.addSource(im); // Source 0 
	    pb.setParameter("xScale", xRatio);
	    pb.setParameter("yScale", yRatio);
	    pb.setParameter("xTrans", 0.0f);
	    pb.setParameter("yTrans", 0.0f);
	    // Nearest-neighbour interpolation copies the closest source pixel without blending, so
	    // black-and-white scans stay sharp.
	    pb.setParameter("interpolation", new  
				         InterpolationNearest());
		return JAI.create("scale",pb,null);

    }

}
