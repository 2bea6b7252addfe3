/*
 * Pairs a MIDP Image with the resource path it came from, so that a recoloured copy can be built
 * by reading the same PNG again through CrcInputStream.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteImage
{
  public Image image;
  private String sourcePath;
  
  private SpriteImage(Image source) {
    image = source;
  }
  
  /**
   * Keeps the path so loadWithPalette can read the resource again.
   */
  public static final SpriteImage load(String path) throws IOException {
    Image image = Image.createImage(path);
    if (null == image) {
      return null;
    }
    SpriteImage spriteImage = new SpriteImage(image);
    spriteImage.sourcePath = path;
    return spriteImage;
  }
  
  public final SpriteImage loadWithPalette(int[] key) {
    // Returns null when reading or decoding throws an IOException; the copy keeps the same path,
    // so it can be recoloured again.
    try {
      InputStream in = new CrcInputStream(getClass().getResourceAsStream(sourcePath), key);
      Image image = Image.createImage(in);
      SpriteImage ret = null == image ? null : new SpriteImage(image);
      ret.sourcePath = sourcePath;
      in.close();
      return ret;
    } catch (IOException e) {}
    return null;
  }
}
