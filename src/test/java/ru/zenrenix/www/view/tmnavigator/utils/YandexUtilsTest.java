/*
 * Checks that a lon/lat point comes back within 1e-9 after a trip to Mercator and back. It also
 * checks that the point lies inside the zoom-10 tile that YandexUtils finds for it, using the
 * tile's corners as bounds.
 */
package ru.zenrenix.www.view.tmnavigator.utils;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class YandexUtilsTest {

	@Test
	public void aPointComesBackFromMercatorAndLiesInItsTile() {
		double[] lonLat = {37.62, 55.75};
		double[] mercator = YandexUtils.geoToMercator(lonLat);
		assertArrayEquals(lonLat, YandexUtils.mercatorToGeo(mercator), 1e-9);

		long[] tile = YandexUtils.getTile(YandexUtils.mercatorToTiles(mercator), 10);
		double[] nw = corner(tile);
		// The tile one step east and one step south has, as its north-west corner, this tile's
		// south-east corner.
		double[] se = corner(new long[]{tile[0] + 1, tile[1] + 1});
		assertTrue(nw[0] <= lonLat[0] && lonLat[0] < se[0]);
		// Latitude falls going south, so the north-west corner's latitude is the upper bound and
		// the next tile's is the strict lower bound.
		assertTrue(nw[1] >= lonLat[1] && lonLat[1] > se[1]);
	}

	/** The north-west corner of the tile as the overlay works it out, {lon, lat}. */
	private static double[] corner(long[] tile) {
		double[] tiles = YandexUtils.ReGetTile(tile, 10);
		return YandexUtils.mercatorToGeo(YandexUtils.tileToMercator(new long[]{(long) tiles[0], (long) tiles[1]}));
	}
}
