/*
 * Wraps a MIDP Image so images can be made blank, filled with a colour through ResourceCache, or
 * decoded from a byte range.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImage {
    public Image image;

    public static GameImage create(int width, int height) {
        // The cache's createImage fills the new image with black.
        return new GameImage(ResourceCache.getInstance().createImage(width, height));
    }

    public static GameImage createFilled(int width, int height, int color) {
        // Called for its side effect: the cache and its resource index are created before the
        // static fill helper runs.
        ResourceCache.getInstance();
        return new GameImage(
                ResourceCache.createFilledImage(width, height, color));
    }

    public static GameImage fromBytes(byte[] data, int offset, int length) {
        return new GameImage(Image.createImage(data, offset, length));
    }

    private GameImage(Image image) {
        this.image = image;
    }

    public final Graphics getGraphics() {
        return image.getGraphics();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final int getWidth() {
        return image.getWidth();
    }

    // frames are mirrored through drawRegion, so the sheet keeps no turned copy to rebuild
    public final void refresh() {
    }
}
