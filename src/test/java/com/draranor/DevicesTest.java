/*
 * Robolectric tests of the Devices screen reached after the splash. They check which bonded
 * devices become tiles, what the plus button opens, connecting from a tile tap, and the toasts
 * shown when connecting fails or Bluetooth is off. Phone is built from name and address pairs.
 * Tiles are numbered from 1 in grid order, and their contents are compared as a set because the
 * order of devices is not asserted.
 */
package com.draranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsOnlyPairedInstrumentsNumbered() {
		// Of the three bonded devices only the two instruments get tiles; the headset gets none.
		Phone phone = new Phone(Phone.device("EEXL000123", "00:11:22:33:44:55"), Phone.device("Headset", "00:11:22:33:44:66"),
				Phone.device("EEXR000456", "00:11:22:33:44:77"));
		phone.launch(MainActivity.class);
		GridView tiles = (GridView) phone.run(2000).findViewById(R.id.gridView1);
		assertEquals(2, tiles.getChildCount());
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			assertEquals(String.valueOf(i + 1), text(tiles.getChildAt(i), R.id.number));
			shown.add(text(tiles.getChildAt(i), R.id.dvName) + " " + text(tiles.getChildAt(i), R.id.dvAdress));
		}
		assertEquals(new HashSet<String>(Arrays.asList("EEXL000123 00:11:22:33:44:55", "EEXR000456 00:11:22:33:44:77")), shown);
	}

	@Test
	public void plusOpensBluetoothSettings() throws IOException {
		Connection connection = new Connection();
		connection.phone.top().findViewById(R.id.plus).performClick();
		connection.phone.run(0);
		// The settings intent leaves the app, so it is read from phone.external rather than from
		// the activity stack.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, connection.phone.external.get(0).getAction());
	}

	@Test
	public void tapOnTileConnectsAndOpensGetDataForThatInstrument() throws Exception {
		Connection connection = new Connection();
		// An instrument slow to answer: the screen keeps answering while the link is being made.
		final ShadowBluetoothSocket link = shadowOf(connection.instrument.link);
		// connect() on this socket now blocks until the other thread unblocks it after 2 s, so the
		// tap must return while Devices is still on top.
		link.blockConnect();
		Thread unblock = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// unblocks at once
				}
				link.unblockConnect();
			}
		});
		unblock.start();
		GridView tiles = (GridView) connection.phone.top().findViewById(R.id.gridView1);
		tiles.performItemClick(tiles.getChildAt(0), 0, 0);
		assertTrue(connection.phone.run(0) instanceof Devices);
		// Joined so that the link is free before connected() polls for the outcome.
		unblock.join();
		GetData getData = (GetData) connection.connected();
		assertTrue(Devices.btSocket.isConnected());
		// The instrument name is shown with a leading space.
		assertEquals(" EEXL000123", text(getData.getWindow().getDecorView(), R.id.visco_name));
		connection.phone.back();
	}

	@Test
	public void failedConnectOrBluetoothOffOpensNothing() throws Exception {
		Connection connection = new Connection();
		// The socket is set to throw on connect and is closed, so every tap below ends on Devices
		// with a toast; the first two give two connection-error toasts.
		shadowOf(connection.instrument.link).setConnectException(new IOException("host is down"));
		connection.instrument.link.close();
		connection.connect();
		assertEquals(connection.phone.top().getString(R.string.bt_connection_error), ShadowToast.getTextOfLatestToast());
		assertTrue(connection.connect() instanceof Devices);
		assertEquals(2, ShadowToast.shownToastCount());
		// With the adapter off, the tap is refused with its own message. Once the adapter is on
		// again, the socket still fails to connect.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertTrue(connection.connect() instanceof Devices);
		assertEquals(connection.phone.top().getString(R.string.bt_deactived), ShadowToast.getTextOfLatestToast());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(connection.connect() instanceof Devices);
		assertEquals(connection.phone.top().getString(R.string.bt_connection_error), ShadowToast.getTextOfLatestToast());
	}
}
