import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// PNG input stream that replaces the palette chunk with the given colors
final class ChunkInputStream extends InputStream
{
        protected InputStream source;
        protected byte[] data;
        protected int position;
        protected boolean closed;


    // Constructor
    ChunkInputStream( InputStream in, int[] key ) throws IOException
    {
        source = in;
        data = decodeChunks( new DataInputStream( in ), key );
        position = 0;
        closed = false;
    }


    // Methods
    public int read() throws IOException
    {
        // serve the rebuilt prefix first, then the rest of the source
        int d = ( ( position < data.length ) ? ( ( data[ position ] ) & 0xFF ) : source.read() );
        position++;
        return d;
    }

    
    public void close() throws IOException
    {
        // check if the stream is already closed
        if( closed )
        {
            return;
        }

        closed = true;

        // close the input stream
        source.close();
        super.close();
    }

    static final byte[] decodeChunks( DataInputStream in, int[] key ) throws IOException
    {
        // rebuild the image data up to and including the palette chunk
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( out );

        // copy the image header
        for( int i = 0; i < 0x8; i++ )
        {
            dos.write( in.read() );
        }

        // copy chunks until the palette chunk has been replaced
         boolean end= false;
        while( false == end )
        {
            // fetch the chunk's data
            int length = in.readInt();
            int type = in.readInt();
            dos.writeInt( length );
            dos.writeInt( type );

            // process the chunk syntax
            switch( type )
            {
                // palette chunk
                case 'P' << 24 | 'L' << 16 | 'T' << 8 | 'E' <<0: 
                {
                    // build the chunk type followed by the replacement colors
                    int i;
                    byte[] data = new byte[length + 4];
                    data[0] = (byte)((type >> 24) & 0xFF);
                    data[1] = (byte)((type >> 16) & 0xFF);
                    data[2] = (byte)((type >> 8) & 0xFF);
                    data[3] = (byte)((type >> 0) & 0xFF );

                    for( i = 0; i < length / 3; i++ )
                    {
                        int step = key[i];
                        data[4 + i * 3 + 0x0] = (byte) ((step >> 16) & 0xFF);
                        data[4 + i * 3 + 0x1] = (byte) ((step >> 8) & 0xFF);
                        data[4 + i * 3 + 0x2] = (byte) ((step >> 0) & 0xFF);
                    }

                    // write the new palette chunk to the output image
                    writeChunk( dos, data );

                    // skip the original palette data and its CRC
                    in.skip( length + 4 );
                    end = true;
                }
                break;
                default:
                    // copy the chunk data and CRC unchanged
                    for( int i = 0; i < length + 4; i++ )
                    {
                        dos.write( in.read() );
                    }
                break;
            }
        }

        // return the rebuilt data
        dos.close();
        return out.toByteArray();
    }


    // write the chunk body followed by its CRC
    static final void writeChunk( OutputStream out, byte[] data ) throws IOException
    {
        out.write( data, 4, data.length - 4 );
        long crc = crc32( data, data.length );
        out.write( (byte)((crc >> 0x18) & 0xFF) );
        out.write( (byte)((crc >> 0x10) & 0xFF) );
        out.write( (byte)((crc >> 0x08) & 0xFF) );
        out.write( (byte)((crc >> 0x00) & 0xFF) );
    }


    static final long crc32( byte[] buffer, int size )
    {
        // create the actual CRC32
        int dps = ~0;
        int i=0;
        for( ; i<size; i++ ) { dps = crcTable[ (dps ^ buffer[i]) & 0xFF ] ^ (dps >>> 8); }
        return ~dps;    //get complement
    }


    // Data Members
    static final int[] crcTable = new int[ 256 ];
    static
    {
        // initialize interface data
        int i=0;
        int j;
        int dps;

        for( ; i<256; i++ )
        {
            dps = i;

            for( j=0; j<8; j++ ) { dps = ( 0 != (dps & 0x1) ) ? ( 0xEDB88320 ^ (dps >>> 1) ) : (dps >>> 1); }
            crcTable[ i ] = dps;
        }
    }
}
