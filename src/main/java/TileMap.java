import java.io.InputStream;

public final class TileMap {
    private int[]          ySizes;
    private byte[]         xValues;
    private byte[]         yValues;
    private boolean        extended = false;
    private int            xCount;
    private int            yCount;
    private PaletteBitmap[] images;
    private String         name;
    private int            count;
    public static boolean  useAltView;

    // ── Load tile definitions from file ──────────────────────────────────

    private boolean load(String name, boolean keepPalette) {
        int[] referencedSlots = null;
        try {
            this.name = name;
            InputStream in;
            if ((in = ResourceLoader.openResource(name + ".bin")) == null) {
                return false;
            }
            in.read(); // skip
            ResourceLoader.formatVersion = (short)(in.read() & 0xff);
            extended = ResourceLoader.formatVersion == 6;
            xCount = ResourceLoader.readValue(in);
            yCount = ResourceLoader.readValue(in);
            count = in.read() & 0xff;
            ySizes = new int[count];
            in.read(); // skip
            for (int i = 0; i < count; i++) {
                int size = ResourceLoader.readValue(in);
                ySizes[i] = size;
            }
            int written;
            if ((written = in.read() & 0x7f) != 0) {
                referencedSlots = new int[written];
                for (int i = 0; i < written; i++) {
                    referencedSlots[i] = ResourceLoader.readValue(in);
                }
            }
            int units1 = 5;  // units per col in xValues
            int units2 = 4;  // units per row in yValues
            if (extended) {
                units1 = 7;
                units2 = 6;
            }
            xValues = new byte[xCount * units1];
            yValues = new byte[yCount * units2];
            int bufSize = yCount;
            if (xCount > bufSize) {
                bufSize = xCount;
            }
            byte[] colBuf = new byte[bufSize];
            for (int u = 0; u < units1; u++) {
                ResourceLoader.readFully(in, colBuf, 0, xCount);
                for (int c = 0; c < xCount; c++) {
                    xValues[c * units1 + u] = colBuf[c];
                }
            }
            for (int u = 0; u < units2; u++) {
                ResourceLoader.readFully(in, colBuf, 0, yCount);
                for (int r = 0; r < yCount; r++) {
                    yValues[r * units2 + u] = colBuf[r];
                }
            }
            in.close();
            if (!keepPalette) {
                ResourceLoader.clearCache();
                ResourceLoader.cells = null;
                ResourceLoader.cells = new CellRef[written];
                for (int i = 0; i < written; i++) {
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
        if (!load(name, keepPalette)) {
            return;
        }
        images = new PaletteBitmap[count];
        loadImages();
    }

    // ── Ensure required images are loaded ────────────────────────────────

    public final void loadImages() {
        int needed = 0;
        for (int i = 0; i < count; i++) {
            int slot = ySizes[i];
            int filter;
            if ((filter = ResourceLoader.loadMask & 1 << slot) == 0 && slot != 65535) {
                images[i] = null;
            } else if (images[i] == null) {
                needed++;
            }
        }
        boolean didBeginLoad = false;
        if (!ResourceLoader.loading) {
            ResourceLoader.loading = true;
            didBeginLoad = true;
        }
        for (int i = 0; i < count; i++) {
            int slot = ySizes[i];
            int filter;
            if ((filter = ResourceLoader.loadMask & 1 << slot) != 0 || slot == 65535) {
                String filename = name + i + ".rls";
                int pct;
                if (didBeginLoad) {
                    pct = i * 100 / count;
                } else {
                    pct = 20 + i * 20 / count;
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

    private int getSlot(int slotIndex) {
        int base = slotIndex << 2;
        return ((yValues[base + 2] & 0xff | yValues[base + 3] << 8) & 0xfff) * 5;
    }

    public final int getOffsetX(int slotIndex) {
        int base = slotIndex << 2;
        int v = yValues[base] & 0xff;
        if ((yValues[base + 3] & 0x40) != 0) {
            v |= 0xffffff00;
        }
        return -v;
    }

    public final int getOffsetY(int slotIndex) {
        int base = slotIndex << 2;
        int v = yValues[base + 1] & 0xff;
        if ((yValues[base + 3] & 0x80) != 0) {
            v |= 0xffffff00;
        }
        return -v;
    }

    public final int getWidth(int slotIndex) {
        int idx = getSlot(slotIndex);
        return xValues[idx + 2] & 0xff;
    }

    public final int getHeight(int slotIndex) {
        int idx = getSlot(slotIndex);
        return xValues[idx + 3] & 0xff;
    }

    // ── Clip against the global clip rectangle and apply it to the target ─

    public static boolean clipAndDraw(PixelBuffer target, int drawX, int drawY, int drawW, int drawH) {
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
            if (drawW <= 0 || drawH <= 0) {
                return false;
            }
        }
        target.setClip(drawX, drawY, drawW, drawH);
        return true;
    }

    // ── Main render entry ────────────────────────────────────────────────

    public final void paintTile(PixelBuffer target, int slotIndex, int screenX, int screenY, boolean useClip) {
        if (slotIndex < 0 || slotIndex >= yCount) {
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
        int idx   = getSlot(slotIndex);
        int drawW = xValues[idx + 2] & 0xff;
        int drawH = xValues[idx + 3] & 0xff;
        int flagA = yValues[(slotIndex << 2) + 3];
        int mode  = flagA >> 4 & 3;
        if (drawW <= 0) {
            return;
        }
        int offX  = getOffsetX(slotIndex);
        int offY  = getOffsetY(slotIndex);
        int calcW = drawW, calcH = drawH;
        int dx = screenX + offX;
        int dy = screenY + offY;
        int outX = dx;
        int outY = dy;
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
            if (!useAltView) {
                dx   += ResourceLoader.offsetX;
                dy   += ResourceLoader.offsetY;
                outX += ResourceLoader.offsetX;
                outY += ResourceLoader.offsetY;
            }
            if (!clipAndDraw(target, outX, outY, drawW, drawH)) {
                return;
            }
            int imgIdx = xValues[idx + 4] & 0xff;
            if (images[imgIdx] == null) {
                return;
            }
            int blob = (xValues[idx]     & 0xff & 0xff)
                     + ((xValues[idx + 1] & 0xff & 0xff) << 8);
            switch (mode) {
                case 0:
                    images[imgIdx].drawRle(target, dx, dy, blob, mode, useClip);
                    break;
                case 1:
                    images[imgIdx].drawRle(target, dx + calcW, dy, blob, mode, useClip);
                    break;
                case 2:
                    images[imgIdx].drawRle(target, dx, dy + calcH, blob, mode, useClip);
                    break;
                case 3:
                    images[imgIdx].drawRle(target, dx + calcW, dy + calcH, blob, mode, useClip);
                    break;
                default:
                    break;
            }
        }
    }
}
