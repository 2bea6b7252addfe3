import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class GameImage
{
        Image image;
    String path;

    private GameImage( Image in )
    {
        // assign the image object
        image = in;
    }

    final static GameImage load( String name ) throws IOException
    {
        // create the actual image resource from storage
        Image nip = Image.createImage(name);
        if (null == nip) {
            return null;
        }

        // wrap the image into a new object
        GameImage v = new GameImage( nip );
        v.path = name;
        return v;
    }

    final static GameImage loadStream( InputStream in ) throws IOException
    {
        Image ip = Image.createImage( in );
        return ( null != ip ) ? new GameImage( ip ) : null;
    }

	final GameImage loadEncrypted(int[] encrypt) {
		// reload the image from storage with its palette replaced
		try {
			InputStream in = new ChunkInputStream(
					getClass().getResourceAsStream(path), encrypt);
			try {
				GameImage gi = loadStream(in);
				gi.path = path;
				return gi;
			} finally {
				in.close();
			}
		} catch (IOException exc) {
			return null;
		}
	}

    final int getHeight()
    {
        return image.getHeight();
    }
}
