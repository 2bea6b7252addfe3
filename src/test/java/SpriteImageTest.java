/*
 * Writes a two-pixel indexed PNG into the test classpath, loads it as a SpriteImage and checks
 * that loadWithPalette yields an image whose pixels take the new palette entries, while the first
 * image keeps its red; the device is started once, before the class's tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteImageTest {

    @BeforeClass
    public static void startDevice() {
        Emulator.startDevice();
    }

    /** A recoloured sprite: loadWithPalette replaces the PLTE chunk, so the pixels take the key's colours. */
    @Test
    public void loadWithKeyRecoloursThePalette() throws Exception {
        // Palette entry 0 is red (FF,00,00) and entry 1 is green (00,FF,00).
        byte[] red = {(byte) 0xFF, 0x00}, green = {0x00, (byte) 0xFF}, blue = {0x00, 0x00};
        BufferedImage png = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, red, green, blue));
        // Pixel 1 takes index 1 and pixel 0 keeps index 0, so each palette entry is used once.
        png.getRaster().setSample(1, 0, 0, 1);
        // The classpath root, so that load("/recolour.png") finds the file as a resource.
        File dir = new File(SpriteImageTest.class.getResource("/").toURI());
        ImageIO.write(png, "png", new File(dir, "recolour.png"));

        SpriteImage original = SpriteImage.load("/recolour.png");
        SpriteImage recoloured = original.loadWithPalette(new int[] {0x0000FF, 0xFFFF00});

        assertNotNull(recoloured);
        assertEquals(0xFF0000, pixel(original, 0));
        assertEquals(0x0000FF, pixel(recoloured, 0));
        assertEquals(0xFFFF00, pixel(recoloured, 1));
    }

    private static int pixel(SpriteImage sprite, int x) {
        int[] rgb = new int[1];
        sprite.image.getRGB(rgb, 0, 1, x, 0, 1, 1);
        // getRGB gives ARGB; masking off the alpha byte leaves 0xRRGGBB to compare.
        return rgb[0] & 0xFFFFFF;
    }
}
