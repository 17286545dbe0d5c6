/*
 * The start (see README): runs the app on Robolectric as on a phone whose Bluetooth is on and
 * paired with one instrument (the Instrument stand-in) and one other device, lets the splash
 * pass and prints the screen it reaches. On the test class path, not run by the plain test command.
 */
package com.draranor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws IOException {
		Phone phone = new Phone(new Instrument("EEXL000123").pair("00:11:22:33:44:55"), Phone.device("Headset", "00:11:22:33:44:66"));
		phone.launch(MainActivity.class);
		View screen = phone.run(2000).getWindow().getDecorView();
		StringBuilder text = new StringBuilder(phone.top().getClass().getSimpleName()).append('\n');
		print(screen, text);
		System.out.println(text);
	}

	private static void print(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			text.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
