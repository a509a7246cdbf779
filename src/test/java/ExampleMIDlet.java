/*
 * Runs the engine once on start. It paints both map slots, the PNG sprite and a mirrored sheet
 * tile into a gray 8x6 buffer, then copies that onto an LCDUI image and prints each row as hex
 * RGB. Finally it stores and reads back a text record and ends itself with notifyDestroyed.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Runs the engine inside a MIDlet on MicroEmulator (see the README) with the fixtures of src/test/resources.
public final class ExampleMIDlet extends MIDlet {

    protected void startApp() {
        RecordStorage.loadStoreNames();
        RecordStorage.loadAppList();
        PixelBuffer buffer = new PixelBuffer(8, 6);
        buffer.setColor(0x80, 0x80, 0x80);
        buffer.fillRect(0, 0, 8, 6);

        // the map's two slots: slot 0 plain at (0, 0), slot 1 flipped and offset by (1, 1) from (4, 0)
        ResourceLoader.viewWidth  = 8;
        ResourceLoader.viewHeight = 4;
        ResourceLoader.loadMask   = 1;
        TileMap map = new TileMap("/map", false);
        map.paintTile(buffer, 0, 0, 0, false);
        map.paintTile(buffer, 1, 4, 0, false);
        buffer.setClip(0, 0, 8, 6);

        Sprite.load("/sprite.png").draw(buffer, 4, 4);

        // Sets the sheet geometry to match the 8x6 buffer, so tile 0 drawn at (4, 0) is not cut by
        // a screen edge.
        ResourceLoader.screenWidth  = 8;
        ResourceLoader.screenHeight = 6;
        ResourceLoader.tileWidth    = 2;
        ResourceLoader.tileHeight   = 2;
        PaletteBitmap.load("/tiles.bmp").drawTile(buffer, 0, 4, 0, 1, true);

        Image image = Image.createImage(8, 6);
        buffer.draw(image.getGraphics(), 0, 0, 0, 0, 8, 6);
        int[] rgb = new int[8 * 6];
        image.getRGB(rgb, 0, 8, 0, 0, 8, 6);
        for (int row = 0; row < 6; row++) {
            StringBuffer line = new StringBuffer("row " + row + ":");
            for (int col = 0; col < 8; col++) {
                // Masks off the alpha byte that getRGB returns, so each pixel prints as at most
                // six hex digits.
                line.append(' ').append(Integer.toHexString(rgb[row * 8 + col] & 0xffffff));
            }
            System.out.println(line);
        }

        byte[] text = "saved by the engine".getBytes();
        RecordStorage.writeStore("/Example", text, 0, text.length, false);
        // Reads the record back under a lowercase name without the slash, which reaches the same
        // store.
        System.out.println("record: " + new String(RecordStorage.readStore("example")));
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
