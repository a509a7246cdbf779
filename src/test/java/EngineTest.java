/*
 * JUnit tests that drive the engine on a headless MicroEmulator host, checking exact pixel arrays
 * against hand-made fixtures, plus record-store and app-list behaviour. The geometry, view and
 * blend settings are static and shared. So reset puts them back before each test and deletes every
 * record store, which lets tests change them and run in any order. Drawing tests paint onto
 * buffers prefilled with BG, so a pixel still BG was clipped or transparent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The fixtures in src/test/resources, made by hand:
 * - map.bin: format 5, one frame (blob 0, 4x2, image 0), four slots on it: 0 plain, 1 flipped horizontally
 *   and offset by (1, 1), 2 flipped vertically, 3 flipped both ways; one image, in group 0; cells for slots 0 and 1.
 * - map0.rls: SPRT, palette black, R, G, B; one 4x2 frame. Line 0: literal R G, fill B B. Line 1: skip 1,
 *   literal with index 0 transparent: R, (transparent), G.
 * - tiles.bmp: 8-bit BMP, 4x2, palette magenta, C1, C2: two 2x2 tiles, 0 = [C1 magenta / C1 C1], 1 = [C2 C2 / C2 C1].
 * - sprite.png: RGBA 3x1: opaque FF8040, translucent 0000FF at alpha 0x80, transparent.
 */
public class EngineTest {
    static final int BG = 0x808080;
    static final int R  = 0xFF0000;
    static final int G  = 0x00FF00;
    static final int B  = 0x0000FF;
    static final int C1 = 0x112233;
    static final int C2 = 0x445566;
    static final int[] FRAME = {R, G, B, B, BG, R, BG, G};
    static final int[] BLANK = {BG, BG, BG, BG, BG, BG, BG, BG};

    @BeforeClass
    public static void startHost() {
        // Started once so the LCDUI Image and RMS RecordStore classes used below have a host.
        org.microemu.app.Headless.main(new String[0]);
    }

    @Before
    public void reset() throws Exception {
        ResourceLoader.viewWidth     = 8;
        ResourceLoader.viewHeight    = 4;
        ResourceLoader.offsetX       = 0;
        ResourceLoader.clipLeft      = 0;
        ResourceLoader.clipTop       = 0;
        ResourceLoader.clipRight     = 0;
        ResourceLoader.clipBottom    = 0;
        ResourceLoader.loadMask      = 1;
        ResourceLoader.screenWidth   = 4;
        ResourceLoader.screenHeight  = 2;
        ResourceLoader.tileWidth     = 2;
        ResourceLoader.tileHeight    = 2;
        ResourceLoader.marginLeft    = 0;
        ResourceLoader.marginTop     = 0;
        ResourceLoader.marginRight   = 0;
        TileMap.useAltView           = false;
        PaletteBitmap.blendEnabled   = false;
        // Deletes every store left by earlier tests, then has RecordStorage reload its store names
        // so it starts from the emptied set.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        RecordStorage.loadStoreNames();
    }

    static PixelBuffer buffer(int w, int h) {
        PixelBuffer buffer = new PixelBuffer(w, h);
        Arrays.fill(buffer.pixels, BG);
        return buffer;
    }

    // ── Tile map ─────────────────────────────────────────────────────────

    @Test
    public void paintsMapSlots() {
        TileMap map = new TileMap("/map", false);
        PixelBuffer buffer = buffer(8, 4);
        // Slot 1 is flipped horizontally and offset by (1, 1), so painted at (4, 0) it lands at
        // (5, 1). Its reversed rows, B B G R and G BG R BG, lose their last column at x 8, outside
        // the 8-wide view.
        map.paintTile(buffer, 0, 0, 0, false);
        map.paintTile(buffer, 1, 4, 0, false);
        assertArrayEquals(new int[] {
            R,  G,  B,  B,  BG, BG, BG, BG,
            BG, R,  BG, G,  BG, B,  B,  G,
            BG, BG, BG, BG, BG, G,  BG, R,
            BG, BG, BG, BG, BG, BG, BG, BG}, buffer.pixels);
        assertEquals(4, map.getWidth(1));
        assertEquals(2, map.getHeight(1));
        assertEquals(1, map.getOffsetX(1));
        assertEquals(1, map.getOffsetY(1));
        // Only slots 0 and 1 have cells in the fixture, so cells holds two entries, each naming
        // its map and slot.
        assertEquals(2, ResourceLoader.cells.length);
        assertSame(map, ResourceLoader.cells[1].map);
        assertEquals(1, ResourceLoader.cells[1].slot);
    }

