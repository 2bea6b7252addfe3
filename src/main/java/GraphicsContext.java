/*
 * Wraps an MIDP Graphics with a fixed canvas width and height and forwards color, clipping,
 * translation and drawing calls to it. A Graphics must be attached with setGraphics before any
 * forwarding method runs, since each one dereferences the field directly; clearGraphics detaches
 * it again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class GraphicsContext
{
    int width, height;
    Graphics graphics;
    byte flags;

    GraphicsContext(int w, int h) {
        width      = w;
        height      = h;
    }

    final void setGraphics(Graphics g) {
        graphics=g;

    }

    final void clearGraphics(){

        graphics=null;
    }

    /**
     * Packs 8-bit channels into 0xRRGGBB with a zero top byte, e.g. rgb(255, 128, 0) gives
     * 0xFF8000; channels are not masked, so each must stay within 0..255 or it spills into its
     * neighbour.
     */
    static final int rgb (int r, int g, int b)
    {
        return 0 | (r << 16) | (g << 8) | (b << 0);
    }

    final void translate (int x, int y)
    {
        graphics.translate (x, y);
    }

    final int getOriginX ()
    {
        return graphics.getTranslateX();
    }

    final int getOriginY ()
    {
        return graphics.getTranslateY();
    }

    final void setClip (int x, int y, int width, int height)
    {
        graphics.setClip (x, y, width, height);
    }

    final int getClipX ()
    {
        return graphics.getClipX();
    }

    final int getClipY ()
    {
        return graphics.getClipY();
    }

    final int getClipWidth ()
    {
        return graphics.getClipWidth();
    }

    final int getClipHeight ()
    {
        return graphics.getClipHeight();
    }

    final void setColor (int color)
    {
        graphics.setColor(color);
    }

		final void drawRegion (GameImage source, int sx, int sy, int width, int height, int dx, int dy, boolean useMirror, boolean useFlip)
    {
				// With both flags set, XOR of TRANS_MIRROR (2) and TRANS_MIRROR_ROT180 (1) yields
				// 3, which is Sprite.TRANS_ROT180; the TOP | LEFT anchor makes dx, dy the
				// destination's top-left corner.
				graphics.drawRegion (
                source.image,
                sx, sy, width, height,
                ((useMirror ? Sprite.TRANS_MIRROR : 0)^(useFlip ? Sprite.TRANS_MIRROR_ROT180 : 0)), dx, dy, Graphics.TOP | Graphics.LEFT);
		}

    final void drawLine (int x1, int y1, int x2, int y2)
    {
        graphics.drawLine (x1, y1, x2, y2);
    }

    final void drawRect (int x, int y, int width, int height)
    {
        graphics.drawRect (x, y, width, height);
    }

    final void fillRect (int x, int y, int width, int height)
    {
        graphics.fillRect (x, y, width, height);
    }

    final void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        graphics.drawArc( x, y, width, height, startAngle, arcAngle );
    }


    final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        graphics.fillArc( x, y, width, height, startAngle, arcAngle );
    }
}
