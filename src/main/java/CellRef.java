/**
 * Bundles a TileMap with an int slot; only same-package code can construct one, and both fields
 * stay publicly reassignable.
 */
public final class CellRef {
    public TileMap  map;
    public int      slot;

    CellRef(TileMap map, int slot) {
        this.map  = map;
        this.slot = slot;
    }
}
