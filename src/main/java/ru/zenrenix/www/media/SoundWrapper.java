/*
 * Plays sounds through one MediaPlayer. Every play first releases the previous player, so at most
 * one sound plays at a time. Event sounds play once on the notification stream, and the alarm
 * loops on the alarm stream until stop. The player is released when a non-looping sound completes
 * or when setting it up fails.
 */
package ru.zenrenix.www.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.utils.Logger;

/** Plays the sound set for each event (SoundStorage) and the alarm sound. */
public class SoundWrapper {
	private static volatile SoundWrapper instance;

	/** звучит сейчас; новый звук сменяет прежний */
	private MediaPlayer player;

	public static SoundWrapper getInstance() {
		SoundWrapper wrapper = instance;
		if (wrapper == null) {
			synchronized (SoundWrapper.class) {
				wrapper = instance;
				if (wrapper == null)
					instance = wrapper = new SoundWrapper();
			}
		}
		return wrapper;
	}

	/** None, or an event whose sound is switched off, plays nothing. */
	public void playEvent(SoundEvents event) {
		Uri sound = SoundStorage.getSound(event);
		if (sound != null)
			play(sound, AudioManager.STREAM_NOTIFICATION, false);
	}

	/** звук будильника устройства, по кругу до stop() */
	public void playAlert() {
		play(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), AudioManager.STREAM_ALARM, true);
	}

	public void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void play(Uri sound, int stream, boolean looping) {
		stop();
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(stream);
			player.setDataSource(Core.getApplication(), sound);
			player.setLooping(looping);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer finished) {
					// Compared with the current field, so a completion from a player that was
					// already replaced doesn't stop the newer sound.
					if (finished == player)
						stop();
				}
			});
			// prepare blocks the calling thread until the source is ready.
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			Logger.error(e);
			// On failure the half-set player is released and the field nulled, so the next play
			// starts clean.
			stop();
		}
	}
}
