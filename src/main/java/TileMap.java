/*
 * Loads a tile set from name + ".bin" and draws its slots into a PixelBuffer. load reads a header
 * and two byte tables stored column by column, transposes them into row-major frame and slot
 * records, and may rebuild ResourceLoader.cells. loadImages then loads the images named name +
 * index + ".rls" whose group bit is set in ResourceLoader.loadMask. paintTile maps a slot to its
 * frame record, positions and clips it against the view and the global clip, and hands it to the
 * image's drawRle. Much of the state shared with other code, such as view sizes, offsets, clip
 * edges and loading flags, lives in static fields of ResourceLoader.
 */
import java.io.InputStream;

public final class TileMap {
    /**
     * Group number of each image, tested as a bit of ResourceLoader.loadMask; 65535 means always
     * load.
     */
    private int[]          imageGroups;
    /**
     * As paintTile reads it, each frame record holds a little-endian frame number in bytes 0 and
     * 1, width in 2, height in 3 and the image index in 4.
     */
    private byte[]         frameTable;
    /**
     * As the accessors read it, each slot record sits at slotIndex * 4 and holds offset bytes in 0
     * and 1, a 12-bit frame index in byte 2 plus the low nibble of byte 3, and sign and mode bits
     * in the high nibble of byte 3.
     */
    private byte[]         slotTable;
    private boolean        extended = false;
    private int            frameCount;
    private int            slotCount;
    private PaletteBitmap[] images;
    private String         name;
    private int            imageCount;
    /**
     * Shared by every map: selects the alternate view size and leaves out the global draw offset.
     */
    public static boolean  useAltView;

    // ── Load tile definitions from file ──────────────────────────────────

