/*
 * Caches, for each sound event, the sound's URI and whether it plays, both read from the
 * preferences. loadSound must run before loadSoundPlayRule, because rules are built only for
 * events already in the sounds map. getSound combines the two.
 */
package ru.zenrenix.www;

import android.media.RingtoneManager;
import android.net.Uri;

import java.util.EnumMap;
import java.util.EnumSet;

import ru.zenrenix.www.media.SoundEvents;

/**
 * The sound set for each event and the rules whether to play it. A sound is chosen in the
 * settings under "sound" + the event's name (the device's notification sound when none is) and
 * switched off under "play" + the event's name.
 */
public class SoundStorage {
	private static final EnumMap<SoundEvents, Uri> sounds = new EnumMap<>(SoundEvents.class);
	private static final EnumSet<SoundEvents> playRules = EnumSet.noneOf(SoundEvents.class);

	public static void loadSound() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		for (SoundEvents event : SoundEvents.values()) {
			String uri = Preferences.getString("sound" + event.name(), "");
			// None never gets a sound, so it never enters playRules and getSound returns null for
			// it.
			if (event != SoundEvents.None)
				sounds.put(event, uri.isEmpty() ? notification : Uri.parse(uri));
		}
	}

	public static void loadSoundPlayRule() {
		playRules.clear();
		// Playing defaults to true, so an event with no stored flag plays.
		for (SoundEvents event : sounds.keySet())
			if (Preferences.getBoolean("play" + event.name(), true))
				playRules.add(event);
	}

	/** The sound to play for the event; null when it plays none. */
	public static Uri getSound(SoundEvents event) {
		return playRules.contains(event) ? sounds.get(event) : null;
	}
}
