/*
 * Software framebuffer of packed RGB ints that the drawing methods write into, each bounded by a
 * clip rectangle set with setClip. fillRect, drawRect and drawLine paint the current color chosen
 * by setColor. fillRect blends instead of overwriting while PaletteBitmap.blendEnabled is set.
 * drawImage copies another buffer opaquely, and draw pushes the finished pixels to an LCDUI
 * Graphics with drawRGB.
 */
import javax.microedition.lcdui.Graphics;

public final class PixelBuffer {
    /**
     * Row-major, so pixel (x, y) sits at index y * width + x; drawRGB is called with processAlpha
     * false, so the top byte is not used as alpha.
     */
    public int[]    pixels;
    public int      width;
    public int      height;
    /**
     * clipX and clipY are inclusive and clipRight and clipBottom are exclusive; the constructor
     * leaves the clip covering the whole buffer.
     */
    public int      clipX;
    public int      clipY;
    public int      clipRight;
    public int      clipBottom;
    int             color;

    public PixelBuffer(int w, int h) {
        width     = w;
        clipRight = w;
        height    = h;
        clipBottom    = h;
        pixels    = new int[width * height];
    }

    /**
     * Clamps the rectangle to the buffer before storing it. For example, on a 100x100 buffer
     * setClip(-5, 10, 20, 30) trims x to 0 and w to 15, giving columns 0..14 and rows 10..39. A
     * rectangle lying wholly outside ends with a negative size and collapses to an empty clip at
     * x, y.
     */
    public final void setClip(int x, int y, int w, int h) {
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        if (x + w > width)  { w = width  - x; }
        if (y + h > height) { h = height - y; }
        if (w < 0 || h < 0) { w = 0; h = 0; }
        clipX      = x;
        clipY      = y;
        clipRight     = x + w;
        clipBottom     = y + h;
    }

    public final void draw(Graphics g, int destX, int destY, int srcX, int srcY, int drawW, int drawH) {
        // Always draws from the top-left of the buffer; srcX/srcY are not used
        g.drawRGB(pixels, 0, width, destX, destY, drawW, drawH, false);
    }

    public final void setColor(int r, int g, int b) {
        // Each component must be 0..255 or it spills into the neighbouring channel; (255, 128, 0)
        // gives 0xFF8000.
        color = r << 16 | g << 8 | b;
    }

    public final void fillRect(int x, int y, int w, int h) {
        // Cutting the left or top edge can drive w or h to zero or below, in which case the loops
        // below simply run no times.
        if (x < clipX)  { w -= clipX  - x; x = clipX;  }
        if (y < clipY)  { h -= clipY  - y; y = clipY;  }
        if (x + w > clipRight)     { w = clipRight    - x; if (w <= 0) { return; } }
        if (y + h > clipBottom)     { h = clipBottom    - y; if (h <= 0) { return; } }
        int start = y * width + x;
        int idx;
        // In blend mode each covered pixel is replaced by PaletteBitmap.blendPixel of the current
        // color and the pixel already there.
        if (PaletteBitmap.blendEnabled) {
            for (int row = 0; row < h; row++) {
                idx = start + row * width;
                for (int col = 0; col < w; col++) {
                    pixels[idx] = PaletteBitmap.blendPixel(color, pixels[idx]);
                    idx++;
                }
            }
        } else {
            for (int row = 0; row < h; row++) {
                idx = start + row * width;
                for (int col = 0; col < w; col++) {
                    pixels[idx++] = color;
                }
            }
        }
    }

    /**
     * Draws a one-pixel outline as four fills; the side columns cover only h - 2 rows so no corner
     * is painted twice, which keeps each pixel blended once. With (2, 3, 4, 3) the top row is y =
     * 3, x = 2..5, the bottom row y = 5, and the sides are x = 2 and x = 5 at y = 4.
     */
    public final void drawRect(int x, int y, int w, int h) {
        fillRect(x,           y + 1, 1,     h - 2);
        fillRect(x,           y,     w,     1);
        fillRect(x + w - 1,  y + 1, 1,     h - 2);
        fillRect(x,           y + h - 1, w, 1);
    }

