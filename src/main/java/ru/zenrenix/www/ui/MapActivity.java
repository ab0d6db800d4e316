/*
 * Shows a map view and wires tap callbacks for its markers. The view can also take a route passed
 * in by the screen that launched it. show() stores the RoutePoints under the route extra, and
 * init() reads it back in onCreate and rebuilds a RoutePoints from it as an ArrayList. The view's
 * update() runs on every resume, after init() has already set the listener and the route.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.view.TMNavigatorView;

public class MapActivity extends CommonAct {

    /**
     * Extra key shared by show() and init(); the route only arrives if both use the same key.
     */
    private static final String ROUTE = "route";

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.map_activity);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TMNavigatorView) findViewById(R.id.map)).update();
    }

    private void init() {
        final TMNavigatorView tmNavigator = (TMNavigatorView) findViewById(R.id.map);
        tmNavigator.setOsmMapListener(new IOsmMapListener() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                // A single tap shows the marker's title and snippet as a toast, and returning
                // false reports the tap as not consumed.
                Core.showToast(item.getTitle() + "\n" + item.getSnippet());
                return false;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                // A long press asks the view to build a route to the tapped marker, and the view's
                // answer becomes the consumed flag.
                return tmNavigator.createRoutingTaskTo(index);
            }

            @Override
            public void onLongTap(final GeoPoint geoPoint) {
            }
        });

        final Serializable serializableExtra = getIntent().getSerializableExtra(ROUTE);
        if (serializableExtra != null) {
            // The cast needs the stored extra to be an ArrayList; any other Serializable would
            // throw ClassCastException here.
            tmNavigator.setRoute(new RoutePoints((ArrayList) serializableExtra));
        }
    }

    public static void show(final Activity activity, final RoutePoints routePoints) {
        Intent intent = new Intent(activity, MapActivity.class);
        // With a null route no extra is added, so init() reads null and leaves the view without a
        // route.
        if (routePoints != null) intent.putExtra(ROUTE, routePoints);
        activity.startActivity(intent);
    }
}
