/*
 * Checks the map screen opened with a two-point route: both route markers appear, and a long press
 * on the first starts routing from the GPS fix at the station. The two tests point the route
 * service at different paths of the test server, so one gets a route line and the other gets the
 * failure toast.
 */
package ru.zenrenix.www.ui;

import org.junit.Test;
import org.osmdroid.views.overlay.PathOverlay;

import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOsmOverlay;

import static org.junit.Assert.assertEquals;

public class MapActivityTest extends MapTest {

	private MapActivity showRoute(String routePath) {
		RoutePoints route = new RoutePoints();
		route.add(new RoutePoint(55.75, 37.62, "ул. Мира, 5"));
		route.add(new RoutePoint(55.78, 37.60, "ул. Ленина, 20"));
		// what NavigatorManager.startNavigator opens when no navigator app is used
		MapActivity.show(loginAtStation(routePath), route);
		MapActivity map = follow(MapActivity.class);
		// Both markers must be on the map before longPress aims at the first one.
		assertEquals(2, overlay(map, MyOsmOverlay.class).size());
		longPress(map, route.get(0).getGeoPoint());
		return map;
	}

	@Test
	public void routeMarkersShowAndALongPressOnOneRoutesToIt() {
		PathOverlay line = overlay(showRoute("/routing/"), PathOverlay.class);
		waitFor(() -> line.getNumberOfPoints() == 2);
	}

	@Test
	public void aRouteServiceErrorIsReported() {
		showRoute("/no-such-service/");
		waitFor(() -> "Не удалось построить маршрут".equals(toastText()));
	}
}
