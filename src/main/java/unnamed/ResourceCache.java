/*
 * Lazily builds a singleton index of named resources packed into the numbered class-path files
 * /resource.1, /resource.2 and so on, stopping at the first number with no file. Each file starts
 * with entries made of a UTF name, a char offset and a char length, ended by the name *EOF*.
 * Lookups search the names linearly, then reopen the owning file, skip to the offset and read
 * exactly that many bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceCache {
    private static ResourceCache instance;

    /**
     * Number of index entries read; every index array holds at most 200.
     */
    private int count;
    public String[] names;
    private short[] resourceIds;
    private char[] offsets;
    private char[] lengths;
    private byte[][] data;

    public static ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
            instance.loadIndex();
        }
        return instance;
    }

    public static Image createFilledImage(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    public final Image createImage(int width, int height) {
        return createFilledImage(width, height, 0xff000000);
    }

    private void loadIndex() {
        count = 0;
        names = new String[200];
        resourceIds = new short[200];
        offsets = new char[200];
        lengths = new char[200];
        data = new byte[200][];

        short resourceId = 1;
        InputStream in = getClass().getResourceAsStream("/resource." + 1);
        while (in != null) {
            DataInputStream data = new DataInputStream(in);
            // Entries from all files share one index, each tagged with the number of its file.
            while (readEntry(resourceId, data)) {
                // keep reading until sentinel or EOF
            }
            try {
                data.close();
            } catch (IOException e) {
            }
            resourceId++;
            in = getClass().getResourceAsStream("/resource." + resourceId);
        }

        // The trimmed size is found by scanning for the first null name rather than taken from
        // count.
        int i = 0;
        while (i < names.length && names[i] != null) {
            i++;
        }

        short[] newResourceIds = new short[i];
        char[] newOffsets = new char[i];
        char[] newLengths = new char[i];

        for (int j = 0; j < newResourceIds.length; j++) {
            newResourceIds[j] = resourceIds[j];
            newOffsets[j] = offsets[j];
            newLengths[j] = lengths[j];
        }

        resourceIds = newResourceIds;
        offsets = newOffsets;
        lengths = newLengths;
    }

    private boolean readEntry(short resourceId, DataInputStream data) {
        try {
            resourceIds[count] = resourceId;
            names[count] = data.readUTF();
            // The sentinel's name is stored, but count is not advanced, so the next file's first
            // entry overwrites it.
            if (names[count].equals("*EOF*")) {
                return false;
            }
            // readChar yields unsigned 16-bit values, so offsets and lengths range over 0..65535.
            offsets[count] = data.readChar();
            lengths[count] = data.readChar();
            count++;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private byte[] loadResource(String name) {
        int index = indexOf(name);
        if (index == -1) {
            return null;
        }
        return readData(index);
    }

    /**
     * Returns -1 for an unknown name, or when a null name is reached before count.
     */
    private int indexOf(String name) {
        for (int i = 0; i < count; i++) {
            if (names[i] == null) {
                return -1;
            }
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    private byte[] readData(int index) {
        // A filled data slot is returned as is; otherwise the file is reopened for the read.
        if (data[index] != null) {
            return data[index];
        }
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/resource." + resourceIds[index]));
        byte[] bytes = new byte[lengths[index]];
        try {
            stream.skip(offsets[index]);
            int read = stream.read(bytes);
            // A single read may return fewer bytes than asked, so reading repeats until the full
            // length has arrived.
            while (read < lengths[index]) {
                read += stream.read(bytes, read, lengths[index] - read);
            }
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    public final void clearCache() {
        for (int i = 0; i < count; i++) {
            if (names[i] == null) {
                break;
            }
            data[i] = null;
        }
    }

    /**
     * The name must be in the index, because loadResource returns null otherwise.
     */
    public final GameImage getImage(String name) {
        byte[] bytes = loadResource(name);
        return GameImage.fromBytes(bytes, 0, bytes.length);
    }

    public final byte[] getResource(String name) {
        return loadResource(name);
    }
}
