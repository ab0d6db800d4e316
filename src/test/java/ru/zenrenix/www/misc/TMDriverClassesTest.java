/*
 * Unit tests of TMDriverClasses.DriverRelease: its seconds-left countdown against the stored time,
 * and whether its coordinates are set.
 */
package ru.zenrenix.www.misc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TMDriverClassesTest {

	@Test
	public void driverReleaseCountsDownFromTheSetSeconds() {
		TMDriverClasses.DriverRelease release = new TMDriverClasses.DriverRelease();
		assertEquals(0, release.getSecondsLeft());
		release.setSecondsLeft(300);
		assertTrue(release.time > 0);
		assertEquals(300, release.getSecondsLeft());
		// time is the end moment: 61,000 ms taken off it leaves 300 − 61 = 239 s, and 600,000 ms
		// more would go below zero, which reads as 0.
		release.time -= 61_000;
		assertEquals(239, release.getSecondsLeft());
		release.time -= 600_000;
		assertEquals(0, release.getSecondsLeft());
		release.setSecondsLeft(0);
		assertEquals(0, release.time);
	}

	@Test
	public void driverReleaseCoordsAreEmptyUntilSet() {
		TMDriverClasses.DriverRelease release = new TMDriverClasses.DriverRelease();
		assertFalse(release.isNotEmptyCoords());
		release.setCoords(55.75, 37.61);
		assertTrue(release.isNotEmptyCoords());
	}
}
