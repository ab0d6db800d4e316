/*
 * Builds an osmdroid MapView fed only by a filesystem tile provider and layers on it, in drawing
 * order, the Yandex tile overlay, the route line, the driver's position and the route markers,
 * with a help strip laid over the top edge. The route field and the marker overlay are kept in
 * step: a marker's index is its route point's index, which createRoutingTaskTo relies on. The
 * position is read from the TMService held by Core on each update call; routing goes through
 * RouteManager, and its answer is drawn by showRoutePath on the UI thread.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.RouteManager;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.www.view.tmnavigator.overlays.ResourceProxyImpl;
import ru.zenrenix.www.view.tmnavigator.overlays.YandexTilesOverlay;

/**
 * The map: Yandex tiles, the route points as markers, the route line, the driver's position and a
 * help line on top. Tiles come only from the device's tile cache; none are downloaded.
 */
public class TMNavigatorView extends FrameLayout {
    /**
     * Pixel size of one tile, given to the tile source, the map and the Yandex overlay alike so
     * that their grids agree.
     */
    private static final int TILE_SIZE = 256;
    /**
     * Starting zoom, inside the 0 to 17 range of the tile source.
     */
    private static final int ZOOM = 15;

    private MapView mapView;
    private TextView helpText;
    private ResourceProxy resourceProxy;
    private MyOsmOverlay itemsOverlay;
    private PathOverlay routePath;
    private SimpleLocationOverlay locationOverlay;
    /**
     * The points now shown as markers; never null, an empty list when there are none.
     */
    private RoutePoints route = new RoutePoints();

    public TMNavigatorView(Context context) {
        super(context);
        create(context);
    }