    @Test
    public void paintsTheFourFlipModes() {
        TileMap map = new TileMap("/map", false);
        int[][] expected = {
            FRAME,
            {B, B, G, R, G, BG, R, BG},
            {BG, R, BG, G, R, G, B, B},
            {G, BG, R, BG, B, B, G, R}};
        for (int slot = 0; slot < 4; slot++) {
            PixelBuffer buffer = buffer(4, 2);
            // Painting slot 1 at (-1, -1) cancels its offset, so all four land at the origin. A
            // horizontal flip reverses each row, a vertical flip swaps the rows, and slot 3 does
            // both.
            map.paintTile(buffer, slot, slot == 1 ? -1 : 0, slot == 1 ? -1 : 0, false);
            assertArrayEquals("slot " + slot, expected[slot], buffer.pixels);
        }
    }

    @Test
    public void clipsToTheViewAndTheClipRectangle() {
        TileMap map = new TileMap("/map", false);
        ResourceLoader.viewWidth  = 2;
        ResourceLoader.viewHeight = 1;
        PixelBuffer buffer = buffer(4, 2);
        // At (-1, -1), frame row 0 is above the buffer and row 1 starts one column left. So R
        // lands at (0, 0), and G would land at (2, 0), but the 2-wide view cuts it off.
        map.paintTile(buffer, 0, -1, -1, false);
        assertArrayEquals(new int[] {R, BG, BG, BG, BG, BG, BG, BG}, buffer.pixels);

        // the alt view has its own size and no offset
        TileMap.useAltView            = true;
        ResourceLoader.altViewWidth   = 4;
        ResourceLoader.altViewHeight  = 2;
        ResourceLoader.offsetX        = 1;
        buffer = buffer(4, 2);
        map.paintTile(buffer, 0, 0, 0, false);
        assertArrayEquals(FRAME, buffer.pixels);

        TileMap.useAltView         = false;
        ResourceLoader.viewWidth   = 8;
        ResourceLoader.viewHeight  = 4;
        // With the clip at left 1 and right 3, only columns 1 and 2 keep frame pixels, so the
        // right edge is exclusive. With all four clip values at 0, as reset leaves them, tiles
        // still paint.
        ResourceLoader.clipLeft    = 1;
        ResourceLoader.clipRight   = 3;
        ResourceLoader.clipBottom  = 2;
        buffer = buffer(4, 2);
        map.paintTile(buffer, 0, 0, 0, false);
        assertArrayEquals(new int[] {BG, R, G, BG, BG, BG, R, BG}, buffer.pixels);
    }

    @Test
    public void loadsOnlyTheImagesThatLoadMaskSelects() {
        ResourceLoader.loadMask = 2;
        ResourceLoader.cells    = null;
        // The fixture's only image is in group 0. With mask 2 it is not loaded and the tile paints
        // nothing, and passing true leaves cells null.
        TileMap map = new TileMap("/map", true);
        assertNull(ResourceLoader.cells);
        PixelBuffer buffer = buffer(4, 2);
        map.paintTile(buffer, 0, 0, 0, false);
        assertArrayEquals(BLANK, buffer.pixels);

        ResourceLoader.loadMask = 1;
        // loadImages rereads the mask: 1 loads the image and 2 drops it again, hence the fresh
        // buffer before the last check.
        map.loadImages();
        map.paintTile(buffer, 0, 0, 0, false);
        assertArrayEquals(FRAME, buffer.pixels);

        ResourceLoader.loadMask = 2;
        map.loadImages();
        buffer = buffer(4, 2);
        map.paintTile(buffer, 0, 0, 0, false);
        assertArrayEquals(BLANK, buffer.pixels);
    }

    @Test
    public void aMissingMapDrawsNothing() {
        PixelBuffer buffer = buffer(4, 2);
        new TileMap("/missing", false).paintTile(buffer, 0, 0, 0, false);
        assertArrayEquals(BLANK, buffer.pixels);
    }

    // ── Blending ─────────────────────────────────────────────────────────

