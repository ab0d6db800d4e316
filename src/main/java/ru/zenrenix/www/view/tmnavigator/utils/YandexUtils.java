/*
 * Converts between longitude/latitude, ellipsoidal Mercator metres and the pixel grid of the
 * Yandex tiles, and from pixels to tile numbers at a zoom. The chain runs geoToMercator,
 * mercatorToTiles, getTile one way, and ReGetTile, tileToMercator, mercatorToGeo back. All methods
 * are static and keep no state.
 */
package ru.zenrenix.www.view.tmnavigator.utils;

/**
 * Coordinates of the Yandex tile grid: Mercator projection on the WGS84 ellipsoid (EPSG:3395).
 * Arrays hold x first: {lon, lat}, {x, y} metres, {x, y} pixels, {x, y} tile numbers. "Tiles"
 * coordinates are pixels of 256 px tiles at zoom 23, counted from the north-west corner.
 */
public class YandexUtils {
    private static final double RADIUS = 6378137.0;
    private static final double ECCENTRICITY = 0.0818191908426;
    private static final double EQUATOR = 2 * Math.PI * RADIUS;
    /** Pixels at zoom 23: 256 * 2^23. */
    private static final double WORLD_PIXELS = 256.0 * (1L << 23);
    private static final int MAX_ZOOM = 23;

    public static double[] geoToMercator(double[] lonLat) {
        double lat = Math.toRadians(lonLat[1]);
        double eSin = ECCENTRICITY * Math.sin(lat);
        // Spherical Mercator y corrected by the eccentricity term; latitude 0 gives y 0, and y
        // grows without limit toward the poles.
        double y = RADIUS * Math.log(Math.tan(Math.PI / 4 + lat / 2) * Math.pow((1 - eSin) / (1 + eSin), ECCENTRICITY / 2));
        return new double[]{RADIUS * Math.toRadians(lonLat[0]), y};
    }

    public static double[] mercatorToGeo(double[] mercator) {
        // The inverse has no closed form: it starts from the spherical latitude and refines it a
        // fixed ten times, each pass putting the last latitude into the eccentricity term.
        double t = Math.exp(-mercator[1] / RADIUS);
        double lat = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 10; i++) {
            double eSin = ECCENTRICITY * Math.sin(lat);
            lat = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - eSin) / (1 + eSin), ECCENTRICITY / 2));
        }
        return new double[]{Math.toDegrees(mercator[0] / RADIUS), Math.toDegrees(lat)};
    }

    public static double[] mercatorToTiles(double[] mercator) {
        double scale = WORLD_PIXELS / EQUATOR;
        // Moves the origin from lon 0, lat 0 to the north-west corner and turns y downward.
        // Example: mercator {0, 0} gives {1073741824, 1073741824}, the middle of the
        // 2147483648-pixel world.
        return new double[]{(mercator[0] + EQUATOR / 2) * scale, (EQUATOR / 2 - mercator[1]) * scale};
    }

    public static double[] tileToMercator(long[] xy) {
        double scale = WORLD_PIXELS / EQUATOR;
        // The reverse of mercatorToTiles, for whole pixel values.
        return new double[]{xy[0] / scale - EQUATOR / 2, EQUATOR / 2 - xy[1] / scale};
    }

    /** The number of the tile at the zoom that holds the point. */
    public static long[] getTile(double[] tiles, int zoom) {
        double size = tileSizeAtMaxZoom(zoom);
        // Example: pixel x 1073741824 is tile 4194304 at zoom 23 and tile 0 at zoom 0, where one
        // tile spans the whole world.
        return new long[]{(long) Math.floor(tiles[0] / size), (long) Math.floor(tiles[1] / size)};
    }

    /** The north-west corner of the tile, in "tiles" coordinates. */
    public static double[] ReGetTile(long[] tileXY, int zoom) {
        double size = tileSizeAtMaxZoom(zoom);
        return new double[]{tileXY[0] * size, tileXY[1] * size};
    }

    private static double tileSizeAtMaxZoom(int zoom) {
        // A tile is 256 pixels at its own zoom, so at zoom 23 it spans 256 * 2^(23 - zoom) pixels:
        // 256 at zoom 23, 512 at zoom 22.
        return 256.0 * (1L << (MAX_ZOOM - zoom));
    }
}
