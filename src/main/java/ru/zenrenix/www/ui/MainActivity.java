/*
 * Hosts the driver app's main screen, where a bottom navigation bar and a side NavigationPanel
 * both switch one fragment container between the home, order, chats and menu screens and the
 * screens reached from them. Every screen switch after startup goes through replaceFragment, which
 * swaps the container content under a tag and records it as currentFragment so the back key can
 * ask that fragment first. The fragment manager, the order home fragment, the current fragment and
 * the selection flag are static, so other code can call order(), filters(), parks() and similar
 * without an instance. Those static calls assume onCreate has already run. While resumed, the
 * activity registers listeners for crew state, server and GPS connection, and filter and
 * distribution status that update header icons, and onPause unregisters them all.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.interfaces.UpdateCollectionListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.fragments.AddNewCardFragment;
import ru.zenrenix.www.ui.fragments.ChatsFragment;
import ru.zenrenix.www.ui.fragments.CollectionsFragment;
import ru.zenrenix.www.ui.fragments.CombinedOrdersFragment;
import ru.zenrenix.www.ui.fragments.CommonFragment;
import ru.zenrenix.www.ui.fragments.HomeFragment;
import ru.zenrenix.www.ui.fragments.MenuFragment;
import ru.zenrenix.www.ui.fragments.MyShiftFragment;
import ru.zenrenix.www.ui.fragments.NewPurseFragment;
import ru.zenrenix.www.ui.fragments.OrderFragment;
import ru.zenrenix.www.ui.fragments.OrderHomeFragment;
import ru.zenrenix.www.ui.fragments.OrderListFragment;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.NavigationPanel;

/**
 * Core calls update() through UpdateListener only between onResume and onPause, because that is
 * the only window in which this activity is registered with Core.
 */
