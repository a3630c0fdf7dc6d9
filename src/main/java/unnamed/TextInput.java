/*
 * Queues key events in a 60-slot circular buffer. Key callbacks write a type (0 for press, 1 for
 * release) and a character, and read drains them in order into currentType and currentChar. Digit
 * keys map to '0'..'9', and other keys go through ScreenConfig.translateKey. '\b' means no
 * character, both from that call and from read on an empty queue. All public buffer methods are
 * synchronized, so key callbacks and reads do not interleave.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class TextInput {
    public boolean enabled;
    public boolean releasesEnabled;
    public boolean hasData;
    public boolean full;
    public byte currentType;
    public char currentChar;
    public short readPos;
    public short writePos;
    public byte[] types;
    public char[] chars;

    public TextInput(String layout) {
        enabled = true;
        releasesEnabled = true;
        hasData = false;
        full = false;
        parseLayout(layout);
    }

    private void parseLayout(String layout) {
        char[][] grid = new char[10][];
        // Splits the layout on '^' into up to ten rows; rows without text become empty arrays.
        String[] rows = RmsHelper.split(layout, '^');
        for (int i = 0; i < grid.length; i++) {
            String row;
            if ((row = rows[i]) != null) {
                grid[i] = new char[row.length()];
                for (int j = 0; j < row.length(); j++) {
                    grid[i][j] = row.charAt(j);
                }

            } else {
                grid[i] = new char[0];
            }
        }

        allocate(grid, 60);
        full = false;
    }

    /**
     * Discards all pending events by moving the read position to the write position.
     */
    public final synchronized void resetRead() {
        readPos = writePos;
        hasData = false;
    }

    private void allocate(char[][] grid, int size) {
        writePos = 0;
        readPos = 0;
        types = new byte[size];
        chars = new char[size];
        hasData = false;
    }

    public final synchronized char read() {
        if (!hasData) {
            return '\b';
        } else {
            currentType = types[readPos];
            currentChar = chars[readPos];
            advanceRead();
            return currentChar;
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // Writes stop while the buffer is full, so new keys are dropped until read frees a slot.
        if (enabled && !full) {
            int digit;
            if ((digit = digitValue(keyCode)) != -1) {
                write((byte) 0, "0123456789".charAt(digit));

            } else {
                char translated;
                if ((translated = ScreenConfig.translateKey(keyCode)) != '\b') {
                    write((byte) 0, translated);
                    return;
                }
            }
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (releasesEnabled && !full) {
            int digit;
            if ((digit = digitValue(keyCode)) != -1) {
                write((byte) 1, "0123456789".charAt(digit));

            } else {
                char translated;
                if ((translated = ScreenConfig.translateKey(keyCode)) != '\b') {
                    write((byte) 1, translated);
                    return;
                }
            }
        }
    }

    private static int digitValue(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
        }
        return -1;
    }

    private void write(byte type, char ch) {
        types[writePos] = type;
        chars[writePos] = ch;
        writePos++;
        if (writePos == chars.length) {
            writePos = 0;
        }
        // Full when the write position wraps onto the read position, for example after 60 unread
        // writes into an empty buffer; hasData stays true in that state.
        full = writePos == readPos;
        hasData = true;
    }

    private void advanceRead() {
        readPos++;
        if (readPos == chars.length) {
            readPos = 0;
        }
        // Empty again once reading catches up with writing.
        hasData = readPos != writePos;
    }
}
