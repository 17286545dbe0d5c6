/*
 * Robolectric tests of GetData. They cover the header cells and list after a download, a second
 * download after the instrument's settings and samples change, each download error with its toast,
 * the leave question during a transfer, and Home. header joins the header text views with " | " in
 * a fixed order, and row renders list row i through the adapter; ChartTest uses row as well.
 */
package com.draranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GetDataTest {
	private static String cells(View view, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			text.append(text.length() > 0 ? " | " : "").append(((TextView) view.findViewById(id)).getText());
		}
		return text.toString();
	}

	static String header(GetData getData) {
		return cells(getData.getWindow().getDecorView(), R.id.visco_name, R.id.date_cell, R.id.type_cell, R.id.spindle_cell, R.id.st_cell,
				R.id.et_cell, R.id.it_cell, R.id.density_cell, R.id.speed_units_cell, R.id.visco_units_cell, R.id.tq_units_cell,
				R.id.sr_units_cell, R.id.ss_units_cell, R.id.temp_units_cell, R.id.experiments);
	}

	/** Row i of the list, as its view shows it. */
	static String row(GetData getData, int i) {
		ListView list = (ListView) getData.findViewById(R.id.list);
		// Asks the adapter for a fresh view (convertView is null), so a row can be read even if
		// the ListView has not laid it out.
		return cells(list.getAdapter().getView(i, null, list), R.id.time, R.id.speed, R.id.visco, R.id.torque, R.id.srate, R.id.sstress, R.id.temp);
	}

	@Test
	public void getDataFillsHeaderAndListFromTheInstrument() throws Exception {
		Connection connection = new Connection();
		GetData getData = connection.download(connection.connect());
		assertEquals(" EEXL000123 |  16/12/26 | Normal | L2 | 10:00:00 | 10:05:00 | 00:00:30 | 1.000 g/cm\u00b3 | rpm | cP | % | s\u207b\u00b9 | Pa | \u00baC | 3 measurements", header(getData));
		assertTrue(getData.findViewById(R.id.list).isShown());
		assertEquals(3, ((ListView) getData.findViewById(R.id.list)).getCount());
		assertEquals("01:00:00 | 20.0 | 1,500 | 40.00 | 10.00 | 25.00 | 25.0", row(getData, 0));
		// The saturated sample shows ---- for viscosity, torque, shear rate and shear stress.
		assertEquals("01:00:30 | 20.0 | ---- | ---- | ---- | ---- | 25.5", row(getData, 1));

		Instrument instrument = connection.instrument;
		// New header fields and a replaced third sample; the second download into the same GetData
		// must show them all, leaving nothing from the first.
		instrument.type = 0x43;
		instrument.spindle = 2;
		instrument.density = 0.85f;
		instrument.viscosityUnits = 1;
		instrument.temperatureUnits = 1;
		instrument.samples.remove(2);
		// The new third sample lies at 7200 s, shown as 02:00:00, and its temperature of 600 is
		// shown as ----.
		instrument.sample(0.5f, 5, 600, 0.02f, 0.5f, 0.3f, 7200);
		connection.download(getData);
		assertEquals(" EEXL000123 |  16/12/26 | Multistep 3 | L3 | 10:00:00 | 10:05:00 | 00:00:30 | 0.85 g/cm\u00b3 | rpm | cSt | % | s\u207b\u00b9 | Pa | \u00baF | 3 measurements", header(getData));
		assertEquals("02:00:00 | 0.30 | 0.50 | 5.00 | 0.50 | 0.20 | ----", row(getData, 2));
		connection.phone.back();
	}

	@Test
	public void downloadErrorsEndWithTheirToastAndNoList() throws Exception {
		Connection connection = new Connection();
		GetData getData = (GetData) connection.connect();
		View list = getData.findViewById(R.id.list);
		// Keeps a copy of the samples so the instrument can be emptied and then refilled.
		List<float[]> stored = new ArrayList<float[]>(connection.instrument.samples);
		connection.instrument.samples.clear();
		connection.download(getData);
		assertEquals(getData.getString(R.string.empty_memory), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isShown());

		connection.instrument.samples.addAll(stored);
		// Each fault ends the transfer with its toast and keeps the list hidden. An instrument
		// that is off gives the same communication error, as the third toast.
		connection.instrument.badCheckByte = true;
		connection.download(getData);
		assertEquals(getData.getString(R.string.bt_communication_error), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isShown());

		connection.instrument.on = false;
		connection.download(getData);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(getData.getString(R.string.bt_communication_error), ShadowToast.getTextOfLatestToast());
		// TRANSMISSION must be false again, so Connection.download's poll ended on its own.
		assertFalse(GetData.TRANSMISSION);

		// With the link closed, pressing Get data returns to Devices with the lost-connection
		// toast.
		connection.instrument.link.close();
		getData.findViewById(R.id.data).performClick();
		assertTrue(connection.phone.run(0) instanceof Devices);
		assertEquals(getData.getString(R.string.bt_lost_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backDuringTransferAsksWhetherToLeave() throws Exception {
		Connection connection = new Connection();
		GetData getData = (GetData) connection.connect();
		// With the instrument off the transfer keeps TRANSMISSION set, so Back brings up
		// exitAlert.
		connection.instrument.on = false;
		getData.findViewById(R.id.data).performClick();
		connection.phone.back();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertSame(getData, connection.phone.run(0));
		assertTrue(GetData.TRANSMISSION);
		connection.phone.back();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(connection.phone.run(0) instanceof Devices);
		assertFalse(GetData.TRANSMISSION);
	}

	@Test
	public void homeClosesTheLinkLeavesAndResetsChartChoices() throws Exception {
		Connection connection = new Connection();
		connection.connect();
		// Chart's static axis and QC choices outlive its screens. Home must close the link and
		// reset them to 0, 2, 0 and false.
		Chart.LABEL_AXIS_X = 3;
		Chart.LABEL_AXIS_Y1 = 4;
		Chart.LABEL_AXIS_Y2 = 5;
		Chart.QCLIMITS = true;
		assertTrue(connection.phone.home() instanceof Devices);
		assertFalse(Devices.btSocket.isConnected());
		assertEquals("0 2 0 false", Chart.LABEL_AXIS_X + " " + Chart.LABEL_AXIS_Y1 + " " + Chart.LABEL_AXIS_Y2 + " " + Chart.QCLIMITS);
	}
}