public class MainActivity extends AppCompatActivity
	implements BottomNavigationView.OnNavigationItemSelectedListener, UpdateListener {

	/**
	 * Each screen is committed under exactly one of these tags, and isShowFragment and the
	 * find-or-replace methods look screens up by them, so tags must stay unique.
	 */
	private static final String TAG_HOME = "FRAGMENT_HOME";
	private static final String TAG_MENU = "FRAGMENT_MENU";
	private static final String TAG_ORDER_LIST = "FRAGMENT_ORDER_LIST";
	private static final String TAG_PURSE = "FRAGMENT_PURSE";
	private static final String TAG_FILTERS = "FRAGMENT_FILTERS";
	private static final String TAG_DISTRIBS = "FRAGMENT_DISTRIBS";
	private static final String TAG_MY_SHIFT = "FRAGMENT_MY_SHIFT";
	private static final String TAG_ADD_CARD = "FRAGMENT_ADD_CARD";
	private static final String TAG_ORDER = "FRAGMENT_MAIN_ORDER";
	private static final String TAG_ORDER_HOME = "FRAGMENT_ORDER_HOME";
	private static final String TAG_CHATS = "FRAGMENT_CHATS";
	private static final String TAG_COMBINED_ORDER = "FRAGMENT_COMBINED_ORDER";

	/**
	 * Set on resume whenever taximeter data exists, and cleared by update() or
	 * setNavigationToOrderIfNeed once the order tab is highlighted. home() also clears it, so a
	 * later update() does not pull the driver back to the order tab.
	 */
	static boolean needSelectOrderHome;
	TextView badgeText;

	NavigationPanel verticalPanel;
	/**
	 * Holds the most recently created instance, assigned at the end of onCreate; closeActivity
	 * finishes it.
	 */
	static Activity thisActivity;

	/**
	 * Re-read in onCreate, onResume and on every navigation selection. The static helpers
	 * dereference it without a null check, so they must not run before the first onCreate.
	 */
	static FragmentManager mainFragmentManager;
	MenuFragment menuFragment;
	HomeFragment homeFragment;
	ChatsFragment chatsFragment;
	/**
	 * The static order() reuses this instance, and each onCreate overwrites it with a new one.
	 */
	static OrderHomeFragment orderHomeFragment;
	private long keyDownEnterEventTime = 0; // время последнего нажатия Enter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme and the no-title feature are applied before setContentView so the layout
		// inflates with them; Android rejects requestWindowFeature after content is set.
		setTheme(R.style.NewDay);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		updateKeepScreenOn();

		// Snapshots theme and language so that checkNeedReCreateAct can compare against them on
		// every resume and restart the activity when either changed.
		getCurrentPreferences();

		verticalPanel = (NavigationPanel) findViewById(R.id.nav_panel);
		// Each side-panel handler selects the matching bottom bar item and then calls the screen
		// method directly. Those methods check for an existing fragment by tag, so a repeated call
		// does not replace the screen again.
		verticalPanel.setOnPanelClickListener(new NavigationPanel.OnPanelClickListener() {
			@Override
			public void onClickOrders() {
				((BottomNavigationView) findViewById(R.id.navigation))
					.setSelectedItemId(R.id.navigation_order);
				order();
			}

			@Override
			public void onClickHome() {
				((BottomNavigationView) findViewById(R.id.navigation))
					.setSelectedItemId(R.id.navigation_home);
				home();
			}

			@Override
			public void onClickMessages() {
				((BottomNavigationView) findViewById(R.id.navigation))
					.setSelectedItemId(R.id.navigation_messages);
				chats();
			}

			@Override
			public void onClickMore() {
				((BottomNavigationView) findViewById(R.id.navigation))
					.setSelectedItemId(R.id.navigation_more);
				more();
			}
		});

		BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
		navigation.setOnNavigationItemSelectedListener(this);

		mainFragmentManager = getSupportFragmentManager();

		// Fresh instances are made on every creation, but after a restore only the manager's
		// restored fragments are shown; home(), more() and chats() find those by tag and use these
		// instances only when none exists.
		menuFragment = new MenuFragment();
		homeFragment = new HomeFragment();
		chatsFragment = new ChatsFragment();
		orderHomeFragment = new OrderHomeFragment();

		// Runs only on a first launch, because after a restore the manager re-adds its fragments
		// itself. Home is shown when there is no taximeter data or the order state is none;
		// otherwise the order home is shown and the flag is cleared because the order tab is
		// already selected.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = mainFragmentManager.beginTransaction();
			if (Core.getTaximeterData() == null || Core.getTaximeterData().getOrderState().isNone()) {
				transaction.add(R.id.fragment_container, homeFragment, TAG_HOME);
				transaction.commit();
				navigation.setSelectedItemId(R.id.navigation_home);
				verticalPanel.setSelected(NavigationPanel.HOME);
			} else {
				needSelectOrderHome = false;
				transaction.add(R.id.fragment_container, orderHomeFragment, TAG_ORDER_HOME);
				transaction.commit();
				navigation.setSelectedItemId(R.id.navigation_order);
				verticalPanel.setSelected(NavigationPanel.MY_ORDERS);
				Core.showNextInQueueOrder(this);
			}
		}

		// The badge is attached to the messages item, and setTextToBadge fills it with the unread
		// count here and on every resume.
		badgeText = addBadgeTextView(navigation, R.id.navigation_messages);
		setTextToBadge();

		// долгое нажатие на значок фильтра или раздачи включает/выключает его
		findViewById(R.id.icon_filter).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				OrderFilterStorage.getInstance().onOffOrderFilters();
				return true;
			}
		});
		findViewById(R.id.icon_distrib).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DistribOrdersParamsStorage.getInstance().onOffDistribOrders();
				return true;
			}
		});

		thisActivity = this;
	}

	/**
	 * Becomes true after the first onCreate; nothing in this class sets the manager back to null,
	 * so it stays true after the activity is destroyed.
	 */
	public static boolean isUseFragmentManager() {
		return mainFragmentManager != null;
	}

	public static void setSelectOrderHome(Boolean needSelectOrderHome) {
		MainActivity.needSelectOrderHome = needSelectOrderHome;
	}

	/**
	 * Does nothing before any onCreate; otherwise it finishes the last created instance.
	 */
	public static void closeActivity() {
		if (thisActivity != null) {
			thisActivity.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Kills the whole process when Core holds no main activity at destroy time.
		if (Core.getMainActivity() == null) {
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// обновление локализации( языка)
		super.attachBaseContext(LocaleManager.setLocale(newBase));
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// The side panel is updated before the screen method runs. The returned value tells the
		// bar whether to mark the item selected: false, from an unknown id or a refused order(),
		// keeps the previous selection.
		mainFragmentManager = getSupportFragmentManager();
		switch (item.getItemId()) {
			case R.id.navigation_home:
				verticalPanel.setSelected(NavigationPanel.HOME);
				return home();
			case R.id.navigation_order:
				verticalPanel.setSelected(NavigationPanel.MY_ORDERS);
				return order();
			case R.id.navigation_messages:
				verticalPanel.setSelected(NavigationPanel.MESSAGES);
				return chats();
			case R.id.navigation_more:
				verticalPanel.setSelected(NavigationPanel.MORE);
				return more();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied because the screen-timeout preference may have changed while paused.
		updateKeepScreenOn();
		mainFragmentManager = getSupportFragmentManager();
		Core.setActivityOnFirstPlane(this);
		CrewStates.setUpdateCrewStateListener(stateListener);
		Network.getInstance().setServerConnectListener(serverConnectListener);
		Core.getTMService().getGPSLocationManager().setGPSConnectListener(gpsConnectListener);
		OrderFilterStorage.getInstance().setUpdateListener(filterListener);
		DistribOrdersParamsStorage.getInstance().setUpdateListener(distribListener);
		setTextToBadge();
		checkBannedAppList();
		// May finish this instance and start a new one; the rest of onResume still runs on this
		// instance.
		checkNeedReCreateAct();

		Core.setUpdateMainActivityListener(this);
		// The flag is set whenever taximeter data exists, even when the order state is none.
		// setNavigationToOrderIfNeed acts only on an active order and otherwise leaves the flag
		// set, but update() acts on the flag without checking the order state.
		if (Core.getTaximeterData() != null && !needSelectOrderHome) {
			needSelectOrderHome = true;
		}
		setNavigationToOrderIfNeed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every listener registered in onResume is cleared in the same set, so callbacks stop
		// touching this activity's views while it is in the background.
		Core.setActivityOnFirstPlane(null);
		CrewStates.setUpdateCrewStateListener(null);
		Network.getInstance().setServerConnectListener(null);
		Core.getTMService().getGPSLocationManager().setGPSConnectListener(null);
		OrderFilterStorage.getInstance().setUpdateListener(null);
		DistribOrdersParamsStorage.getInstance().setUpdateListener(null);
		Core.setUpdateMainActivityListener(null);
	}

	@Override
	public void update() {
		// One-shot: the flag is cleared after highlighting the order tab, so later update() calls
		// do not keep reselecting it.
		if (needSelectOrderHome) {
			Logger.info("update MainActivity setNavigationToOrder ");
			setNavigationToOrder(true);
			needSelectOrderHome = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result of backKeyDown decides whether the default back handling, which finishes
			// the activity, runs at all.
			return backKeyDown();
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Opens the menu screen without changing the selection on the bottom bar or the side
			// panel.
			return more();
		}

		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Аппаратная кнопка тревоги
			return Core.alarm();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Enter и затем громкость вверх в течение секунды - тревога
			if ((event.getEventTime() - keyDownEnterEventTime) <= 1000) {
				// For example, Enter at event time 50000 ms and volume up at 50800 ms gives 800,
				// which is at most 1000, so the alarm fires. Volume up at 51200 ms gives 1200, and
				// the key falls through to the default volume handling.
				return Core.alarm();
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter only records its time and still falls through to the default handling.
			keyDownEnterEventTime = event.getEventTime();
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Registered with OrderFilterStorage while resumed. The filter icon is tinted yellow when
	 * filters are in use and white otherwise; isUseDefault is ignored here.
	 */
	private UpdateCollectionListener filterListener = new UpdateCollectionListener() {
		@Override
		public void changeVisible(boolean isVisible) {
			findViewById(R.id.icon_filter).setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}

		@Override
		public void changeUse(boolean isUse, boolean isUseDefault) {
			setTintInIcon(isUse ? R.color.yellow : R.color.white, R.id.icon_filter);
		}
	};

	private UpdateCollectionListener distribListener = new UpdateCollectionListener() {
		@Override
		public void changeVisible(boolean isVisible) {
			findViewById(R.id.icon_distrib).setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}

		@Override
		public void changeUse(boolean isUse, boolean isUseDefault) {
			// isUseDefault takes precedence, so it gives green whatever isUse says; only when it
			// is false does isUse choose yellow over red.
			if (isUseDefault) // вывод зеленым в случае закрепления списка, вывод красным/желтым в зависимости от параметров раздачи
				setTintInIcon(R.color.green_main, R.id.icon_distrib);
			else
				setTintInIcon(isUse ? R.color.yellow : R.color.red_main, R.id.icon_distrib);
		}
	};

	/**
	 * The value must be a Boolean; the unboxing cast throws on null or on any other type.
	 */
	private UpdateValueListener gpsConnectListener = new UpdateValueListener() {
		@Override
		public void update(Object object) {
			setTintInIcon((boolean) object ? R.color.green_main : R.color.red_main, R.id.icon_gps);
		}
	};

	/**
	 * The icon image and its tint are both posted through runOnUiThread, so they are applied in
	 * that order on the UI thread.
	 */
	private UpdateValueListener serverConnectListener = new UpdateValueListener() {
		@Override
		public void update(Object object) {
			boolean connected = (boolean) object;
			setImageIcon(connected ? R.drawable.ic_connect : R.drawable.ic_not_connect, R.id.icon_server);
			setTintInIcon(connected ? R.color.green_main : R.color.red_main, R.id.icon_server);
		}
	};

	private CrewStates.UpdateCrewStateListener stateListener = new CrewStates.UpdateCrewStateListener() {
		@Override
		public void update(CrewState crewState) {
			// A free crew state shows white text and any other state red. Null clears the text but
			// keeps the last color. The two-argument getColor needs API 23, so older devices use
			// the one-argument form.
			TextView currentCrewStateLabel = (TextView) findViewById(R.id.currentCrewStateLabel);
			if (crewState != null) {
				currentCrewStateLabel.setText(crewState.name);

				int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					? getResources().getColor(crewState.isFree() ? R.color.white : R.color.red_main, getTheme())
					: getResources().getColor(crewState.isFree() ? R.color.white : R.color.red_main);
				currentCrewStateLabel.setTextColor(color);
			} else {
				currentCrewStateLabel.setText("");
			}
		}
	};

	/**
	 * Runs on every resume. When a banned app name comes back, the dialog's button closes the
	 * whole application whatever result value it reports.
	 */
	private void checkBannedAppList() {
		String bannedAppName = ServerSettings.getBannedAppList().getBannedAppName(getApplication());
		if (bannedAppName != null)
			new DialogMsg(this).showMessageWithOk(R.string.err_banned_app_found_title,
				getString(R.string.err_banned_app_found_msg, bannedAppName) + "\n" + getString(R.string.err_continue_uninstall_app),
				new DialogMsg.IDialogQuestionListener() {
					@Override
					public void onResult(boolean value) {
						Core.closeApplication();
					}
				});
	}

	/**
	 * Language is checked only when the theme is unchanged, since either change alone calls for a
	 * single recreate. Its default matches the one in getCurrentPreferences, so an unset language
	 * never triggers a recreate.
	 */
	private void checkNeedReCreateAct() {
		boolean needCreate = false;
		if (Preferences.getTheme() != theme) needCreate = true;
		else {
			if (!Preferences.getString("lang", "default").equals(lang))
				needCreate = true;
		}

		if (needCreate)
			reCreateActivity();
	}

	private int theme;
	private String lang;

	private void updateKeepScreenOn() {
		// The flag is cleared first so that turning the preference off takes effect; only adding
		// it would leave it set from an earlier call.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}


	/**
	 * Starts a new instance of the same class with the current extras and finishes this one. The
	 * new instance reads the preferences again in onCreate.
	 */
	protected void reCreateActivity() {
		Logger.info("reCreateActivity ");
		Intent intent = new Intent(getBaseContext(), getClass());
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * NEW_TASK with CLEAR_TOP brings an existing MainActivity in the task to the front and clears
	 * the activities above it. With withPendingIntent the intent is sent through a PendingIntent
	 * and then also started directly. A canceled pending intent is only printed; false comes back
	 * only when no activity handles the intent. Core must hold a main activity, which serves as
	 * the context.
	 */
	public static boolean	show (boolean withPendingIntent)
	{
		try
		{
			Intent i = new Intent(Core.getMainActivity(), MainActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (withPendingIntent)
			{
				PendingIntent pending = PendingIntent.getActivity (Core.getMainActivity(), 0, i, 0);
				try
				{
					pending.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					e.printStackTrace();
				}
			}

			Core.getMainActivity().startActivity(i);
			return	true;
		}
		catch (ActivityNotFoundException e)
		{
			return	false;
		}
	}

	/**
	 * The finally block clears the flag even if the switch throws, so a failure is not retried on
	 * every resume. With no active order the flag stays set.
	 */
	public void setNavigationToOrderIfNeed() {
		if (needSelectOrderHome) {
			if (!Core.getTaximeterData().getOrderState().isNone()) {
				try {
					setNavigationToOrder(true);
				} finally {
					needSelectOrderHome = false;
				}
			}
		}
	}

	private void getCurrentPreferences() {
		theme = Preferences.getTheme();
		lang = Preferences.getString("lang", "default");
	}


	private void setTextToBadge() {
		try {
			if (badgeText != null) {
				// The count sums unread news and unread driver messages. The text is rewritten
				// only when it differs from the shown number, parsed back with 0 as the default.
				// For example, a badge showing 3 with count 3 is left alone, while count 5 sets it
				// to getBigCounterStr("5"). At count 0 the badge is hidden but its old text kept,
				// and any exception is only logged.
				int countUnread = News.getUnreadCount() + DrvMessages.getUnreadMessageCount();
				badgeText.setVisibility(countUnread > 0 ? View.VISIBLE : View.GONE);

				verticalPanel.setBadgeTextVisibility(countUnread > 0 ? View.VISIBLE : View.GONE);
				int cShown = 0;
				if (badgeText.getText() != null)
					cShown = Utils.str2Int(badgeText.getText().toString(), 0);
				if (countUnread > 0 && cShown != countUnread)
					badgeText.setText(Utils.getBigCounterStr(String.valueOf(countUnread)));
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}


	private boolean backKeyDown() {
		Logger.info("MainActivity backKeyDown");
		BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

		// Order of checks: the recorded fragment's own handler first, then the visible order home.
		// Any other screen except home and the More sub-screens returns to home, purse, shift and
		// add card return to More, and home exits. Because replaceFragment swaps the container
		// without a back stack, a tag found in the manager marks the screen in the container.
		if (backKeyDownCurrentFragment())
			return true;
		else if (orderHomeFragment != null && orderHomeFragment.isVisible())
			return orderHomeFragment.backKeyDown();
		else if (!isShowFragment(TAG_HOME) && !isShowFragment(TAG_PURSE) && !isShowFragment(TAG_MY_SHIFT) && !isShowFragment(TAG_ADD_CARD)) {
			verticalPanel.setSelected(NavigationPanel.HOME);
			navigation.setSelectedItemId(R.id.navigation_home);
			return home();
		} else if (isShowFragment(TAG_PURSE) || isShowFragment(TAG_MY_SHIFT) || isShowFragment(TAG_ADD_CARD)) {
			verticalPanel.setSelected(NavigationPanel.MORE);
			navigation.setSelectedItemId(R.id.navigation_more);
			return more();
		} else if (isShowFragment(TAG_HOME)) {
			// Закрыть приложение
			Core.exit(this);
			return true;
		}
		if (!Core.getTaximeterData().getOrderState().isNone()) {
			verticalPanel.setSelected(NavigationPanel.MY_ORDERS);
			navigation.setSelectedItemId(R.id.navigation_order);
			Core.showCurrentOrder();
		} else
			Core.exit(this);
		return true;
	}

	/**
	 * The last fragment passed to replaceFragment, static so the static screen methods can set it.
	 * The initial add in onCreate and fragments restored by the manager do not update it.
	 */
	private static CommonFragment currentFragment;

	protected boolean backKeyDownCurrentFragment() {
		Logger.info("currentFragment order" + currentFragment);
		// Returns false when no fragment has been recorded yet.
		return (currentFragment != null && currentFragment.backKeyDown());
	}

	/**
	 * Posted to the UI thread so listeners firing on other threads can call it. The view is looked
	 * up when the task runs, and a missing view is skipped.
	 */
	private void setTintInIcon(final int colorRes, final int idRes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = (ImageView) findViewById(idRes);
				if (imageView != null) {
					imageView.setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
				}
			}
		});
	}

	private void setImageIcon(final int iconRes, final int idRes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = (ImageView) findViewById(idRes);
				if (imageView != null) {
					imageView.setImageResource(iconRes);
				}
			}
		});
	}

	public void setNavigationToHome() {
		getNavigation().setSelectedItemId(R.id.navigation_home);
		verticalPanel.setSelected(NavigationPanel.HOME);
	}

	/**
	 * True only checks the order item and marks the panel, which changes the highlight without
	 * swapping fragments. False goes through setSelectedItemId and the bar's selection handling.
	 */
	public void setNavigationToOrder(boolean state) {
		MenuItem orderMenuItem = getNavigation().getMenu().findItem(R.id.navigation_order);
		if (state) {
			verticalPanel.setSelected(NavigationPanel.MY_ORDERS);
			if (getNavigation().getSelectedItemId() != R.id.navigation_order && orderMenuItem != null)
				orderMenuItem.setChecked(true);
		} else {
			getNavigation().setSelectedItemId(R.id.navigation_order);
		}
	}

	private BottomNavigationView getNavigation() {
		return (BottomNavigationView) findViewById(R.id.navigation);
	}

	public void updateMenuButtons() {
		// Disables the order entry on both the bottom bar and the side panel while Core reports
		// the driver blocked.
		getNavigation().getMenu().findItem(R.id.navigation_order).setEnabled(!Core.getDriverBlock());
		verticalPanel.setEnabled(NavigationPanel.MY_ORDERS, !Core.getDriverBlock());
		setTextToBadge();
	}

	// Home
	public boolean home() {
		// Reuses the single HomeFragment and replaces the container only when no home-tagged
		// fragment exists, so repeated calls keep the current screen.
		Logger.info("home");
		HomeFragment homeFragment = (HomeFragment) mainFragmentManager.findFragmentByTag(TAG_HOME);
		if (homeFragment == null) {
			replaceFragment(this.homeFragment, TAG_HOME);
		}
		needSelectOrderHome = false;
		return true;
	}

	// Menu
	public boolean more() {
		MenuFragment menuFragment = (MenuFragment) mainFragmentManager.findFragmentByTag(TAG_MENU);
		if (menuFragment == null) {
			replaceFragment(this.menuFragment, TAG_MENU);
		}
		return true;
	}

	// AddCard
	public boolean addCard() {
		// A new fragment is made only when none is tagged, so an open add-card or purse screen
		// keeps its state.
		AddNewCardFragment addNewCardFragment = (AddNewCardFragment) mainFragmentManager.findFragmentByTag(TAG_ADD_CARD);
		if (addNewCardFragment == null) {
			addNewCardFragment = new AddNewCardFragment();
			replaceFragment(addNewCardFragment, TAG_ADD_CARD);
		}
		return true;
	}

	// Purse
	public boolean purse() {
		NewPurseFragment newPurseFragment = (NewPurseFragment) mainFragmentManager.findFragmentByTag(TAG_PURSE);
		if (newPurseFragment == null) {
			newPurseFragment = new NewPurseFragment();
			replaceFragment(newPurseFragment, TAG_PURSE);
		}
		return true;
	}

	// Чаты
	private boolean chats() {
		ChatsFragment chatsFragment = (ChatsFragment) mainFragmentManager.findFragmentByTag(TAG_CHATS);
		if (chatsFragment == null)
			replaceFragment(this.chatsFragment, TAG_CHATS);
		return true;
	}

	// Order
	public static boolean order() {
		// Static and shared by both navigation paths. Returns false unless the driver is available
		// and Core holds the main activity, which also keeps the bar's previous selection. An
		// already shown order home is told to update instead of being replaced.
		Logger.info("MainActivity.class order");
		if (Core.driverIsAvailable() && !Core.mainActivityIsNull()) {
			replaceOrUpdate(TAG_ORDER_HOME, orderHomeFragment);
			return true;
		}
		return false;
	}

	public static boolean order(int orderID, final Enums.OrderViewActEnum orderViewAct, final int parkID) {
		return order(orderID, orderViewAct, parkID, null);
	}

	/**
	 * A new OrderFragment is built but dropped when one is already tagged. Data and back listener
	 * go to whichever is used, so a call while the order screen shows retargets it. The commit
	 * runs later, so a new fragment gets its data before it is attached.
	 */
	public static boolean order(int orderID, final Enums.OrderViewActEnum orderViewAct, final int parkID, CommonFragment.BackKeyListener backKeyListener) {
		OrderFragment orderFragment = new OrderFragment();
		CommonFragment activeOrderFragment = (CommonFragment) mainFragmentManager.findFragmentByTag(TAG_ORDER);
		if (activeOrderFragment == null)
			replaceFragment(orderFragment, TAG_ORDER);
		else
			orderFragment = (OrderFragment) activeOrderFragment;
		orderFragment.setOrderData(orderID, orderViewAct, parkID);
		orderFragment.setBackKeyListener(backKeyListener);
		return true;
	}

	public static boolean order(int orderID, final Enums.OrderViewActEnum orderViewAct, final OrderListItem orderListItem, CommonFragment.BackKeyListener backKeyListener) {
		OrderFragment orderFragment = new OrderFragment();
		CommonFragment activeOrderFragment = (CommonFragment) mainFragmentManager.findFragmentByTag(TAG_ORDER);
		if (activeOrderFragment == null)
			replaceFragment(orderFragment, TAG_ORDER);
		else
			orderFragment = (OrderFragment) activeOrderFragment;
		orderFragment.setOrderData(orderID, orderViewAct, orderListItem);
		orderFragment.setBackKeyListener(backKeyListener);
		return true;
	}

	/**
	 * Only a reused list gets update(); a new one reads its data when attached. The back listener
	 * returns to the single order view for the same order, act and park, which replaces this list
	 * under the order tag.
	 */
	public static void combinedOrderList(final int orderId, final Enums.OrderViewActEnum orderViewActEnum, final int parkId) {
		CombinedOrdersFragment ordersFragment = new CombinedOrdersFragment();
		CommonFragment activeOrdersFragment = (CommonFragment) mainFragmentManager.findFragmentByTag(TAG_COMBINED_ORDER);
		if (activeOrdersFragment == null)
			replaceFragment(ordersFragment, TAG_COMBINED_ORDER);
		else
			ordersFragment = (CombinedOrdersFragment) activeOrdersFragment;
		ordersFragment.setData(orderId, orderViewActEnum, parkId);
		if (activeOrdersFragment != null)
			ordersFragment.update();
		ordersFragment.setBackKeyListener(new CommonFragment.BackKeyListener() {
			@Override
			public boolean backKeyDown() {
				order(orderId, orderViewActEnum, parkId);
				return true;
			}
		});
	}

	/**
	 * A new list gets the park id before it is committed, and an existing one is retargeted and
	 * updated. A fragment of another type under this tag is left unchanged.
	 */
	public boolean orderList(int parkID) {
		Logger.info("orderList " + parkID);
		CommonFragment activeOrderListFragment = (CommonFragment) mainFragmentManager.findFragmentByTag(TAG_ORDER_LIST);
		if (activeOrderListFragment == null) {
			OrderListFragment orderListFragment = new OrderListFragment();
			orderListFragment.setParkId(parkID);
			replaceFragment(orderListFragment, TAG_ORDER_LIST);
		} else if (activeOrderListFragment instanceof OrderListFragment) {
			((OrderListFragment) activeOrderListFragment).setParkId(parkID);
			activeOrderListFragment.update();
		}
		return true;
	}

	public static boolean isShowingMenu() {
		return isShowFragment(TAG_MENU);
	}

	public static void distribs() {
		// A new fragment is built on every call and discarded when an existing one is only
		// updated.
		replaceOrUpdate(TAG_DISTRIBS, new CollectionsFragment.DistribsFragment());
	}

	public static void filters() {
		replaceOrUpdate(TAG_FILTERS, new CollectionsFragment.FiltersFragment());
	}

	public static void myShift() {
		replaceOrUpdate(TAG_MY_SHIFT, new MyShiftFragment());
	}

	private static void replaceOrUpdate(String tag, CommonFragment fragment) {
		// Does nothing while Core holds no main activity; otherwise it updates the screen found by
		// tag or replaces the container with the given fragment.
		if (Core.mainActivityIsNull())
			return;
		CommonFragment activeFragment = (CommonFragment) mainFragmentManager.findFragmentByTag(tag);
		if (activeFragment == null)
			replaceFragment(fragment, tag);
		else
			activeFragment.update();
	}

	public static boolean isShowFragment(String tag) {
		// True when the tag is present in the manager, not only when the fragment is visible; it
		// throws before the first onCreate.
		return mainFragmentManager.findFragmentByTag(tag) != null;
	}

	/**
	 * No back stack is used, so screens are never popped by the system and backKeyDown does all
	 * back navigation. commitAllowingStateLoss allows calls after state is saved, and
	 * currentFragment is set at once though the transaction runs later.
	 */
	private static void replaceFragment(CommonFragment fragment, String tag) {
		FragmentTransaction ft = mainFragmentManager.beginTransaction();
		ft.replace(R.id.fragment_container, fragment, tag);
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}

	private TextView addBadgeTextView(BottomNavigationView bottomNavigationView, int menuItemId) {
		// Relies on the bar's first child being its menu view and on the item view carrying the
		// menu item id. The badge is inflated against the menu view for layout parameters but not
		// attached there, then added to the item view.
		BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
		BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.findViewById(menuItemId);

		View badge = LayoutInflater.from(this).inflate(R.layout.notification_badge, bottomNavigationMenuView, false);
		itemView.addView(badge);
		return (TextView) badge.findViewById(R.id.badge_text);
	}

	// parks
	public static void parks(final int parkID) {
		// Forwards the park id only when a home-tagged fragment exists; otherwise the call does
		// nothing.
		if (isUseFragmentManager()) {
			HomeFragment homeFragment = (HomeFragment) mainFragmentManager.findFragmentByTag(TAG_HOME);
			if (homeFragment != null)
				homeFragment.orders(parkID);
		}
	}
}
