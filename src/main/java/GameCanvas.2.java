import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean paused;
    public static boolean busy;
    public static MIDlet midlet;
    public static GameCanvas instance;

    public static long lastTickTime;
    public static boolean musicOn = true;
    public static boolean[] clearedFlags = new boolean[20];
    public static int[] glyphWidths = new int[8];
    public static boolean running = true;
    public static boolean loading;
    public static boolean ended = false;
    public static int[] bounds = new int[5];
    public static int[] playerStats = new int[5];
    public static int[][] levelGrid;
    public static SpriteImage[][] imageSets;
    public static String[] labels;
    public static byte[] blob;
    public static SpriteImage[] entityPool;
    public static short[] opStarts;
    public static short[] ops;
    public static short[] opArgs;
    public static String[] stringTable;
    public static String[][] menuItems;
    public static int[] hitCounts;
    public static int currentIndex;
    public static boolean loaded;
    public static SpriteImage[] sounds;
    public static int[] lineHeights;
    public static short[][][] tileLayers;
    public static short[][][] mapTiles;
    public static int[] levelCounts;
    public static int lastKey;
    public static Object[] args = new Object[4];
    public static int[] scratch;
    public static Gangster ally = null;
    public static Gangster endScreen = null;
    public static int bank = 0;

    // Each channel goes from fromColor at low to toColor at high; middle picks the point between.
    private static int blendColor(int fromColor, int toColor, int low, int high, int middle) {
        int r = lerp(channelRed(fromColor), channelRed(toColor), low, high, middle);
        int g = lerp(channelGreen(fromColor), channelGreen(toColor), low, high, middle);
        int blue = (fromColor & 255);
        int otherBlue = (toColor & 255);
        int blueResult = lerp(blue, otherBlue, low, high, middle);
        return ((r & 255) << 16) | ((g & 255) << 8) | (blueResult & 255);
    }

    private static void readPalettes(DataInputStream ds) throws IOException {
        levelGrid = new int[ds.readShort()][];
        for (int i = 0; i < levelGrid.length; i++) {
            // The size is in bytes, at three bytes per colour.
            int size = ds.readInt();
            levelGrid[i] = new int[size / 3];
            for (int j = 0; j < size / 3; j++) {
                int r = ds.readUnsignedByte(), g = ds.readUnsignedByte(), b = ds.readUnsignedByte();
                levelGrid[i][j] = r << 16 | g << 8 | b;
            }
        }
        // debug message, its output is stripped
        ("" + levelGrid.length + " palettes loaded").toString();
    }

    /**
     * Needs levelGrid and entityPool, so readPalettes and readOps must run first.
     */
    private static void allocatePaletteCache() {
        imageSets = new SpriteImage[levelGrid.length][];
        for (int i = 0; i < imageSets.length; i++) {
            imageSets[i] = new SpriteImage[entityPool.length];
        }
    }

    /**
     * Palette 0 is never built here. If the base image is unloaded, any palette variant already
     * cached serves as the source.
     */
    private static void loadPaletteImage(int index, int p) {
        if (null != imageSets[p][index]) return;
        if (p == 0) return;
        SpriteImage src = entityPool[index];
        if (null == src) {
            for (int i = 0; i < imageSets.length; i++) {
                if (null != imageSets[i][index]) {
                    src = imageSets[i][index];
                    break;
                }
            }
        }
        imageSets[p][index] = src.loadWithKey(levelGrid[p]);
    }

    private static void clearPaletteImage(int index, int p) {
        imageSets[p][index] = null;
    }

    public static final void applyPalette(int spriteIndex, int p) {
        if (spriteIndex < 0) return;
        // The pool entry takes the palette variant as it is, so an unbuilt variant leaves a null
        // slot and drawing that image then fails.
        entityPool[spriteIndex] = imageSets[p][spriteIndex];
    }

    public static final boolean isPaletteLoaded(int spriteIndex, int p) {
        return null != imageSets[p][spriteIndex];
    }

    private static void readOps(DataInputStream ds) throws IOException {
        short size = ds.readShort();
        // opStarts[0] stays 0, and opStarts[i] marks where frame i-1's ops end. Frame f therefore
        // spans ops[opStarts[f]..opStarts[f+1]).
        opStarts = new short[size + 1];
        // Four shorts per frame: x, y, width, height.
        opArgs = new short[(size << 2)];
        int index = 0;
        for (int i = 1; i <= size; ++i) {
            opArgs[index++] = ds.readShort();
            opArgs[index++] = ds.readShort();
            opArgs[index++] = ds.readShort();
            opArgs[index++] = ds.readShort();
            opStarts[i] = ds.readShort();
        }

        short s = opStarts[opStarts.length - 1];
        ops = new short[s];
        for (int i = 0; i < s; ++i) {
            ops[i] = ds.readShort();
        }

        // The reference counts and the image pool are fixed at 35 entries, so image indices must
        // stay below 35.
        blob = new byte[35];
        entityPool = new SpriteImage[35];
        String[] names = new String[ds.readShort()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ds.readUTF();
        }
        labels = names;
    }

    private static void retainImage(int imageIndex) {
        // The first retain loads the image. A failed load leaves the slot null but the count still
        // rises.
        if (blob[imageIndex]++ == 0) {
            try {
                // debug message, its output is stripped
                ("Loading image: " + labels[imageIndex]).toString();
                entityPool[imageIndex] = SpriteImage.load(labels[imageIndex]);
            } catch (Exception e) {
            }
        }
    }

    private static void releaseImage(int imageIndex) {
        // A release at zero is ignored, so the count never goes negative.
        if (blob[imageIndex] == 0) {
            return;
        }

        if (--blob[imageIndex] == 0) {
            // debug message, its output is stripped
            ("Unloading image: " + labels[imageIndex]).toString();
            entityPool[imageIndex] = null;
        }
    }

    private static short getOpWidth(int index) {
        return opArgs[(index << 2) + 2];
    }

    private static short getOpHeight(int index) {
        return opArgs[(index << 2) + 3];
    }

    public static final int findFrameIndex(int frame) {
        short index = opStarts[frame];
        short end = opStarts[frame + 1];
        while (index != end) {
            // Opcodes carry their tag in the low byte. This walk follows only 0, 4 and the
            // argument-skipping ones. Any other opcode, including the drawing ones, ends the
            // search with -1.
            switch (ops[index++] & 255) {
            case 0:
                return ops[index - 1] >> 8;
                
            case 4:
                return findFrameIndex(ops[index]);
            
            // Opcode 3 has two arguments and falls through to the shared break. Opcodes 1 and 2
            // have none.
            case 3:
                index += 2;
            case 2:
            case 1:
                break;
            
            case 5:
                index += 3;
                break;
            
            default:
                return -1;
            }
        }
        return -1;
    }

    public static final boolean drawFrame(Painter g, int opIndex, int x, int y) {
        return drawOps(g, opIndex, x, y, 0);
    }

    private static boolean drawOps(Painter g, int opIndex, int x, int y, int flags) {
        int ox = opArgs[opIndex << 2];
        int oy = opArgs[(opIndex << 2) + 1];
        int ow = getOpWidth(opIndex);
        int oh = getOpHeight(opIndex);
        // Bits 1 and 2 mirror horizontally and vertically. A box starting at 2 with width 10
        // covers 2..11, and mirrored it covers -11..-2.
        if (0 != (flags & 1)) {
            ox = -(ox + ow - 1);
        }

        if (0 != (flags & 2)) {
            oy = -(oy + oh - 1);
        }

        // bounds is a shared static array, so any nested drawOps call made through opcode 4
        // overwrites it with the child frame's box.
        bounds[0] = ox += x;
        bounds[1] = oy += y;
        bounds[2] = ox + ow;
        bounds[3] = oy + oh;
        playerStats[0] = g.graphics.getClipX();
        playerStats[1] = g.graphics.getClipY();
        playerStats[2] = playerStats[0] + g.graphics.getClipWidth();
        playerStats[3] = playerStats[1] + g.graphics.getClipHeight();
        int l = Math.max(bounds[0], playerStats[0]);
        int t = Math.max(bounds[1], playerStats[1]);
        int r = Math.min(bounds[2], playerStats[2]);
        int b = Math.min(bounds[3], playerStats[3]);
        // A frame entirely outside the clip draws nothing but still counts as success.
        if (l < r && t < b) {
            int ddx = 0;
            int ddy = 0;
            short index = opStarts[opIndex];
            short end = opStarts[opIndex + 1];
            while(index != end) {
                switch (ops[index++] & 255) {
                case 6:
                    // A colour is split over two shorts: the high one supplies bits 16 and up, the
                    // low one the lower 16 bits.
                    g.setColor((ops[index++] << 16) | (ops[index++] & 65535));
                    break;

                case 10:
                    g.drawLine(x + ddx, y + ddy, x + ddx + (0 == (flags & 1) ? ops[index++] : (-ops[index++])), y + ddy + (0 == (flags & 2) ? ops[index++] : (-ops[index++])));
                    break;

                case 11:
                case 12:
                case 13:
                case 14:
                    short w = ops[index++];
                    short height = ops[index++];
                    l = x + ddx + (0 == (flags & 1) ? 0 : -w);
                    t = y + ddy + (0 == (flags & 2) ? 0 : -height);
                    // The opcode is three shorts back, before the width and height just read.
                    switch (ops[index - 3] & 255) {
                    case 11:
                        g.fillRect(l, t, w, height);
                        break;

                    case 12:
                        g.drawRect(l, t, w, height);
                        break;

                    case 13:
                        g.graphics.fillArc(l, t, w, height, 0, 360);
                        break;

                    case 14:
                        g.graphics.drawArc(l, t, w, height, 0, 360);
                        break;
                    }
                    break;
                    
                // The image index sits in the opcode's high byte. An unloaded image aborts the
                // whole draw with false, and that result propagates up through every opcode 4
                // caller.
                case 0:
                    SpriteImage image = entityPool[ops[index - 1] >> 8];
                    if (null == image) {
                        return false;
                    }
                    g.drawRegion(image, ops[index++], ops[index++], bounds[2] - bounds[0], bounds[3] - bounds[1], bounds[0], bounds[1], 0 != (flags & 1), 0 != (flags & 2));
                    break;

                case 1:
                    // flags is local, so flips affect only the rest of this frame and the children
                    // it draws.
                    flags ^= 1;
                    break;

                case 2:
                    flags ^= 2;
                    break;
                    
                case 3:
                    // Offsets replace rather than accumulate, and they are negated when the
                    // matching mirror bit is set.
                    ddx = (0 != (flags & 1)) ? (-ops[index++]) : ops[index++];
                    ddy = (0 != (flags & 2)) ? (-ops[index++]) : ops[index++];
                    break;
                    
                // Bit 4, set by opcode 5, skips the child frame but still consumes its index
                // argument so the stream stays aligned.
                case 4:
                    if (0 == (flags & 4)) {
                        if (!drawOps(g, ops[index++], x + ddx, y + ddy, flags)) {
                            return false;
                        }
                    } else {
                      ++index;
                    }
                    break;

                // Opcode 5 is a blink gate. The children that follow are shown only while
                // (lastTickTime / interval) % modulus equals the seed. For example, interval 100,
                // modulus 3 and seed 0 show them for ticks 0-99 and 300-399, and hide them for
                // 100-299. An interval or modulus of zero throws ArithmeticException.
                case 5:
                    long seed = (long)ops[index++];
                    long tick = lastTickTime;
                    int interval = ops[index++];
                    long one = tick / interval;
                    int rand = ops[index++];
                    long another = one % rand;
                    if (seed == another) {
                        flags &= (~4);
                        break;
                    }
                    flags |= 4;
                    break;
                }
            }
            return true;
        }
        return true;
    }

    private static int mapKeyCode(int keyCode) {
        // While active, keypad 2, 6, 8, 4 and 5 become directions 0-3 and fire 4, taking
        // precedence over the digit codes below.
        if (running) {
            switch (keyCode) {
            case 50:
                return 0;
                
            case 54:
                return 1;
                
            case 56:
                return 2;
                
            case 52:
                return 3;
                
            case 53:
                return 4;

            default:
                break;
            }
        }

        switch (keyCode) {
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            // Digits map to 10-19. For example, '7' (55) gives 17.
            return keyCode + 10 - 48;

        case 42:
            return 5;
            
        case 35:
            return 6;
            
        case -6:
            return 7;
            
        case -7:
            return 8;
            
        case -8:
            return 9;
            
        case -10:
            return -1;
        }

        try {
            // UP, RIGHT, DOWN, LEFT and FIRE map to the same 0-4 as the keypad. getGameAction
            // rejects invalid codes with IllegalArgumentException, which falls through to -1.
            switch (instance.getGameAction(keyCode)) {
            case 1:
                return 0;
                
            case 5:
                return 1;
                
            case 6:
                return 2;
                
            case 2:
                return 3;
                
            case 8:
                return 4;
            }
        } catch (IllegalArgumentException e) {
        }

        // debug message, its output is stripped
        ("Unknown key: " + keyCode).toString();
        return -1;
    }

    private static void readStringTable(DataInputStream stream) throws IOException {
        hitCounts = new int[(menuItems = new String[stream.readShort()][]).length];
        for (int i = 0; i < menuItems.length; i++) {
            stream.readInt();
            String[] items = new String[stream.readShort()];
            for (int j = 0; j < items.length; j++) {
                byte[] bytes = new byte[stream.readShort()];
                stream.readFully(bytes);
                // Strings are length-prefixed ISO-8859-1 bytes, one char per byte, which matches
                // the 256-entry glyph tables.
                items[j] = new String(bytes, "ISO-8859-1");
            }
            menuItems[i] = items;
            hitCounts[i] = stream.readShort();
        }

        // Shows screen 2 and polls keys every 100 ms until loaded is set. The loop blocks the
        // calling thread until then.
        if (!loaded) {
            leaveScreen(2, false);
            while (!loaded) {
                handleKeys();
                repaintCanvas();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }

        // hitCounts picks the glyph table used for the chosen set. Only that set is kept, and the
        // rest are dropped.
        lastKey = hitCounts[currentIndex];
        bank = currentIndex;
        stringTable = menuItems[currentIndex];
        menuItems = null;
    }

    private static void readSprites(DataInputStream ds) {
        try {
            lastKey = 0;
            SpriteImage[] sources = new SpriteImage[ds.readShort()];
            short[][][] widths = new short[sources.length][][];
            short[][][] offsets = new short[sources.length][][];
            int[] transformIndices = new int[sources.length];
            for (int i = 0; i < sources.length; i++) {
                sources[i] = SpriteImage.load("/" + ds.readUTF() + ".png");

                short count = ds.readShort();
                widths[i] = new short[count][];
                offsets[i] = new short[count][];
                transformIndices[i] = 0;
                for (int j = 0; j < count; j++) {
                    ds.readInt();
                    widths[i][j] = new short[256];
                    offsets[i][j] = new short[256];
                    // Each glyph table carries its own spacing, but only the last table's value is
                    // kept per source.
                    transformIndices[i] = ds.readShort();
                    for (int c = 0; c < widths[i][j].length; c++) {
                        offsets[i][j][c] = ds.readShort();
                        widths[i][j][c] = ds.readShort();
                        // Stored widths exclude the spacing. A glyph 8 wide with spacing 1 is
                        // stored as 7.
                        widths[i][j][c] -= transformIndices[i];
                    }
                }
            }

            sounds = new SpriteImage[ds.readShort()];
            lineHeights = new int[sounds.length];
            tileLayers = new short[sounds.length][][];
            mapTiles = new short[sounds.length][][];
            levelCounts = new int[sounds.length];
            for (int i = 0; i < sounds.length; i++) {
                int sourceIndex = ds.readInt(), paletteIndex = ds.readInt();
                // A palette index of -1 uses the source image unrecoloured. Font height is the
                // source image height.
                if (paletteIndex == -1) {
                    sounds[i] = sources[sourceIndex];
                } else {
                    sounds[i] = sources[sourceIndex].loadWithKey(levelGrid[paletteIndex]);
                }
                lineHeights[i] = sources[sourceIndex].image.getHeight();
                tileLayers[i] = widths[sourceIndex];
                mapTiles[i] = offsets[sourceIndex];
                levelCounts[i] = transformIndices[sourceIndex];
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static int measureText(int font, String str) {
        int tw = 0;
        char[] arr = str.toCharArray();
        int len = arr.length;
        short[] cw = tileLayers[font][lastKey];
        for (int i = 0; i < len; i++) {
            // Only the low byte of each char is used. Spacing is added once per string: widths 5
            // and 6 with spacing 1 give 12.
            tw += cw[arr[i] & 255];
        }
        return tw + levelCounts[font];
    }

    private static Vector wrapText(String str, int font, int maxWidth) {
        short[] cw = tileLayers[font][lastKey];
        Vector v = new Vector();
        int start = 0;
        int lineBreak = 0;
        boolean r = false;
        int tw = 0;
        int len = str.length();
        int i = 0;
        // Running to len inclusive treats the end as a newline so the last line is emitted. An
        // empty string yields one empty line.
        while (i <= len) {
            int cw2 = 10;
            if (i < len) {
                cw2 = str.charAt(i);
            }

            if (cw2 == 32) {
                lineBreak = i;
            }

            if (cw2 == 10) {
                r = true;
            } else {
                tw += cw[cw2 & 255];
                if (tw > maxWidth) {
                    r = true;
                }
            }

            if (r) {
                // With no space since the line start, or on a newline, the break falls at the
                // current char, splitting mid-word.
                if (lineBreak == start || cw2 == 10) {
                    lineBreak = i;
                }

                if (lineBreak != start) {
                    i = lineBreak;
                }

                // The separating space or newline is consumed rather than starting the next line.
                if (cw2 == 10 || cw2 == 32) {
                    i++;
                }

                v.addElement(str.substring(start, lineBreak).trim());
                start = i;
                r = false;
                lineBreak = i;
                tw = 0;
            } else {
                i++;
            }
        }
        return v;
    }

    private static void drawText(Painter g, String str, int font, int x, int y, int anchor) {
        int tw = measureText(font, str);
        int th = lineHeights[font];
        // Anchor bits follow Graphics: 1 centres horizontally, 8 right-aligns, 2 centres
        // vertically, 32 bottom-aligns.
        if ((anchor & 1) != 0) {
            x -= tw / 2;
        }

        if ((anchor & 8) != 0) {
            x -= tw;
        }

        if ((anchor & 2) != 0) {
            y -= th / 2;
        }

        if ((anchor & 32) != 0) {
            y -= th;
        }

        int cx = g.graphics.getClipX();
        int cy = g.graphics.getClipY();
        int cw = g.graphics.getClipWidth();
        int ch = g.graphics.getClipHeight();
        int l = Math.max(cx, x);
        int t = Math.max(cy, y);
        int w = Math.min(cx + cw, x + tw) - l;
        int h = Math.min(cy + ch, y + th) - t;
        char[] arr = str.toCharArray();
        int len = str.length();

        // These are the offsets into the text where the clipped visible area starts. a3 is the
        // visible height.
        int aTy = t - y;
        int aTx = l - x;

        int a3 = Math.min(0 + lineHeights[font], 0 + (aTy + h)) - Math.max(0, aTy);
        aTy = Math.max(0, aTy);
        if (a3 > 0) {
            SpriteImage src = sounds[font];
            short[] sw = tileLayers[font][lastKey];
            short[] txy = mapTiles[font][lastKey];
            int dx = levelCounts[font];
            int dxOffset = 0;
            for (int i = 0; i < len; i++) {
                int cOffset = (arr[i + 0]) & 255;
                int s = txy[cOffset];
                int cw2 = (sw[cOffset]);
                int a2 = Math.max(dxOffset, aTx);
                int b2 = Math.min(dxOffset + cw2, aTx + w);
                int ow = b2 - a2;
                if (ow > 0) {
                    // Only the visible slice of each glyph is drawn, and its width gets the
                    // spacing added back.
                    g.drawRegion(src, s + (a2 - dxOffset), aTy, ow + dx, a3, l, t, false, false);
                    l += ow;
                }
                dxOffset += sw[cOffset];
            }
        }

        // Restores the clip saved on entry.
        g.setClip(cx, cy, cw, ch);
    }

    private static void drawTextLines(Painter g, Vector v, int font, int x, int y, int anchor) {
        int h = lineHeights[1];
        int th = h * v.size();
        // Vertical anchors apply to the whole block. With 3 lines of height 10 centred on y, the
        // lines sit at y-10, y and y+10.
        if ((anchor & 2) != 0) {
            y -= th / 2;
            y += h / 2;
        }

        if ((anchor & 32) != 0) {
            y -= th;
            y += h;
        }

        for (int i = 0; i < v.size(); i++) {
            drawText(g, (String) v.elementAt(i), 1, x, y + i * h, anchor);
        }
    }

    // only the first argument (%1) is substituted
    private static String formatMessage(String str, Object param) {
        args[0] = param;
        Object params[] = args;
        String result = new String(str);
        if (null != params) {
            for (int i = 0; i >= 0; i--) {
                String tag = "%" + (i + 1);
                int s = result.indexOf(tag);
                if (s >= 0) {
                    String before = result.substring(0, s);
                    String after = result.substring(s + tag.length());
                    // Only the first occurrence of the tag is replaced, and a null parameter
                    // becomes "null".
                    String paramString = null == params[i] ? "null" : params[i].toString();
                    result = before + paramString + after;
                }
            }
        }
        return result;
    }

}
