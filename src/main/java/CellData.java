/**
 * Plain record of one cell: edge coordinates, draw offsets, flags and a code, all set by the
 * constructor; width, height and visible start at zero, zero and false for other code to fill in.
 */
final class CellData extends ResourceLoader {
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short offsetX;
    public short offsetY;
    public short flags;
    public int code;
    public short width;
    public short height;
    public boolean visible;

    CellData(short left, short top, short right, short bottom,
             short offsetX, short offsetY, short flags, int code) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.flags = flags;
        this.code = code;
    }
}
