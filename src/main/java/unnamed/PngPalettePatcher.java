/*
 * Rewrites palette entries of a PNG image held in a byte array, in place, and then recomputes that
 * chunk's CRC so the chunk stays consistent. patchPalette walks the chunks after the 8-byte
 * signature until it reaches PLTE. It overwrites each listed entry and stores the checksum from
 * crc32, which builds its lookup table on first use.
 */
package unnamed;

// Binary PNG palette patcher
public final class PngPalettePatcher
{

    /**
     * Each transforms row is {palette index, red, green, blue}; index 2 writes bytes 6 to 8 of the
     * chunk data. Indexes are not checked against the chunk length. Returns true after the first
     * PLTE chunk and false if none is found.
     */
    public static boolean patchPalette(byte[] input, short[][] transforms)
    {
        for(int i = 8; i < input.length;)
        {
            int j = i;
            int k = (input[j] << 24) + ((input[j + 1] & 0xff) << 16) + ((input[j + 2] & 0xff) << 8) + (input[j + 3] & 0xff);
            // "PLTE" chunk
            if(input[j + 4] == 80 && input[j + 5] == 76 && input[j + 6] == 84 && input[j + 7] == 69)
            {
                j += 8;
                for(int l = 0; l < transforms.length; l++)
                {
                    int i1 = j + transforms[l][0] * 3;
                    input[i1 + 0] = (byte)(transforms[l][1] & 0xff);
                    input[i1 + 1] = (byte)(transforms[l][2] & 0xff);
                    input[i1 + 2] = (byte)(transforms[l][3] & 0xff);
                }

                // The CRC covers the type and the data, 4 + k bytes starting at i + 4, and is
                // stored big-endian right after the data.
                long l1 = crc32(input, i + 4, 4 + k);
                int j1 = i + 8 + k;
                input[j1] = (byte)((l1 & 0xff000000L) >> 24);
                input[j1 + 1] = (byte)((l1 & 0xff0000L) >> 16);
                input[j1 + 2] = (byte)((l1 & 0xff00L) >> 8);
                input[j1 + 3] = (byte)(l1 & 0xffL);
                return true;
            }
            // Skips length, type, data and CRC to reach the next chunk.
            i += 8 + k + 4;
        }

        return false;
    }

    private static long crc32(byte data[], int offset, int length)
    {
        // Table for the reflected polynomial 0xedb88320, built once and kept in the static field.
        // Each entry takes eight shift steps.
        if(crcTable == null)
        {
            crcTable = new int[256];
            for(int i1 = 0; i1 < 256; i1++)
            {
                int k1 = i1;
                int l1 = 8;
                do
                {
                    if(--l1 < 0)
                    {
                        break;
                    }
                    if((k1 & 1) != 0)
                    {
                        k1 = 0xedb88320 ^ k1 >>> 1;
                    } else
                    {
                        k1 >>>= 1;
                    }
                } while(true);
                crcTable[i1] = k1;
            }

        }
        // Starts from all ones and is complemented at the end. The result is masked to an unsigned
        // 32-bit value held in a long.
        int l = -1;
        do
        {
            if(--length < 0)
            {
                break;
            }
            int j1 = crcTable[0xff & (l ^ data[offset++])];
            l = j1 ^ l >>> 8;
        } while(true);
        return 0xffffffffL & ~l;
    }
    private static int crcTable[];

}
