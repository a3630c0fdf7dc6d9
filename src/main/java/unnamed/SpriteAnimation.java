/*
 * Holds a sheet image and a list of frames, and draws a frame by index or by elapsed time. Each
 * frameData int packs byte 0 as an index into frameIds, bytes 1 and 2 as signed x and y offsets,
 * and byte 3 as the duration in tens of time units. Each frameIds record packs source x, source y,
 * width and height, starting from its low byte. drawFrame reads drawX, drawY and regionMode, so
 * set those before drawing. frameIndexAt turns a time, less timeOffset, into a frame index using
 * the summed durations in totalDuration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation
{

    public SpriteAnimation(GameImage sheet, byte data[], int offset, int frameTime, int keepY)
    {
        totalDuration = 0L;
        this.sheet = sheet;
        byte frameCount = data[offset];
        frameIds = new int[frameCount];
        frameData = new int[frameCount];
        looping = true;
        // Times above 30 are divided by ten, so 150 becomes 15. Smaller values are kept as they
        // are.
        if(frameTime > 30)
        {
            frameTime /= 10;
            frameTime = (byte) frameTime;
        }
        // Unless keepY is nonzero, each y offset is raised by 20, wrapping within a byte, so a
        // stored -5 becomes 15.
        int shiftY = keepY != 0 ? 0 : 20;
        int pos = 1;
        pos += offset;
        // Each frame record is 6 bytes: 4 bytes of frame id data, then the x and y offsets
        for(int n = 0; n < frameCount; n++)
        {
            frameIds[n] = 0xff & data[pos] | (0xff & data[pos + 1]) << 8 | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24;
            frameData[n] = 0xff & (byte)n | (0xff & data[pos + 4]) << 8 | (0xff & (data[pos + 5] + shiftY)) << 16 | frameTime << 24;
            pos += 6;
        }

        // Every frame gets the same duration, so 4 frames of 15 total 600.
        totalDuration = frameTime * 10 * frameData.length;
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

    /**
     * Rows are {frameIds index, x offset, y offset, duration in tens}. frameIds is left as it is,
     * so each index must fit an existing record. Two rows of 15 give a total of 300.
     */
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
        // Masking after each shift stores negative offsets as two's-complement bytes, so -2
        // becomes 0xFE, which signedByteAt reads back as -2.
        return 0xff & values[0] | 0xff00 & values[1] << 8 | 0xff0000 & values[2] << 16 | 0xff000000 & values[3] << 24;
    }

    private static int unsignedByteAt(int value, int index)
    {
        // Index 0 is the lowest byte, and the shift is index times 8.
        return 0xff & value >> (index << 3);
    }

    public static byte signedByteAt(int value, int index)
    {
        // Same byte, sign-extended to -128..127 for use as an offset.
        return (byte)(0xff & value >> (index << 3));
    }

    public final int getFrameX(int i)
    {
        // Returns byte 2 of the frame's source record, the width drawFrame clips to.
        return unsignedByteAt(frameIds[unsignedByteAt(frameData[i], 0)], 2);
    }

    public final int getFrameY(int i)
    {
        // Returns byte 3 of the source record, the clip height.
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
        // Rounds down to tens: 125 gives 12 per frame, so every frame lasts 120 and the total is
        // 120 times the frame count.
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
        // Two frames from records 0 and 1, at x offsets 4 and 2 past GameScreen.offsetX, each
        // lasting 15 tens, 300 in all.
        loadFrames(new int[][]{
            new int[] {
                0, 4 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15
            }, new int[] {
                1, 2 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15
            }
        });
    }

    public final boolean drawAtTime(Graphics g, long time)
    {
        return drawFrame(g, frameIndexAt(time));
    }

    public final void drawAt(Graphics g, int frame, int x, int y)
    {
        drawX = x;
        drawY = y;
        drawFrame(g, frame);
    }

    public final boolean drawFrame(Graphics g, int i)
    {
        // An index of -1 draws nothing and returns false.
        if(i == -1)
        {
            return false;
        }
        int j = unsignedByteAt(frameData[i], 0);
        // The clip is saved and restored at the end because clipRect only narrows it and would
        // otherwise shrink later drawing.
        int clip[] = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        if(regionMode == 0)
        {
            // Without region mode the clip is cut to the frame's rectangle at drawX plus the x
            // offset. The whole sheet is then drawn shifted so the source rectangle lands there.
            // With source x 32, offset 4 and drawX 10, the clip starts at 14 and the sheet at -18.
            g.clipRect(getOffsetX(i) + drawX, getOffsetY(i) + drawY, unsignedByteAt(frameIds[j], 2), unsignedByteAt(frameIds[j], 3));
        }
        if(regionMode != 0)
        {
            // Region mode draws just the source rectangle, mirrored, with the x offset subtracted
            // instead of added.
            g.drawRegion(sheet.image, unsignedByteAt(frameIds[j], 0), unsignedByteAt(frameIds[j], 1), unsignedByteAt(frameIds[j], 2), unsignedByteAt(frameIds[j], 3), Sprite.TRANS_MIRROR, drawX - getOffsetX(i), drawY + getOffsetY(i), 0);
        } else
        {
            g.drawImage(sheet.image, getOffsetX(i) - unsignedByteAt(frameIds[j], 0) + drawX, getOffsetY(i) - unsignedByteAt(frameIds[j], 1) + drawY, 0);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        return true;
    }

    public final int frameIndexAt(long time)
    {
        time -= timeOffset;
        // Past the total, a non-looping animation holds its last frame and a looping one wraps by
        // modulo. A time exactly equal to the total is not wrapped.
        if(time > totalDuration)
        {
            if(!looping)
            {
                return frameData.length - 1;
            }
            time %= totalDuration;
        }
        // Adds up durations until the running sum reaches the time. With two frames of 15 tens,
        // time 200 gives frame 1 and time 150 still gives frame 0, so each boundary belongs to the
        // earlier frame.
        int i = -1;
        int j = 0;
        do
        {
            j += unsignedByteAt(frameData[++i], 3) * 10;
        } while(time > j);
        return i;
    }

    public int frameIds[];
    public int frameData[];
    public GameImage sheet;
    public long totalDuration;
    public boolean looping;
    /**
     * Start time subtracted from every time passed to frameIndexAt.
     */
    public long timeOffset = 0L;
    public int drawX;
    public int drawY;
    /**
     * Nonzero switches drawFrame to mirrored drawRegion output.
     */
    public int regionMode = 0;
}
