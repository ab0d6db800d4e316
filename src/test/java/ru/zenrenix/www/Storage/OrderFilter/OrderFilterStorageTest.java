/*
 * Checks the driver's own order filters. A filter is made and then renamed on the filter screen,
 * and it is read back after the storage singleton is dropped and the connection restarts. Two more
 * are saved straight into storage; picking one, deleting the other, editing and the icon's on/off
 * long presses each reach the server's driverFilters state, which serverValues searches.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.www.MenuTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.FilterAct;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OrderFilterStorageTest extends MenuTest {

	/** The values the server has for that filter type, or null when the type is off or the filter is. */
	private String serverValues(int type) {
		// Values come back as JSON text, for example ["2"] for zone 2, so callers compare with
		// that form.
		for (JsonElement param : driverState("driverFilters", "101").getAsJsonArray("params"))
			if (param.getAsJsonObject().get("type").getAsInt() == type && param.getAsJsonObject().get("use").getAsBoolean())
				return param.getAsJsonObject().get("values").toString();
		return null;
	}

	@Test
	public void newAndEditedFiltersAreSavedAndReadBackAfterARestart() {
		OrderFilterStorage.instance = null;
		// Type 8 is added to the server's allowed filter params before login, so the app gets it
		// among its allowed types.
		server.state().getAsJsonObject("orderFilterParams").getAsJsonArray("allowed").add(JsonParser.parseString("{type: 8, use: true}"));
		MainActivity main = login("101", "1234");
		openProfileTab(main);
		tap(main, "Мои фильтры");
		// A new driver starts with no filters of their own, which the list shows as its empty
		// text.
		assertTrue(screenText(main).contains("Нет своих фильтров"));
		tap(main, "ДОБАВИТЬ ФИЛЬТР");
		FilterAct filter = follow(FilterAct.class);
		((EditText) filter.findViewById(R.id.edit_name)).setText("Вокзал");
		find(filter, withText("Предварительные заказы")).performClick();
		((ViewGroup) find(filter, withText("Стоянки подачи")).getParent()).getChildAt(1).performClick();
		pickInList(filter, "Вокзал");
		tap(filter, "СОХРАНИТЬ");
		backTo(main);
		// Tapping the saved row opens the same filter for editing; saving the new name changes
		// that entry rather than adding one.
		tap(main, "Вокзал");
		FilterAct edited = follow(FilterAct.class);
		((EditText) edited.findViewById(R.id.edit_name)).setText("Вокзал, ночь");
		tap(edited, "СОХРАНИТЬ");
		backTo(main);
		assertTrue(screenText(main).contains("Вокзал, ночь"));

		OrderFilterStorage.instance = null;
		reconnect();
		waitFor(() -> OrderFilterStorage.getInstance().isVisibleCollection());
		// Read back after the restart, the edited filter is the third, index 2, and keeps the
		// picked park "1" and prior orders on.
		FiltersCollection read = OrderFilterStorage.getInstance().getCollections().get(2);
		assertEquals("Вокзал, ночь", read.getName());
		assertTrue(read.getByType(OrderFiltersEnum.PriorOrders.getNumber()).use);
		assertEquals(Arrays.asList("1"), read.getByType(OrderFiltersEnum.SourceParks.getNumber()).values);
		// the spinners' own first selection is no choice of the driver's
		assertFalse(read.getByType(OrderFiltersEnum.OrderDistances.getNumber()).use);
		assertFalse(read.getByType(OrderFiltersEnum.CityCountryOrdersEnabled.getNumber()).use);
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void thePickedFilterItsEditsItsIconsOnOffAndItsDeletionReachTheServer() {
		OrderFilterStorage.instance = null;
		MainActivity main = login("101", "1234");
		for (String zone : new String[]{"1", "2"}) {
			// Two filters are made in code, Север with zone "1" and Юг with zone "2", and saved
			// through storage with -1, skipping the edit screen.
			FiltersCollection filter = new FiltersCollection(zone.equals("1") ? "Север" : "Юг");
			filter.getByType(OrderFiltersEnum.SourceZones.getNumber()).setValues(new ArrayList<>(Arrays.asList(zone)));
			OrderFilterStorage.getInstance().saveCollection(-1, filter);
		}
		openMore(main);
		tap(main, "Юг");
		// Picking Юг on More is seen on the server as the zone list ["2"].
		waitFor(() -> "[\"2\"]".equals(serverValues(OrderFiltersEnum.SourceZones.getNumber())));

		openProfileTab(main);
		tap(main, "Мои фильтры");
		deleteRow(main, "Север");
		// Deleting the other filter leaves Юг the current one.
		assertFalse(screenText(main).contains("Север"));
		assertEquals("Юг", OrderFilterStorage.getInstance().getCurrentCollection().getName());
		tap(main, "Юг");
		FilterAct edited = follow(FilterAct.class);
		find(edited, withText("Предварительные заказы")).performClick();
		tap(edited, "СОХРАНИТЬ");
		// Prior orders turned on while editing reach the server as a used param.
		waitFor(() -> serverValues(OrderFiltersEnum.PriorOrders.getNumber()) != null);

		// A long press tints the icon white and empties the server's params; the second tints it
		// yellow and sends Юг's zone again.
		assertTrue(longPressTints(main, R.id.icon_filter, R.color.white));
		waitFor(() -> driverState("driverFilters", "101").getAsJsonArray("params").size() == 0);
		assertTrue(longPressTints(main, R.id.icon_filter, R.color.yellow));
		waitFor(() -> "[\"2\"]".equals(serverValues(OrderFiltersEnum.SourceZones.getNumber())));

		backTo(main);
		deleteRow(main, "Юг");
		// Deleting the current filter leaves the server with no params.
		waitFor(() -> driverState("driverFilters", "101").getAsJsonArray("params").size() == 0);
	}
}
