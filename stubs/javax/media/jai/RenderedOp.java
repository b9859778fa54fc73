/*
 * Stand-in for JAI's RenderedOp: the image that an operation of the stand-in JAI produced.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends BufferedImage
{
    RenderedOp(int width, int height)
    {
        super(width, height, BufferedImage.TYPE_INT_RGB);
    }
}