    @Test
    public void blendsWeightedAndClamped() {
        PaletteBitmap.setBlend(50, 50);
        PixelBuffer buffer = new PixelBuffer(2, 1);
        buffer.pixels[1] = B;
        buffer.setColor(0xFF, 0, 0);
        buffer.fillRect(0, 0, 2, 1);
        // Each channel is the fill at 50%, 0xFF·50/100 = 0x7F truncated, plus half the old pixel.
        // Black gives 0x7F0000, and blue adds 0x7F blue.
        assertArrayEquals(new int[] {0x7F0000, 0x7F007F}, buffer.pixels);
        PaletteBitmap.setBlend(100, 100);
        // Sums past 0xFF clamp: 0x80 + 0x80 = 0x100 gives 0xFF per channel. With weight -100, 0 −
        // 0x80 clamps to 0.
        assertEquals(0xFFFFFF, PaletteBitmap.blendPixel(BG, BG));
        PaletteBitmap.setBlend(0, -100);
        assertEquals(0, PaletteBitmap.blendPixel(BG, BG));
    }

    @Test
    public void blendsSprtFrames() {
        TileMap map = new TileMap("/map", false);
        PaletteBitmap.setBlend(50, 50);
        PixelBuffer buffer = buffer(8, 3);
        map.paintTile(buffer, 0, 0, 0, false);
        map.paintTile(buffer, 1, 4, 0, false);
        // Half of the frame colour plus half of BG gives 0x7F + 0x40 = 0xBF on the lit channel and
        // 0x40 on the others. Transparent pixels leave BG unblended.
        int r = 0xBF4040, g = 0x40BF40, b = 0x4040BF;
        assertArrayEquals(new int[] {
            r,  g,  b,  b,  BG, BG, BG, BG,
            BG, r,  BG, g,  BG, b,  b,  g,
            BG, BG, BG, BG, BG, g,  BG, r}, buffer.pixels);
    }

    // ── Tile sheet ───────────────────────────────────────────────────────

    @Test
    public void drawsSheetTiles() {
        PaletteBitmap tiles = PaletteBitmap.load("/tiles.bmp");
        // A 4x2 sheet of 2x2 tiles holds two tiles. Tile 0's magenta pixel stays BG.
        assertEquals(2, tiles.tileCount());
        PixelBuffer buffer = buffer(4, 2);
        tiles.drawTile(buffer, 0, 0, 0, 0, true);
        tiles.drawTile(buffer, 2, 0, 1, 0, true);
        assertArrayEquals(new int[] {C1, BG, C2, C2, C1, C1, C2, C1}, buffer.pixels);
    }

    @Test
    public void flipsAndClipsSheetTiles() {
        PaletteBitmap tiles = PaletteBitmap.load("/tiles.bmp");
        // Tile 0 is [C1 M / C1 C1]. Flip 1 mirrors columns, flip 2 swaps rows, and flip 3 does
        // both, with magenta showing as BG each time.
        int[][] expected = {{BG, C1, C1, C1}, {C1, C1, C1, BG}, {C1, C1, BG, C1}};
        for (int flip = 1; flip <= 3; flip++) {
            PixelBuffer buffer = buffer(2, 2);
            tiles.drawTile(buffer, 0, 0, 0, flip, true);
            assertArrayEquals("flip " + flip, expected[flip - 1], buffer.pixels);
        }

        ResourceLoader.marginLeft = 1;
        ResourceLoader.marginTop  = 1;
        PixelBuffer buffer = buffer(4, 2);
        // Margins clip without moving the tile: with left and top at 1, only tile 1's pixel (1,
        // 1), C1, survives in place.
        tiles.drawTile(buffer, 0, 0, 1, 0, true);
        assertArrayEquals(new int[] {BG, BG, BG, BG, BG, C1, BG, BG}, buffer.pixels);

        ResourceLoader.marginLeft  = 0;
        ResourceLoader.marginTop   = 0;
        ResourceLoader.marginRight = 3;
        buffer = buffer(4, 2);
        tiles.drawTile(buffer, 0, 0, 1, 0, true);
        tiles.drawTile(buffer, 2, 0, 1, 0, false);
        // A right margin of 3 on a 4-wide screen leaves only column 0 for the first tile. The
        // second call passes false, ignores the margins and draws all of tile 1 at (2, 0).
        assertArrayEquals(new int[] {C2, BG, C2, C2, C2, BG, C2, C1}, buffer.pixels);

        // a flipped tile cut by the screen's edge shows its flipped remainder in place
        ResourceLoader.marginRight = 0;
        buffer = buffer(4, 2);
        tiles.drawTile(buffer, -1, 0, 0, 1, true);
        tiles.drawTile(buffer, 2, -1, 0, 2, true);
        // Mirrored tile 0 is [M C1 / C1 C1], so at x -1 its C1 column fills column 0. Row-swapped
        // tile 0 is [C1 C1 / C1 M], so at y -1 only C1 and a transparent pixel reach row 0 at x 2
        // and 3.
        assertArrayEquals(new int[] {C1, BG, C1, BG, C1, BG, BG, BG}, buffer.pixels);
    }

