package serendipity.util;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import u.MercatorPoint;
import u.TileCoordinate;

/**
 * Converts a LatLng into map tile coordinates and holds the geohash base32 alphabet and bit values.
 */
public abstract class TileMath {

    public static final char[] GEOHASH_BASE32 = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'b', 'c', 'd', 'e', 'f', 'g',
            'h', 'j', 'k', 'm', 'n', 'p', 'q', 'r',
            's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
    };

    public static final int[] GEOHASH_BIT_VALUES = {
            0b10000, 0b01000, 0b00100, 0b00010, 0b00001
    };

    /**
     * Converts a LatLng into a TileCoordinate object
     *
     * @param latLng to convert to a TileCoordinate
     * @param zoom   the zoom level of the tile
     * @return a TileCoordinate from given LatLng
     */
    public static TileCoordinate latLngToTile(LatLng latLng, int zoom) {
        double latCalc = latLng.getLatitude();
        double lngCalc = latLng.getLongitude();

        // Out-of-range coordinates are replaced by a fixed fallback point, and a latitude past the
        // projection's edge (about 85.05 degrees) is held at the edge
        MercatorPoint mercatorPoint = lngCalc >= -180.0 && lngCalc <= 180.0 && latCalc >= -90.0 && latCalc <= 90.0 ?
                new MercatorPoint(Math.max(-85.05112878, Math.min(85.05112878, latCalc)), lngCalc) :
                new MercatorPoint(-77.8499966, 166.7499971);

        double x = mercatorPoint.longitude * 2.0037508342789244E07 / 180.0 + 2.0037508342789244E07;

        double y = Math.log(Math.tan((mercatorPoint.latitude + 90.0) * Math.PI / 360.0)) / 0.017453292519943295
                * 2.0037508342789244E07 / 180.0 - 2.0037508342789244E07;
        int pixelX = Math.abs((int) Math.round(x / (156543.03392804097 / Math.pow(2.0, zoom))));
        int pixelY = Math.abs((int) Math.round(y / (156543.03392804097 / Math.pow(2.0, zoom))));
        int normalX = (int) (Math.ceil(pixelX / 256.0F) - 1.0);
        // A pixel row of 0, on the top edge, is in the first tile row
        int normalY = Math.max(0, (int) (Math.ceil(pixelY / 256.0F) - 1.0));
        normalY = (int) (Math.pow(2.0, zoom) - 1.0 - normalY);

        return new TileCoordinate(normalX, normalY, zoom);
    }

}
