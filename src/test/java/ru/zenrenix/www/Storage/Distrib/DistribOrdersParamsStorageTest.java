/*
 * Runs the distribution sets end to end. One is made on the edit screen with the market toggle,
 * two order classes and a source zone. It is read back after the storage singleton is dropped and
 * the connection restarts. The set is then picked from More, which sends it to the server. Long
 * presses on the main screen's icon switch it off and on, and deleting it stops its use on the
 * server.
 */
package ru.zenrenix.www.Storage.Distrib;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import ru.zenrenix.www.MenuTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.DistribOrdersParamsAct;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DistribOrdersParamsStorageTest extends MenuTest {

	@Test
	@Config(qualifiers = "h1000dp")
	public void newDistributionSetIsReadBackAfterARestartAndItsPickOnOffAndDeletionReachTheServer() {
		// The singleton is dropped so this test's storage is built from scratch, since statics
		// outlive tests.
		DistribOrdersParamsStorage.instance = null;
		MainActivity main = login("101", "1234");
		openProfileTab(main);
		tap(main, "Мои распределения");
		tap(main, "ДОБАВИТЬ РАЗДАЧУ");
		DistribOrdersParamsAct distrib = follow(DistribOrdersParamsAct.class);
		((EditText) distrib.findViewById(R.id.edit_name)).setText("Ночь");
		find(distrib, withText("Заказы биржи Яндекс")).performClick();
		((ViewGroup) find(distrib, withText("Класс заказов биржи")).getParent()).getChildAt(1).performClick();
		pickInList(distrib, "Эконом", "Комфорт");
		((ViewGroup) find(distrib, withText("Районы подачи")).getParent()).getChildAt(1).performClick();
		pickInList(distrib, "Север");
		tap(distrib, "СОХРАНИТЬ");
		backTo(main);
		assertTrue(screenText(main).contains("Ночь"));

		DistribOrdersParamsStorage.instance = null;
		// With the singleton gone, the reconnect makes a new storage that has to load the sets
		// again; the new set is the fourth, index 3.
		reconnect();
		waitFor(() -> DistribOrdersParamsStorage.getInstance().isVisibleCollection());
		DistribCollection read = DistribOrdersParamsStorage.getInstance().getCollections().get(3);
		assertEquals("Ночь", read.getName());
		assertTrue(read.getByType(DistribOrdersParamsEnum.YandexMarket.getNumber()).use);
		assertEquals(Arrays.asList("1", "2"), read.getByType(DistribOrdersParamsEnum.MarketOrderClass.getNumber()).values);
		assertEquals(Arrays.asList("1"), read.getByType(DistribOrdersParamsEnum.SourceZones.getNumber()).values);

		openMore(main);
		tap(main, "Ночь");
		JsonObject sent = driverState("driverDistribs", "101");
		// The set counts as reaching the server once the server uses the driver's params and has
		// received at least one of them.
		waitFor(() -> sent.get("useDriverParams").getAsBoolean() && sent.getAsJsonArray("params").size() > 0);
		assertTrue(sent.get("use").getAsBoolean());
		for (JsonElement param : sent.getAsJsonArray("params"))
			if (param.getAsJsonObject().get("type").getAsInt() == DistribOrdersParamsEnum.SourceZones.getNumber())
				assertEquals("[\"1\"]", param.getAsJsonObject().get("values").toString());

		backTo(main); // the main screen listens to the storage made at the restart
		// The first long press switches distribution off and tints the icon red; the second
		// switches it back on and tints it yellow.
		assertTrue(longPressTints(main, R.id.icon_distrib, R.color.red_main));
		waitFor(() -> !driverState("driverDistribs", "101").get("use").getAsBoolean());
		assertTrue(longPressTints(main, R.id.icon_distrib, R.color.yellow));
		waitFor(() -> driverState("driverDistribs", "101").get("use").getAsBoolean());

		openProfileTab(main);
		tap(main, "Мои распределения");
		// Deleting the set in use leaves the server with use off.
		deleteRow(main, "Ночь");
		waitFor(() -> !driverState("driverDistribs", "101").get("use").getAsBoolean());
	}
}
