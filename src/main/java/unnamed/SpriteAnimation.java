package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation
{

    public SpriteAnimation(GameImage gameimage, byte data[], int i, int j, int k)
    {
        totalDuration = 0L;
        sheet = gameimage;
        byte frameCount = data[i];
        frameIds = new int[frameCount];
        frameData = new int[frameCount];
        looping = true;
        if(j > 30)
        {
            j /= 10;
            j = (byte) j;
        }
        int l = k != 0 ? 0 : 20;
        int i1 = 1;
        i1 += i;
        // Each frame record is 6 bytes: 4 bytes of frame id data, then the x and y offsets
        for(int j1 = 0; j1 < frameCount; j1++)
        {
            frameIds[j1] = 0xff & data[i1] | (0xff & data[i1 + 1]) << 8 | (0xff & data[i1 + 2]) << 16 | (0xff & data[i1 + 3]) << 24;
            frameData[j1] = 0xff & (byte)j1 | (0xff & data[i1 + 4]) << 8 | (0xff & (data[i1 + 5] + l)) << 16 | j << 24;
            i1 += 6;
        }

        totalDuration = j * 10 * frameData.length;
    }

    public SpriteAnimation()
    {
        totalDuration = 0L;
    }

    public final boolean isRegionMode()
    {
        if(regionMode == 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public final void clearRegionMode()
    {
        regionMode = 0;
    }

    private void loadFrames(int frames[][])
    {
        looping = true;
        frameData = new int[frames.length];
        for(int i = 0; i < frames.length; i++)
        {
            frameData[i] = packFrame(frames[i]);
        }

        totalDuration = 0L;
        for(int j = 0; j < frames.length; j++)
        {
            totalDuration += frames[j][3] * 10;
        }

    }

    // Packs frame index, x offset, y offset and duration into one int, one byte each
    private static int packFrame(int values[])
    {
        return 0xff & values[0] | 0xff00 & values[1] << 8 | 0xff0000 & values[2] << 16 | 0xff000000 & values[3] << 24;
    }

    private static int unsignedByteAt(int i, int j)
    {
        return 0xff & i >> (j << 3);
    }

    public static byte signedByteAt(int i, int j)
    {
        return (byte)(0xff & i >> (j << 3));
    }

    public final int getFrameX(int i)
    {
        return unsignedByteAt(frameIds[unsignedByteAt(frameData[i], 0)], 2);
    }

    public final int getFrameY(int i)
    {
        return unsignedByteAt(frameIds[unsignedByteAt(frameData[i], 0)], 3);
    }

    public final int getOffsetX(int i)
    {
        return signedByteAt(frameData[i], 1);
    }

    public final int getOffsetY(int i)
    {
        return signedByteAt(frameData[i], 2);
    }

    public final void setFrameDuration(int i)
    {
        int j = i / 10;
        totalDuration = 0L;
        for(int k = 0; k < frameData.length; k++)
        {
            frameData[k] = 0xffffff & frameData[k] | j << 24;
            totalDuration += j * 10;
        }

    }

    public final void resetFrames()
    {
        loadFrames(new int[][]{
            new int[] {
                0, 4 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15
            }, new int[] {
                1, 2 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15
            }
        });
    }

    public final boolean drawAtTime(Graphics g, long l)
    {
        return drawFrame(g, frameIndexAt(l));
    }

    public final void drawAt(Graphics g, int i, int j, int k)
    {
        drawX = j;
        drawY = k;
        drawFrame(g, i);
    }

    public final boolean drawFrame(Graphics g, int i)
    {
        if(i == -1)
        {
            return false;
        }
        int j = unsignedByteAt(frameData[i], 0);
        int clip[] = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        if(regionMode == 0)
        {
            g.clipRect(getOffsetX(i) + drawX, getOffsetY(i) + drawY, unsignedByteAt(frameIds[j], 2), unsignedByteAt(frameIds[j], 3));
        }
        if(regionMode != 0)
        {
            g.drawRegion(sheet.image, unsignedByteAt(frameIds[j], 0), unsignedByteAt(frameIds[j], 1), unsignedByteAt(frameIds[j], 2), unsignedByteAt(frameIds[j], 3), 2, drawX - getOffsetX(i), drawY + getOffsetY(i), 0);
        } else
        {
            g.drawImage(sheet.image, getOffsetX(i) - unsignedByteAt(frameIds[j], 0) + drawX, getOffsetY(i) - unsignedByteAt(frameIds[j], 1) + drawY, 0);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        return true;
    }

    public final int frameIndexAt(long l)
    {
        l -= timeOffset;
        if(l > totalDuration)
        {
            if(!looping)
            {
                return frameData.length - 1;
            }
            l %= totalDuration;
        }
        int i = -1;
        int j = 0;
        do
        {
            j += unsignedByteAt(frameData[++i], 3) * 10;
        } while(l > j);
        return i;
    }

    public int frameIds[];
    public int frameData[];
    public GameImage sheet;
    public long totalDuration;
    public boolean looping;
    public long timeOffset = 0L;
    public int drawX;
    public int drawY;
    public int regionMode = 0;
}