    /**
     * Integer Bresenham line from (x1, y1) to (x2, y2), both ends included, in the current color.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        // Both end points lie on the same outer side of the clip rectangle
        boolean outside = x1 < clipX && x2 < clipX
                || y1 < clipY && y2 < clipY
                || x1 >= clipRight && x2 >= clipRight
                || y1 >= clipBottom && y2 >= clipBottom;
        if (!outside || x1 < clipX || x1 > clipRight || y1 < clipY || y1 > clipBottom) {
            int dy = y2 - y1;
            int dx = x2 - x1;
            int yStep;
            int rowStep;
            // rowStep moves the pixel index one whole row up or down, in step with y1.
            if (dy < 0) { dy = -dy; rowStep = -width; yStep = -1; }
            else           { rowStep =  width;         yStep =  1; }
            int xStep;
            if (dx < 0)    { dx = -dx; xStep = -1; }
            else           { xStep =  1; }
            // Doubling both deltas keeps the half-step term (dx >> 1 or dy >> 1) an exact integer.
            dy <<= 1;
            dx <<= 1;
            int idx = y1 * width + x1;
            // The start point is written only when it lies inside the buffer.
            if (x1 >= 0 && y1 >= 0 && x1 < width && y1 < height) {
                pixels[idx] = color;
            }
            int error;
            // X-major case: x advances every step and y only when the error is non-negative. For
            // (0,0) to (4,2), dx = 8 and dy = 4, error starts at 0, and the pixels are (0,0),
            // (1,1), (2,1), (3,2), (4,2).
            if (dx > dy) {
                error = dy - (dx >> 1);
                while (x1 != x2) {
                    if (error >= 0) { idx += rowStep; y1 += yStep; error -= dx; }
                    idx += xStep;
                    x1   += xStep;
                    error  += dy;
                    // Each later pixel must lie inside both the buffer and the clip rectangle.
                    if (x1 >= 0 && y1 >= 0 && x1 < width && y1 < height && x1 >= clipX && x1 < clipRight && y1 >= clipY && y1 < clipBottom) {
                        pixels[idx] = color;
                    }
                }
            } else {
                // Y-major mirror of the loop above, with the roles of x and y swapped.
                error = dx - (dy >> 1);
                while (y1 != y2) {
                    if (error >= 0) { idx += xStep; x1 += xStep; error -= dy; }
                    idx += rowStep;
                    y1   += yStep;
                    error  += dx;
                    if (x1 >= 0 && y1 >= 0 && x1 < width && y1 < height && x1 >= clipX && x1 < clipRight && y1 >= clipY && y1 < clipBottom) {
                        pixels[idx] = color;
                    }
                }
            }
        }
    }

    /**
     * Copies all of src with its top-left at (x, y), first trimmed to this buffer's clip and then
     * to src's bounds; pixels are overwritten, never blended. With clipX 0, x = -3 and a source 10
     * wide, d = -3 gives cpyW 7, srcX 3 and destX 0.
     */
    public final void drawImage(PixelBuffer src, int x, int y) {
        int srcX = 0;
        int srcY = 0;
        int cpyW = src.width;
        int cpyH = src.height;
        int destX = x;
        int destY = y;
        PixelBuffer srcBuf = src;
        PixelBuffer me        = this;
        int d;
        if (destY < me.clipY) {
            d     = destY - me.clipY;
            cpyH += d;
            srcY -= d;
            destY  = me.clipY;
        }
        if (destX < me.clipX) {
            d     = destX - me.clipX;
            cpyW += d;
            srcX -= d;
            destX  = me.clipX;
        }
        if (destX + cpyW > me.clipRight) {
            cpyW = me.clipRight - destX;
        }
        if (destY + cpyH > me.clipBottom) {
            cpyH = me.clipBottom - destY;
        }
        if (srcX < 0) { cpyW += srcX; destX -= srcX; srcX = 0; }
        if (srcY < 0) { cpyH += srcY; destY -= srcY; srcY = 0; }
        if (srcX + cpyW > srcBuf.width)  { cpyW = srcBuf.width  - srcX; }
        if (srcY + cpyH > srcBuf.height) { cpyH = srcBuf.height - srcY; }
        // A clip that leaves no width or height copies nothing.
        if (cpyW > 0 && cpyH > 0) {
            int[] srcPixels = srcBuf.pixels;
            int srcStride  = srcBuf.width;
            int dstStride  = me.width;
            for (int row = 0; row < cpyH; row++) {
                int si = (srcY + row) * srcStride + srcX;
                int di = destX + (destY + row) * dstStride;
                for (int col = 0; col < cpyW; col++) {
                    me.pixels[di++] = srcPixels[si++];
                }
            }
        }
    }
}
