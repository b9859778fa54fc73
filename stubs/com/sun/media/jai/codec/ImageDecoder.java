/*
 * Stand-in for JAI's ImageDecoder: the pages of an image file, read with the JDK's ImageIO (which
 * reads TIFF).
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ImageDecoder
{
    private final ImageReader m_reader;

    ImageDecoder(String format, FileSeekableStream src)
    {
        m_reader = ImageIO.getImageReadersByFormatName(format).next();
        m_reader.setInput(src.m_stream);
    }

    public int getNumPages() throws IOException
    {
        return m_reader.getNumImages(true);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
        return m_reader.read(page);
    }
}
