/*
 * Stand-in for JAI's InterpolationNearest. The stand-in's "scale" always copies the nearest
 * pixels, which is what this interpolation asks for.
 */
package javax.media.jai;

public class InterpolationNearest
{
}