    // ── Sprite ───────────────────────────────────────────────────────────

    @Test
    public void drawsPngSprites() {
        PixelBuffer buffer = buffer(3, 1);
        Sprite.load("/sprite.png").draw(buffer, 0, 0);
        // The transparent third pixel leaves BG, and the half-alpha blue comes out between BG and
        // blue.
        assertArrayEquals(new int[] {0xF88040, 0x4040BC, BG}, buffer.pixels);
    }

    @Test
    public void drawsBmpSpritesClippedWithoutMagenta() {
        PixelBuffer buffer = buffer(4, 2);
        // The clip covers columns 1 to 3, which hides column 0 of tiles.bmp. The magenta pixel at
        // (1, 0) is dropped as transparent.
        buffer.setClip(1, 0, 3, 2);
        Sprite.load("/tiles.bmp").draw(buffer, 0, 0);
        assertArrayEquals(new int[] {BG, BG, C2, C2, BG, C1, C2, C1}, buffer.pixels);
    }

    // ── Pixel buffer ─────────────────────────────────────────────────────

    @Test
    public void drawsShapesAndOntoGraphics() {
        PixelBuffer buffer = new PixelBuffer(4, 4);
        buffer.setColor(0x10, 0x20, 0x30);
        buffer.fillRect(0, 0, 4, 4);
        buffer.setColor(0xFF, 0, 0);
        // drawRect(0, 0, 4, 4) outlines rows and columns 0 to 3, the line paints both its ends,
        // and the dot lands on (2, 1).
        buffer.drawRect(0, 0, 4, 4);
        buffer.setColor(0, 0xFF, 0);
        buffer.drawLine(1, 1, 2, 2);
        PixelBuffer dot = new PixelBuffer(1, 1);
        dot.pixels[0] = B;
        buffer.drawImage(dot, 2, 1);
        int d = 0x102030;
        int[] expected = {R, R, R, R, R, G, B, R, R, d, G, R, R, R, R, R};
        assertArrayEquals(expected, buffer.pixels);

        Image image = Image.createImage(4, 4);
        buffer.draw(image.getGraphics(), 0, 0, 0, 0, 4, 4);
        int[] rgb = new int[16];
        image.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        for (int i = 0; i < 16; i++) {
            // getRGB returns alpha in the top byte, which is masked off before comparing.
            rgb[i] &= 0xFFFFFF;
        }
        assertArrayEquals(expected, rgb);
    }

    @Test
    public void staysInsideTheClip() {
        PixelBuffer buffer = buffer(5, 5);
        buffer.setClip(1, 1, 3, 3);
        buffer.setColor(0, 0, 0);
        buffer.drawLine(2, 2, 4, 2);
        buffer.drawLine(2, 2, 2, 4);
        // Each line starts at (2, 2) inside the 3x3 clip from (1, 1). The first two stop at column
        // or row 3, and the diagonal keeps only (1, 1) and (2, 2).
        buffer.drawLine(2, 2, 0, 0);
        int o = BG;
        assertArrayEquals(new int[] {
            o, o, o, o, o,
            o, 0, o, o, o,
            o, o, 0, 0, o,
            o, o, 0, o, o,
            o, o, o, o, o}, buffer.pixels);
        buffer.fillRect(-1, -1, 7, 7);
        assertArrayEquals(new int[] {
            o, o, o, o, o,
            o, 0, 0, 0, o,
            o, 0, 0, 0, o,
            o, 0, 0, 0, o,
            o, o, o, o, o}, buffer.pixels);

        PixelBuffer target = buffer(4, 4);
        PixelBuffer source = new PixelBuffer(3, 3);
        for (int i = 0; i < 9; i++) {
            source.pixels[i] = i;
        }
        target.setClip(1, 1, 1, 1);
        // The 1x1 clip at (1, 1) lets through only source pixel index 4, which is source (1, 1)
        // since the source is drawn at the origin.
        target.drawImage(source, 0, 0);
        assertArrayEquals(new int[] {
            o, o, o, o,
            o, 4, o, o,
            o, o, o, o,
            o, o, o, o}, target.pixels);
    }

