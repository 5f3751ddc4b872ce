/*
 * Immutable pixel width and height of an image.
 */
package sh.lilith.lilithforum;

public class ImageSize {
    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
