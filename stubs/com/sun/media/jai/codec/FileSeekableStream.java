/*
 * Stand-in for JAI's FileSeekableStream: an image file opened for reading, here through ImageIO.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class FileSeekableStream
{
    final ImageInputStream m_stream;

    public FileSeekableStream(String name) throws IOException
    {
        m_stream = new FileImageInputStream(new File(name));
    }

    public void close() throws IOException
    {
        m_stream.close();
    }
}
