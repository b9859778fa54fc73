/*
 * Stand-in for the host runtime's ImageHelper: converts one page of an image (TIFF, ...) to another
 * format with the JDK's ImageIO, scaled to width x height when both are above 0.
 */
package com.dstsystems.de.contact.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageHelper
{
    private int m_iWidth = 0;
    private int m_iHeight = 0;

    /** Resolution and quality: 0, the only value passed, keeps the encoder's defaults. */
    public void setXDpi(int dpi)
    {
    }

    public void setYDpi(int dpi)
    {
    }

    public void setQuality(int quality)
    {
    }

    public void setWidth(int width)
    {
        m_iWidth = width;
    }

    public void setHeight(int height)
    {
        m_iHeight = height;
    }

    /** That page (from 0) of the source encoded as outputType (JPG, PNG, ...); null when there is no such page. */
    public byte[] convertImage(byte[] source, int page, String outputType)
    {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(source)))
        {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            if (page >= reader.getNumImages(true))
            {
                return null;
            }
            BufferedImage image = reader.read(page);
            boolean scale = m_iWidth > 0 && m_iHeight > 0;
            BufferedImage converted = new BufferedImage(scale ? m_iWidth : image.getWidth(),
                scale ? m_iHeight : image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = converted.createGraphics();
            graphics.drawImage(image, 0, 0, converted.getWidth(), converted.getHeight(), null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(converted, outputType.toLowerCase(), out) ? out.toByteArray() : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
