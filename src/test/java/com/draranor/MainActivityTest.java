/*
 * Tests the splash. At 1.9 s it is still on top; at 2 s Devices replaces it and the splash
 * finishes. Back during the splash leaves no activity, even after the two seconds pass.
 */
package com.draranor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void splashOpensDevicesAfterTwoSecondsAndFinishes() {
		Phone phone = new Phone();
		Activity splash = phone.launch(MainActivity.class);
		assertSame(splash, phone.run(1900));
		assertTrue(phone.run(100) instanceof Devices);
		assertTrue(splash.isFinishing());

		phone = new Phone();
		phone.launch(MainActivity.class);
		phone.run(1000);
		assertNull(phone.back());
		assertNull(phone.run(2000));
	}
}