    public TMNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    private void create(Context context) {
        resourceProxy = new ResourceProxyImpl(context);
        // Tiles of the cache folder "Yandex"; the source has no server address.
        ITileSource tileSource = new BitmapTileSourceBase("Yandex", ResourceProxy.string.unknown, 0, 17, TILE_SIZE, ".png") {
        };
        // Shared by the provider array and its filesystem module; that module is the only one, so
        // a tile missing from the cache stays blank.
        SimpleRegisterReceiver registerReceiver = new SimpleRegisterReceiver(context);
        MapTileProviderArray tileProvider = new MapTileProviderArray(tileSource, registerReceiver,
                new MapTileModuleProviderBase[]{new MapTileFilesystemProvider(registerReceiver, tileSource)});

        mapView = new MapView(context, TILE_SIZE, resourceProxy, tileProvider);
        mapView.setMultiTouchControls(true);
        // The Yandex grid is ellipsoidal, so its own overlay draws the tiles instead of the map's.
        mapView.getOverlayManager().getTilesOverlay().setEnabled(false);
        // Added first, so the tiles are drawn under every other overlay.
        mapView.getOverlays().add(new YandexTilesOverlay(tileProvider, context, TILE_SIZE));
        // Route line six pixels wide in the app's main blue; it stays empty until showRoutePath
        // fills it.
        routePath = new PathOverlay(getResources().getColor(R.color.blue_main), 6f, resourceProxy);
        mapView.getOverlays().add(routePath);
        locationOverlay = new SimpleLocationOverlay(context, resourceProxy);
        mapView.getOverlays().add(locationOverlay);
        // Creates the first marker overlay with no listener; a later call replaces it.
        setOsmMapListener(null);
        mapView.getController().setZoom(ZOOM);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        helpText = new TextView(context);
        helpText.setBackgroundColor(getResources().getColor(R.color.white));
        helpText.setTextColor(getResources().getColor(R.color.black));
        helpText.setVisibility(GONE);
        // Added after the map, so the strip lies over the map's top edge; it stays hidden until
        // setHelpText gets non-empty text.
        addView(helpText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Places the driver at once if the service already has a position.
        update();
    }

    /** Shows the driver's position as it is now, in the middle of the map while there is no route. */
    public void update() {
        RoutePoint current = getCurrentPoint();
        if (current != null && !current.isEmptyCoords()) {
            locationOverlay.setLocation(current.getGeoPoint());
            // While a route is shown the map stays where setRoute put it; only without one does it
            // follow the driver.
            if (route.isEmpty()) goToLocation(current.getGeoPoint());
        }
        mapView.invalidate();
    }

    /** The markers forward their gestures, and a long press on the map, to the listener. */
    public void setOsmMapListener(IOsmMapListener listener) {
        // The marker overlay is rebuilt to take the new listener, so the old one is removed first;
        // otherwise both would draw and take gestures.
        if (itemsOverlay != null) mapView.getOverlays().remove(itemsOverlay);
        itemsOverlay = new MyOsmOverlay(new ArrayList<OverlayItem>(),
                getResources().getDrawable(R.drawable.ic_map_marker), listener, getContext());
        // Added last, so the markers are drawn above the route line and the position.
        mapView.getOverlays().add(itemsOverlay);
        // Refills the new overlay from route in order, so marker indexes keep matching route
        // indexes.
        for (RoutePoint point : route) {
            addItem(point);
        }
    }

    public void goToLocation(GeoPoint point) {
        mapView.getController().setCenter(point);
    }

    public void setHelpText(String text) {
        helpText.setText(text);
        // Null and empty text both hide the strip, so it never shows as a blank bar.
        helpText.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    /** The driver's position (0/0 without a GPS fix), or null without the service. */
    public RoutePoint getCurrentPoint() {
        // Both checks guard the chained calls below; if either the service or its GPS manager is
        // missing, null is returned before any position is read.
        if (Core.getTMService() == null || Core.getTMService().getGPSLocationManager() == null) return null;
        GeoPoint point = Core.getTMService().getGPSLocationManager().getGeoPoint();
        return point != null ? new RoutePoint(point, getContext().getString(R.string.my_location)) : null;
    }

    /** One marker per point, in order, so a marker's index is its point's index. */
    public void setRoute(RoutePoints points) {
        // clearItems also empties route, so the assignment after it has to come second.
        clearItems();
        route = points;
        for (RoutePoint point : route) {
            addItem(point);
        }
        // Centres on the first point; an empty list leaves the map where it was. Example: three
        // points give markers 0, 1 and 2 and centre the map on point 0.
        if (!route.isEmpty()) goToLocation(route.get(0).getGeoPoint());
        mapView.invalidate();
    }

    private void addItem(RoutePoint point) {
        // The marker's title is the point's name; its snippet is empty.
        itemsOverlay.addItem(new OverlayItem(point.name, "", point.getGeoPoint()));
    }

    public void clearItems() {
        // The route is emptied together with the markers, so a later setOsmMapListener does not
        // bring them back.
        route = new RoutePoints();
        itemsOverlay.removeAllItems();
        mapView.invalidate();
    }

    public void showRoutePath(RoutePoints points) {
        // Replaces any earlier line rather than extending it; an empty list leaves no line.
        routePath.clearPath();
        for (RoutePoint point : points) {
            routePath.addPoint(point.getGeoPoint());
        }
        mapView.invalidate();
    }

    public void clearRoutePath() {
        routePath.clearPath();
        mapView.invalidate();
    }

    public void createRoutingTask(RoutePoints points, RouteManager.IRouteReceiver receiver) {
        RouteManager.getInstance().calcFullRoute(getContext(), points, receiver);
    }

    /**
     * Routes from the driver's position to the marker and shows the route. False when there is no
     * position or no such marker.
     */
    public boolean createRoutingTaskTo(int index) {
        RoutePoint current = getCurrentPoint();
        // Example: with a three-point route, index 2 routes to the third marker, while index 3 or
        // -1 returns false and starts nothing.
        if (current == null || current.isEmptyCoords() || index < 0 || index >= route.size()) return false;
        RoutePoints points = new RoutePoints();
        // Driver's position first and target second, so the route runs from the driver to the
        // marker.
        points.add(current);
        points.add(route.get(index));
        createRoutingTask(points, new RouteManager.IRouteReceiver() {
            @Override
            public void success(final RoutePoints result) {
                // post runs the drawing, and the toast below, on the UI thread, where views may be
                // touched, whatever thread RouteManager answers on.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showRoutePath(result);
                    }
                });
            }

            @Override
            public void failed() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        Core.showToast(R.string.route_request_error);
                    }
                });
            }
        });
        return true;
    }
}