    private boolean load(String name, boolean keepPalette) {
        // Header order: one skipped byte, the format version, frame and slot counts, an image
        // count, another skipped byte, one group per image, then a reference count and the
        // referenced slot numbers. A missing file or any read error returns false.
        int[] referencedSlots = null;
        try {
            this.name = name;
            InputStream in;
            if ((in = ResourceLoader.openResource(name + ".bin")) == null) {
                return false;
            }
            in.read(); // skip
            // Stored globally, so later readers in ResourceLoader see this file's version.
            ResourceLoader.formatVersion = (short)(in.read() & 0xff);
            extended = ResourceLoader.formatVersion == 6;
            frameCount = ResourceLoader.readValue(in);
            slotCount = ResourceLoader.readValue(in);
            imageCount = in.read() & 0xff;
            imageGroups = new int[imageCount];
            in.read(); // skip
            for (int i = 0; i < imageCount; i++) {
                imageGroups[i] = ResourceLoader.readValue(in);
            }
            int referenceCount;
            // Only the low seven bits count, so there are at most 127 references.
            if ((referenceCount = in.read() & 0x7f) != 0) {
                referencedSlots = new int[referenceCount];
                for (int i = 0; i < referenceCount; i++) {
                    referencedSlots[i] = ResourceLoader.readValue(in);
                }
            }
            int frameBytes = 5;  // bytes per frame in frameTable
            int slotBytes  = 4;  // bytes per slot in slotTable
            if (extended) {
                frameBytes = 7;
                slotBytes  = 6;
            }
            frameTable = new byte[frameCount * frameBytes];
            slotTable = new byte[slotCount * slotBytes];
            // Sized for the larger count so one buffer can hold a column of either table.
            int bufSize = slotCount;
            if (frameCount > bufSize) {
                bufSize = frameCount;
            }
            byte[] colBuf = new byte[bufSize];
            // The file stores byte u of every frame together, then byte u + 1, and so on. With
            // five bytes per frame, byte 2 of frame 1 lands at frameTable[1 * 5 + 2] = 7.
            for (int u = 0; u < frameBytes; u++) {
                ResourceLoader.readFully(in, colBuf, 0, frameCount);
                for (int c = 0; c < frameCount; c++) {
                    frameTable[c * frameBytes + u] = colBuf[c];
                }
            }
            for (int u = 0; u < slotBytes; u++) {
                ResourceLoader.readFully(in, colBuf, 0, slotCount);
                for (int r = 0; r < slotCount; r++) {
                    slotTable[r * slotBytes + u] = colBuf[r];
                }
            }
            in.close();
            // Unless keepPalette is set, clears ResourceLoader's cache and replaces the global
            // cells with one CellRef per referenced slot of this map.
            if (!keepPalette) {
                ResourceLoader.clearCache();
                ResourceLoader.cells = new CellRef[referenceCount];
                for (int i = 0; i < referenceCount; i++) {
                    ResourceLoader.cells[i] = new CellRef(this, referencedSlots[i]);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Construction ─────────────────────────────────────────────────────

    public TileMap(String name, boolean keepPalette) {
        // On failure images is never allocated and no image is loaded.
        if (!load(name, keepPalette)) {
            return;
        }
        images = new PaletteBitmap[imageCount];
        loadImages();
    }

    // ── Ensure required images are loaded ────────────────────────────────

    public final void loadImages() {
        int needed = 0;
        // First pass drops images whose group bit is clear and counts enabled images not yet
        // loaded, so progress is reported only when something will actually load.
        for (int i = 0; i < imageCount; i++) {
            int group = imageGroups[i];
            // Java uses only the low five bits of a shift count, so group 65535 would test bit 31;
            // the explicit 65535 check loads such images regardless of the mask.
            if ((ResourceLoader.loadMask & 1 << group) == 0 && group != 65535) {
                images[i] = null;
            } else if (images[i] == null) {
                needed++;
            }
        }
        boolean didBeginLoad = false;
        // The loading flag is claimed only when no load is already running, and only the claimer
        // clears the flags at the end.
        if (!ResourceLoader.loading) {
            ResourceLoader.loading = true;
            didBeginLoad = true;
        }
        for (int i = 0; i < imageCount; i++) {
            int group = imageGroups[i];
            if ((ResourceLoader.loadMask & 1 << group) != 0 || group == 65535) {
                String filename = name + i + ".rls";
                int pct;
                // A standalone load reports 0 to 99 percent, a nested one 20 to 39; with four
                // images at i = 2 that is 50 and 30.
                if (didBeginLoad) {
                    pct = i * 100 / imageCount;
                } else {
                    pct = 20 + i * 20 / imageCount;
                }
                if (needed != 0) {
                    ResourceLoader.reportProgress(pct);
                }
                if (images[i] == null) {
                    images[i] = PaletteBitmap.load(filename);
                }
            }
        }
        if (didBeginLoad) {
            ResourceLoader.loading = false;
            ResourceLoader.busy = false;
            ResourceLoader.drawing = false;
        }
    }

    // ── Low-level accessors ───────────────────────────────────────────────

    private int frameRecord(int slotIndex) {
        // The int shift sign-extends byte 3, but the 0xfff mask removes it. Bytes 0x34 and 0x12
        // give frame index 0x234 = 564 and byte offset 2820.
        int base = slotIndex << 2;
        return ((slotTable[base + 2] & 0xff | slotTable[base + 3] << 8) & 0xfff) * 5;
    }

    public final int getOffsetX(int slotIndex) {
        // The byte is widened to a signed value using bit 6 of byte 3 as its sign, then negated:
        // 0x10 with the bit clear gives -16, and 0xF0 with it set gives 16.
        int base = slotIndex << 2;
        int v = slotTable[base] & 0xff;
        if ((slotTable[base + 3] & 0x40) != 0) {
            v |= 0xffffff00;
        }
        return -v;
    }

    public final int getOffsetY(int slotIndex) {
        // Same as getOffsetX, but uses byte 1 and bit 7 of byte 3.
        int base = slotIndex << 2;
        int v = slotTable[base + 1] & 0xff;
        if ((slotTable[base + 3] & 0x80) != 0) {
            v |= 0xffffff00;
        }
        return -v;
    }

    public final int getWidth(int slotIndex) {
        int idx = frameRecord(slotIndex);
        // Width and height are single unsigned bytes, 0..255.
        return frameTable[idx + 2] & 0xff;
    }

    public final int getHeight(int slotIndex) {
        int idx = frameRecord(slotIndex);
        return frameTable[idx + 3] & 0xff;
    }

    // ── Clip against the global clip rectangle and apply it to the target ─

    public static boolean clipAndDraw(PixelBuffer target, int drawX, int drawY, int drawW, int drawH) {
        // All four global edges at zero means there is no global clip; right and bottom act as
        // exclusive edges.
        if (ResourceLoader.clipLeft != 0 || ResourceLoader.clipRight != 0 || ResourceLoader.clipTop != 0 || ResourceLoader.clipBottom != 0) {
            int rClipL = ResourceLoader.clipLeft;
            if (rClipL > drawX) {
                drawW -= rClipL - drawX;
                drawX  = rClipL;
            }
            int rClipT = ResourceLoader.clipTop;
            if (rClipT > drawY) {
                drawH -= rClipT - drawY;
                drawY  = rClipT;
            }
            if (ResourceLoader.clipRight < drawX + drawW) {
                drawW = ResourceLoader.clipRight - drawX;
            }
            if (ResourceLoader.clipBottom < drawY + drawH) {
                drawH = ResourceLoader.clipBottom - drawY;
            }
            // An empty result returns false and leaves the target's clip as it was.
            if (drawW <= 0 || drawH <= 0) {
                return false;
            }
        }
        target.setClip(drawX, drawY, drawW, drawH);
        return true;
    }

    // ── Main render entry ────────────────────────────────────────────────

    public final void paintTile(PixelBuffer target, int slotIndex, int screenX, int screenY, boolean hidden) {
        // Out-of-range slots draw nothing.
        if (slotIndex < 0 || slotIndex >= slotCount) {
            return;
        }
        int viewW, viewH;
        if (!useAltView) {
            viewW = ResourceLoader.viewWidth;
            viewH = ResourceLoader.viewHeight;
        } else {
            viewW = ResourceLoader.altViewWidth;
            viewH = ResourceLoader.altViewHeight;
        }
        int idx   = frameRecord(slotIndex);
        int drawW = frameTable[idx + 2] & 0xff;
        int drawH = frameTable[idx + 3] & 0xff;
        int flags = slotTable[(slotIndex << 2) + 3];
        // Byte 3 is read signed, but shifting by 4 and masking with 3 still yields bits 4 and 5.
        int mode  = flags >> 4 & 3;
        // The width is unsigned, so only a zero width stops here.
        if (drawW <= 0) {
            return;
        }
        int offX  = getOffsetX(slotIndex);
        int offY  = getOffsetY(slotIndex);
        // The unclipped frame size is kept for the anchors the mirrored modes use.
        int frameW = drawW, frameH = drawH;
        int dx = screenX + offX;
        int dy = screenY + offY;
        int outX = dx;
        int outY = dy;
        // dx and dy stay the unclipped origin passed to drawRle, while outX, outY, drawW and drawH
        // shrink to the part inside the view. With screenX 5, offX -10 and width 20, dx is -5,
        // outX 0 and drawW 15.
        if (dx < 0) {
            drawW += dx;
            outX   = 0;
        }
        if (dy < 0) {
            drawH += dy;
            outY   = 0;
        }
        if (outY + drawH > viewH) {
            drawH = viewH - outY;
        }
        if (outX + drawW > viewW) {
            drawW = viewW - outX;
        }
        if (drawW > 0 && drawH > 0) {
            // The normal view is shifted into buffer coordinates by the global offset; the
            // alternate view is drawn at view coordinates.
            if (!useAltView) {
                dx   += ResourceLoader.offsetX;
                dy   += ResourceLoader.offsetY;
                outX += ResourceLoader.offsetX;
                outY += ResourceLoader.offsetY;
            }
            // The target clip limits drawRle to the visible part found above.
            if (!clipAndDraw(target, outX, outY, drawW, drawH)) {
                return;
            }
            int imgIdx = frameTable[idx + 4] & 0xff;
            // An image whose group is not loaded is skipped.
            if (images[imgIdx] == null) {
                return;
            }
            int frame = (frameTable[idx]     & 0xff)
                      + ((frameTable[idx + 1] & 0xff) << 8);
            // Mode 1 moves the anchor right by the full frame width, mode 2 down by the full
            // height and mode 3 both; the mode itself is also passed to drawRle.
            switch (mode) {
                case 0:
                    images[imgIdx].drawRle(target, dx, dy, frame, mode, hidden);
                    break;
                case 1:
                    images[imgIdx].drawRle(target, dx + frameW, dy, frame, mode, hidden);
                    break;
                case 2:
                    images[imgIdx].drawRle(target, dx, dy + frameH, frame, mode, hidden);
                    break;
                case 3:
                    images[imgIdx].drawRle(target, dx + frameW, dy + frameH, frame, mode, hidden);
                    break;
                default:
                    break;
            }
        }
    }
}
