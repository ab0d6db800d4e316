package ru.zenrenix.www;

/** The sounds set for each event and the rules when to play them. */
public class SoundStorage {
	public static void loadSound() {
		throw new UnsupportedOperationException("gap");
	}

	public static void loadSoundPlayRule() {
		throw new UnsupportedOperationException("gap");
	}
}
