package ru.zenrenix.www.media;

/** Plays the sound set for each event (SoundStorage) and the alarm sound. */
public class SoundWrapper {
	private static volatile SoundWrapper instance;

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

	public void playEvent(SoundEvents event) {
		throw new UnsupportedOperationException("gap");
	}

	public void playAlert() {
		throw new UnsupportedOperationException("gap");
	}

	public void stop() {
		throw new UnsupportedOperationException("gap");
	}
}
