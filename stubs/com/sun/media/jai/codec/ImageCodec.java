/*
 * Stand-in for JAI's ImageCodec: gives a decoder of the named format (e.g. "tiff") for a stream.
 */
package com.sun.media.jai.codec;

public class ImageCodec
{
    public static ImageDecoder createImageDecoder(String name, FileSeekableStream src, Object param)
    {
        return new ImageDecoder(name, src);
    }
}
