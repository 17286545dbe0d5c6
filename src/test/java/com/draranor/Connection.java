/*
 * Each step drives the app through its screens, then advances phone and takes the activity it
 * returns as the one on top. connect and download both wait by polling a static flag
 * (Devices.CLICKED and GetData.TRANSMISSION) in rounds of 10 ms, so a test needs no fixed delays.
 * Tests call chart() or connect() after construction and close() at the end.
 */
package com.draranor;

import android.app.Activity;
import android.widget.GridView;

import java.io.IOException;

/**
 * Test helper: an instrument paired with the phone, the app started and past its splash; it taps
 * the instrument's tile and downloads its run as a user would.
 */
class Connection {
	final Instrument instrument = new Instrument("EEXL000123");
	final Phone phone;

	/** The instrument holds three samples, the second saturated (torque over 100). */
	Connection() throws IOException {
		instrument.sample(1500, 40, 25, 2.5f, 10, 20, 3600);
		instrument.sample(3000, 120, 25.5f, 5, 10, 20, 3630);
		instrument.sample(2000, 60, 26, 3.5f, 10, 20, 3660);
		phone = new Phone(instrument.pair("00:11:22:33:44:55"), Phone.device("Headset", "00:11:22:33:44:66"));
		phone.launch(MainActivity.class);
		// Two seconds carry the launch past the splash to Devices, as MainActivityTest checks.
		phone.run(2000);
	}

	/** Taps the instrument's tile; on a link made, GetData is on top. */
	Activity connect() throws InterruptedException {
		GridView tiles = (GridView) phone.top().findViewById(R.id.gridView1);
		tiles.performItemClick(tiles.getChildAt(0), 0, 0);
		return connected();
	}

	/** Waits while the link is being made, then follows the outcome of the tap. */
	Activity connected() throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s, so a link that never resolves fails the test
		// instead of hanging.
		for (int i = 0; i < 500 && Devices.CLICKED && phone.run(0) instanceof Devices; i++) {
			Thread.sleep(10);
		}
		return phone.run(0);
	}

	/** Presses "Get data" and lets the transfer run until it ends, then lets the list fill. */
	GetData download(Activity getData) throws InterruptedException {
		getData.findViewById(R.id.data).performClick();
		// The app's watchdog compares the wall clock, so the looper's clock moves with it.
		for (int i = 0; i < 500 && GetData.TRANSMISSION; i++) {
			Thread.sleep(10);
			phone.run(10);
		}
		phone.run(100);
		return (GetData) getData;
	}

	/** Goes back to Devices, which closes the link and stops GetData's reading thread. */
	void close() {
		// This loop has no bound: it relies on Devices lying below every screen that was opened.
		while (!(phone.top() instanceof Devices)) {
			phone.back();
		}
	}

	/** Downloads the run and taps the chart image. */
	Chart chart() throws InterruptedException {
		download(connect()).findViewById(R.id.chart).performClick();
		return (Chart) phone.run(0);
	}
}
