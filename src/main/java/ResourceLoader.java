/*
 * Holds the engine's shared static settings and its low-level input helpers. The game assigns the
 * geometry fields for the screen, tile sheet, map view and clip, and the loading fields, before
 * drawing. Images are decoded from classpath resources once and cached by name. The value helpers
 * read and write little-endian integers and length-prefixed strings, and writeValue and
 * writeString produce what readCount and readString parse back.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
    // ── Screen and tile sheet (PaletteBitmap), set by the game ───────────
    public static int        screenWidth;
    public static int        screenHeight;
    public static int        tileWidth;
    public static int        tileHeight;
    public static int        marginLeft;
    public static int        marginTop;
    public static int        marginRight;
    public static int        marginBottom;

    // ── Map view and clip (TileMap), set by the game ─────────────────────
    public static int        viewWidth;
    public static int        viewHeight;
    public static int        altViewWidth;
    public static int        altViewHeight;
    public static int        offsetX;
    public static int        offsetY;
    public static int        clipLeft;
    public static int        clipTop;
    public static int        clipRight;
    public static int        clipBottom;
    public static int        loadMask;

    // ── Loading state ────────────────────────────────────────────────────
    public static short      formatVersion;
    public static boolean    loading;
    public static boolean    busy;
    public static boolean    drawing;
    public static int        progress;
    public static CellRef[]  cells;
    /**
     * Holds decoded images keyed by resource name. Only successful loads are stored, and
     * clearCache empties it.
     */
    private static Hashtable images = new Hashtable();

    // ── Resources ────────────────────────────────────────────────────────

    public static InputStream openResource(String name) {
        // Returns null rather than throwing when the name is not on the classpath. Names start
        // with a slash, as in /map, so they resolve from the classpath root.
        return ResourceLoader.class.getResourceAsStream(name);
    }

    public static Image loadImage(String name, Image fallback) {
        Image image = (Image) images.get(name);
        if (image != null) {
            return image;
        }
        try {
            InputStream in = openResource(name);
            if (in == null) {
                // Failures return the fallback without caching it, so a later call with the same
                // name tries the resource again.
                return fallback;
            }
            image = Image.createImage(in);
            in.close();
        } catch (Exception e) {
            return fallback;
        }
        images.put(name, image);
        return image;
    }

    public static void clearCache() {
        images.clear();
    }

    public static void reportProgress(int percent) {
        progress = percent;
    }

    // ── Little-endian values ─────────────────────────────────────────────
    // readValue reads the 16-bit fields of .bin, BMP and SPRT files; readCount
    // reads the 32-bit values that writeValue writes (the app list).

    public static int readValue(InputStream in) throws IOException {
        // Reads two bytes, low byte first: 0x34 then 0x12 give 0x1234.
        return in.read() & 0xff | (in.read() & 0xff) << 8;
    }

    public static int readCount(InputStream in) throws IOException {
        return readBytes(in, 4);
    }

    public static void writeValue(ByteArrayOutputStream out, int value) {
        writeBytes(out, value, 4);
    }

    /**
     * Loops because read may return fewer bytes than asked. If the stream ends before length
     * bytes, it throws EOFException.
     */
    public static void readFully(InputStream in, byte[] buf, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buf, offset, length);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
            length -= n;
        }
    }

    public static String readString(InputStream in, int lengthBytes, int charBytes) throws IOException {
        // The count takes lengthBytes bytes and each character takes charBytes bytes, so both must
        // match the values writeString used.
        int length = readBytes(in, lengthBytes);
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) readBytes(in, charBytes));
        }
        return sb.toString();
    }

    public static void writeString(ByteArrayOutputStream out, String s, int lengthBytes, int charBytes) {
        // With lengthBytes 2 and charBytes 1, a three-character string starts with 03 00, then one
        // byte per character. At charBytes 1, characters above 0xFF lose their high byte.
        writeBytes(out, s.length(), lengthBytes);
        for (int i = 0; i < s.length(); i++) {
            writeBytes(out, s.charAt(i), charBytes);
        }
    }

    /**
     * Assembles count bytes little-endian, shifting byte i by 8·i. With count 4 the top byte
     * reaches the sign bit, so FD FF FF FF reads back as -3.
     */
    private static int readBytes(InputStream in, int count) throws IOException {
        byte[] b = new byte[count];
        readFully(in, b, 0, count);
        int value = 0;
        for (int i = 0; i < count; i++) {
            value |= (b[i] & 0xff) << (i << 3);
        }
        return value;
    }

    private static void writeBytes(ByteArrayOutputStream out, int value, int count) {
        for (int i = 0; i < count; i++) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so shifting by 8·i emits byte
            // i; -3 with count 4 writes FD FF FF FF.
            out.write(value >> (i << 3));
        }
    }
}
