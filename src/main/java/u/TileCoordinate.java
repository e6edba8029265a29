/*
 * An immutable x, y and zoom triple, kept as given with no range checks.
 */
package u;

public final class TileCoordinate {

    public final int x;
    public final int y;
    public final int zoom;

    public TileCoordinate(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
