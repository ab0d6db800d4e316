/*
 * Wraps the string payload of a push message and derives from it what the notification and the app
 * need: title, body, sound, whether to open an activity at once, intents, and a news object. It
 * can be built from a Map, where it copies every entry, or from a Bundle, where it keeps only
 * String values. Every derived value branches on the "type" key, which is matched
 * case-insensitively against Type. Only the driver_news type yields a PendingIntent, a news
 * activity intent and a NewsItem; other types fall back to the app's launch intent or to null.
 */
package ru.zenrenix.www.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

//для парсинга FCM сообщения от сервака.
class FCMMessage {
	private static final String NEWS_ID = "news_id";
	private static final String VERSION = "version";
	private static final String CHANGE_TIME = "change_time";

	/**
	 * Message kinds as sent in the "type" key; parse returns unknown for a null, empty or
	 * unmatched value, since equalsIgnoreCase(null) is false.
	 */
	private enum Type {
		unknown, driver_news, driver_message, driver_order_message;
		static Type parse(String value) {
			for (Type item : Type.values()) {
				if (item.toString().equalsIgnoreCase(value))
					return item;
			}
			return Type.unknown;
		}
	}

	private HashMap<String, String> data;
	/**
	 * Set only by the two-argument Bundle constructor; it travels to the news screen as the
	 * "special" extra.
	 */
	private boolean isNotOpenApp = false;

	private FCMMessage() {
		this.data = new HashMap<>();
	}

	FCMMessage(Map<String, String> data) {
		this();
		if (data != null && data.size() > 0)
			this.data.putAll(data);
	}

	/**
	 * Non-String Bundle values, such as numbers or nested bundles, are dropped.
	 */
	FCMMessage(Bundle data) {
		this();
		if (data != null) {
			for (String key : data.keySet())
				if (data.get(key) instanceof String)
					this.data.put(key, (String) data.get(key));
		}
	}
	
	FCMMessage(Bundle data, boolean isNotOpen) {
		this();
		this.isNotOpenApp = isNotOpen;
		if (data != null) {
			for (String key : data.keySet())
				if (data.get(key) instanceof String)
					this.data.put(key, (String) data.get(key));
		}
	}

	/**
	 * Order messages use "header" even when it is empty, while other non-news types replace an
	 * empty header with the generic new-message text.
	 */
	String getTitle(Context context) {
		switch (getType()) {
			case driver_news:
				return context.getString(R.string.news);
			case driver_order_message:
				return getValue("header");
			default:
				String title = getValue("header");
				if (title.isEmpty())
					title = context.getString(R.string.s_new_message);
				return title;
		}
	}

	/**
	 * Each type reads its body from a different key, and news shows its header as the body.
	 */
	String getNotificationBody() {
		switch (getType()) {
			case driver_news:
				return getValue("header");
			case driver_order_message:
				return getValue("body");
			case driver_message:
				return getValue("text");
			default:
				return getValue("body");
		}
	}

	/** звук при уведомлении */
	SoundEvents getSound() {
		switch (getType()) {
			case driver_news:
				return SoundEvents.InternalMessage;
			case driver_message:
				return SoundEvents.InternalMessage;
			default:
				return SoundEvents.None;
		}
	}

	/** активити запускается сразу при получении */
	boolean isStartActivity() {
		switch (getType()) {
			case driver_news:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only news messages get a PendingIntent, one per news id, and FLAG_ONE_SHOT lets it fire once.
	 */
	PendingIntent getPendingIntent(Context context, boolean isKilledAppFromOnMessage, boolean activityFromId) {
		switch (getType()) {
			case driver_news:
				// The request code is news_id, or 0 when news_id is not a number, so every such
				// message shares one PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an
				// existing PendingIntent with the same code.
				return PendingIntent.getActivity(context, Utils.str2Int(getValue(NEWS_ID), 0), getIntent(context, isKilledAppFromOnMessage, activityFromId), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			default:
				return null;
		}
	}

	/**
	 * Picks the activity by message type rather than always opening the main screen.
	 */
	Intent getIntent(Context context) {
		return getIntent(context, false, true);
	}

	/** вернуть активити, которое запустится по данным из уведомления
	 * @param activityFromId - false: просто открывается главное активити приложения с данными уведомления,
	 * true: активити выбирается по типу уведомления */
	private Intent getIntent(Context context, boolean isKilledAppFromOnMessage, boolean activityFromId) {
		Intent intent;
		if (!activityFromId) { //просто открыть приложение
			intent = getMainActIntent(context);
			Bundle bundle = new Bundle(); //если есть ещё данные - то добавить
			// Every non-null payload value is passed on as a string extra, so the main activity
			// receives the whole message.
			for (String key : data.keySet())
				if (data.get(key) != null)
					bundle.putString(key, data.get(key));
			intent.putExtras(bundle);
		} else
			switch (getType()) {
				case driver_news:
					intent = new Intent(context, NewsAct.class);
					intent.setAction(Intent.ACTION_MAIN);
					// REORDER_TO_FRONT brings an existing NewsAct forward instead of stacking a
					// new one, and NEW_TASK is needed when the start comes from a non-activity
					// context.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("header", getValue("header"));
					intent.putExtra("body", getValue("body"));
					intent.putExtra("special", isNotOpenApp);
					break;
				default:
					Logger.info("default getMainActIntent");
					intent = getMainActIntent(context);
					break;
			}
		return intent;
	}

	/** вернуть активити для приложения*/
	private Intent getMainActIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
	}

	Object getObject() {
		switch (getType()) {
			case driver_news:
				NewsItem item = new NewsItem();
				// Missing or non-numeric id and version become -1, and the item is stored as
				// already read (isNew false).
				item.id = Utils.str2Int(getValue(NEWS_ID), -1);
				item.version = Utils.str2Int(getValue(VERSION), -1);
				item.header = getValue("header");
				item.body = getValue("body");
				item.changeTimeSec = Utils.strIso2UnixTime(getValue(CHANGE_TIME));
				item.isNew = false;
				return item;
			default:
				return null;
		}
	}

	private Type getType() {
		return Type.parse(getValue("type"));
	}

	/**
	 * An absent key reads as an empty string, so callers get "" rather than a missing entry.
	 */
	private String getValue(String key) {
		if (data.containsKey(key))
			return data.get(key);
		else
			return "";
	}
}
