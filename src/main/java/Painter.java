import javax.microedition.lcdui.Graphics;

public final class Painter {
    public Graphics graphics;
    
    /**
     * The arguments are ignored. graphics must be assigned before any drawing call.
     */
    public Painter(final int n, final int n2) {
    }
    
    public final void translate(final int n, final int n2) {
        this.graphics.translate(n, n2);
    }
    
    public final void setClip(final int n, final int n2, final int n3, final int n4) {
        this.graphics.setClip(n, n2, n3, n4);
    }
    
    public final void setColor(final int n) {
        this.graphics.setColor(n);
    }
    
    public final void drawRegion(final SpriteImage spriteImage, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final boolean b2) {
        // The first flag gives transform 2 and the second gives 1, so both together give 3. Anchor
        // 20 is top-left.
        this.graphics.drawRegion(spriteImage.image, n, n2, n3, n4, (b ? 2 : 0) ^ (b2 ? 1 : 0), n5, n6, 20);
    }
    
    public final void drawLine(final int n, final int n2, final int n3, final int n4) {
        this.graphics.drawLine(n, n2, n3, n4);
    }
    
    public final void drawRect(final int n, final int n2, final int n3, final int n4) {
        this.graphics.drawRect(n, n2, n3, n4);
    }
    
    public final void fillRect(final int n, final int n2, final int n3, final int n4) {
        this.graphics.fillRect(n, n2, n3, n4);
    }
}
