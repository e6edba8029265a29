/*
 * An immutable latitude and longitude pair, stored as given with no range checks.
 */
package u;

public final class MercatorPoint {

    public final double latitude;
    public final double longitude;

    public MercatorPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
