/*
 * Stand-in for JAI's JAI.create, with the two operations Tiff2PNG uses: "crop" (x, y, width,
 * height) and "scale" (xScale, yScale, xTrans, yTrans; nearest pixels), done with java.awt.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

public class JAI
{
    public static RenderedOp create(String operation, ParameterBlock pb)
    {
        return create(operation, pb, null);
    }

    public static RenderedOp create(String operation, ParameterBlock pb, RenderingHints hints)
    {
        ParameterBlockJAI parameters = (ParameterBlockJAI) pb;
        RenderedImage source = pb.getRenderedSource(0);
        AffineTransform transform;
        int width;
        int height;
        if (operation.equals("crop"))
        {
            // Unlike JAI, whose crop result keeps the region at its place (minX x, minY y), this
            // stub shifts it to the origin.
            transform = AffineTransform.getTranslateInstance(-parameters.getFloat("x"), -parameters.getFloat("y"));
            width = Math.round(parameters.getFloat("width"));
            height = Math.round(parameters.getFloat("height"));
        }
        else if (operation.equals("scale"))
        {
            float xScale = parameters.getFloat("xScale");
            float yScale = parameters.getFloat("yScale");
            transform = new AffineTransform(xScale, 0, 0, yScale, parameters.getFloat("xTrans"), parameters.getFloat("yTrans"));
            width = Math.round(source.getWidth() * xScale);
            height = Math.round(source.getHeight() * yScale);
        }
        else
        {
            throw new IllegalArgumentException("operation not in the JAI stand-in: " + operation);
        }

        RenderedOp result = new RenderedOp(width, height);
        Graphics2D graphics = result.createGraphics();
        // This stub ignores the hints argument and any interpolation parameter, unlike JAI.
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawRenderedImage(source, transform);
        graphics.dispose();
        return result;
    }
}