    // ── Record storage ───────────────────────────────────────────────────

    @Test
    public void writesAndReadsRecordStores() throws Exception {
        byte[] data = {1, 2, 3};
        // Names match without a leading slash and regardless of case, so /Saves, saves and /SAVES
        // reach one store. The second write replaces its contents, so the stream ends after 4 and
        // 5.
        assertEquals(0, RecordStorage.writeStore("/Saves", data, 0, 3, false));
        assertTrue(RecordStorage.exists("saves"));
        assertArrayEquals(data, RecordStorage.readStore("/SAVES"));
        RecordStorage.writeStore("saves", new byte[] {4, 5}, 0, 2, false);
        InputStream in = RecordStorage.openStream("saves");
        assertEquals(4, in.read());
        assertEquals(5, in.read());
        assertEquals(-1, in.read());
        assertNull(RecordStorage.readStore("missing"));
    }

    // ── App list ─────────────────────────────────────────────────────────

    static void writeAppList(int version) {
        // Layout: a 32-bit version and entry count, then for each entry a name with a 2-byte
        // length and 1-byte characters, followed by three 32-bit values. lookupValue(5) later
        // returns 77, the value written after key 5.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResourceLoader.writeValue(out, version);
        ResourceLoader.writeValue(out, 2);
        ResourceLoader.writeString(out, "one", 2, 1);
        ResourceLoader.writeValue(out, 5);
        ResourceLoader.writeValue(out, 77);
        ResourceLoader.writeValue(out, 1);
        ResourceLoader.writeString(out, "two", 2, 1);
        ResourceLoader.writeValue(out, -3);
        ResourceLoader.writeValue(out, 88);
        ResourceLoader.writeValue(out, 2);
        byte[] list = out.toByteArray();
        RecordStorage.writeStore("applist", list, 0, list.length, true);
    }

    @Test
    public void looksUpAppValues() {
        RecordStorage.loadAppList();
        // With no list stored, key 0 still answers 1036 and an unknown key answers -1. The same
        // holds after loading a list without key 0.
        assertEquals(1036, RecordStorage.lookupValue(0));
        assertEquals(-1, RecordStorage.lookupValue(5));
        writeAppList(0);
        RecordStorage.loadAppList();
        assertEquals(77, RecordStorage.lookupValue(5));
        assertEquals(88, RecordStorage.lookupValue(-3));
        assertEquals(1036, RecordStorage.lookupValue(0));
        assertEquals(-1, RecordStorage.lookupValue(9));
    }

    @Test
    public void removesAnAppAndItsStores() throws Exception {
        writeAppList(0);
        RecordStore.openRecordStore("C4M5", true).closeRecordStore();
        String[] stores = {"app_5list", "app_5reg", "app_50", "app_51", "app_6reg"};
        for (int i = 0; i < stores.length; i++) {
            RecordStorage.writeStore(stores[i], new byte[] {1}, 0, 1, false);
        }
        RecordStorage.loadAppList();
        // Removing app 5 deletes C4M5 and the app_5 stores ending in list, reg, 0 and 1, but keeps
        // app_6reg. It also rewrites the list so key -3 survives, and a second removal returns
        // false.
        assertTrue(RecordStorage.removeApp(5));
        assertFalse(RecordStorage.exists("C4M5"));
        for (int i = 0; i < 4; i++) {
            assertFalse(stores[i], RecordStorage.exists(stores[i]));
        }
        assertTrue(RecordStorage.exists("app_6reg"));
        RecordStorage.loadAppList();
        assertEquals(-1, RecordStorage.lookupValue(5));
        assertEquals(88, RecordStorage.lookupValue(-3));
        assertFalse(RecordStorage.removeApp(5));
    }

    @Test
    public void anotherListVersionClearsStoresWithoutIA() throws Exception {
        RecordStore.openRecordStore("gameIA", true).closeRecordStore();
        RecordStorage.writeStore("scores", new byte[] {1}, 0, 1, false);
        writeAppList(1);
        RecordStorage.loadAppList();
        // Version 1, unlike version 0 in the other tests, makes loadAppList delete every store
        // without IA in its name, the list included, so no entry remains.
        assertTrue(RecordStorage.exists("gameIA"));
        assertFalse(RecordStorage.exists("scores"));
        assertFalse(RecordStorage.exists("applist"));
        assertEquals(-1, RecordStorage.lookupValue(5));
    }
}
