/*
 * Changes the palette of a PNG stream as it is read. The constructor reads the signature and every
 * chunk up to and including the chunk whose type ends the loop into memory. It replaces that
 * chunk's entries with colours from the key and recomputes its CRC-32 from a table built once in
 * the static block. read then serves the buffered bytes and after them passes the rest of the
 * source through unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CrcInputStream
  extends InputStream
{
  private InputStream source;
  private byte[] buffer;
  private int position;
  private boolean closed;
  public static int[] crcTable = new int[256];
  
  static
  {
    for (int v_i = 0; v_i < crcTable.length; v_i++)
    {
      int v_crc = v_i;
      for (int v_j = 0; v_j < 8; v_j++) {
        if ((v_crc & 0x1) != 0) {
          // Reflected CRC-32 polynomial; each table entry is the CRC of its index byte after eight
          // shift steps.
          v_crc = 0xEDB88320 ^ v_crc >>> 1;
        } else {
          v_crc >>>= 1;
        }
      }
      crcTable[v_i] = v_crc;
    }
  }
  
  public CrcInputStream(InputStream aSource, int[] aKey) throws IOException
  {
    source = aSource;
    buffer = readChunks(new DataInputStream(source), aKey);
    closed = false;
  }
  
  public final int read() throws IOException
  {
    int v_retVal;
    // position keeps counting past the buffer, so once the buffer is used up every read goes to
    // the source, which returns -1 at its end.
    if (position < buffer.length) {
      v_retVal = buffer[position] & 0xFF;
    } else {
      v_retVal = source.read();
    }
    position += 1;
    return v_retVal;
  }
  
  public final void close() throws IOException
  {
    // The flag makes repeated close calls close the source only once.
    if (closed) return;
    closed = true;
    source.close();
    super.close();
  }
  

  // Copies the PNG signature and chunks up to PLTE, replacing the palette
  // entries with the given colours and recomputing the chunk's CRC.
  private static byte[] readChunks(DataInputStream aIn, int[] aKey)
    throws IOException
  {
    ByteArrayOutputStream v_bos = new ByteArrayOutputStream();
    DataOutputStream v_dos = new DataOutputStream(v_bos);
    int v_i = 0;
    for (v_i = 0; v_i < 8; v_i++) {
      v_dos.write(aIn.read());
    }
    boolean v_finished = false;
    while (!v_finished)
    {
      int v_chunkLength = aIn.readInt();
      int v_chunkType = aIn.readInt();
      v_dos.writeInt(v_chunkLength);
      v_dos.writeInt(v_chunkType);
      switch (v_chunkType)
      {
      case 1347179589: 
        // Holds the four type bytes and then the new palette data, because the PNG CRC covers the
        // type and the data but not the length.
        byte[] v_buffer = new byte[v_chunkLength + 4];
        v_buffer[0] = ((byte)(v_chunkType >>> 24));
        v_buffer[1] = ((byte)(v_chunkType >> 16));
        v_buffer[2] = ((byte)(v_chunkType >> 8));
        v_buffer[3] = ((byte)v_chunkType);
        v_i = 0;
        // Each key is packed as 0xRRGGBB, so 0x336699 becomes the bytes 0x33, 0x66, 0x99; aKey
        // needs at least chunkLength / 3 entries.
        while (v_i < v_chunkLength / 3)
        {
          int v_key = aKey[v_i];
          v_buffer[(4 + v_i * 3)] = ((byte)(v_key >> 16));
          v_buffer[(4 + v_i * 3 + 1)] = ((byte)(v_key >> 8));
          v_buffer[(4 + v_i * 3 + 2)] = ((byte)v_key);
          v_i++;
        }
        v_dos.write(v_buffer, 4, v_buffer.length - 4);
        long v_checkSum = crc32(v_buffer, v_buffer.length);
        v_dos.write((byte)(v_checkSum >> 24 & 0xFF));
        v_dos.write((byte)(v_checkSum >> 16 & 0xFF));
        v_dos.write((byte)(v_checkSum >> 8 & 0xFF));
        v_dos.write((byte)(v_checkSum & 0xFF));
        // Discards the original palette data and its CRC, which leaves the source at the next
        // chunk for read to pass through.
        aIn.skip(v_chunkLength + 4);
        v_finished = true;
        break;
      default: 
        for (v_i = 0; v_i < v_chunkLength + 4; v_i++) {
          v_dos.write(aIn.read());
        }
      }
    }
    v_dos.close();
    return v_bos.toByteArray();
  }
  
  private static long crc32(byte[] aBuffer, int aLength)
  {
    int v_crc = -1;
    for (int v_i = 0; v_i < aLength; v_i++) {
      v_crc = crcTable[((v_crc ^ aBuffer[v_i]) & 0xFF)] ^ v_crc >>> 8;
    }
    return v_crc ^ 0xFFFFFFFF;
  }
}
