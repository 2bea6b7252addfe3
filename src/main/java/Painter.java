/*
 * Wraps a MIDP Graphics so that drawing code goes through one object. graphics must be assigned
 * before any call, because the constructor leaves it unset.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {
    public Graphics graphics;
    
    public Painter(final int width, final int height) {
    }
    
    public final void translate(final int x, final int y) {
        this.graphics.translate(x, y);
    }
    
    public final void setClip(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x, y, width, height);
    }
    
    public final void setColor(final int rgb) {
        this.graphics.setColor(rgb);
    }
    
    public final void drawRegion(final SpriteImage spriteImage, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final boolean mirror, final boolean flip) {
        // Transform 2 is Sprite.TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180, a vertical flip, so
        // setting both gives 3, TRANS_ROT180. Anchor 20 is TOP|LEFT, so x and y place the region's
        // top-left corner.
        this.graphics.drawRegion(spriteImage.image, srcX, srcY, width, height, (mirror ? 2 : 0) ^ (flip ? 1 : 0), x, y, 20);
    }
    
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }
    
    public final void drawRect(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(x, y, width, height);
    }
    
    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x, y, width, height);
    }
}
