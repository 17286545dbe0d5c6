/*
 * Robolectric tests of the Chart screen. Each test opens the chart through a Connection whose
 * instrument holds three samples, the middle one saturated, and closes it again at the end. touch
 * turns a value on the first scale into view pixels from the renderer's margins and range, then
 * sends a down and an up event. points and title read back what the chart holds, and colours tell
 * the roles apart: blue for first-axis series, green for the second axis, red for saturated
 * samples and black for tap markers. Edits reach GetData through static fields, so the tests
 * assert those fields directly.
 */
package com.draranor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	/** Touches the chart view where the point (x, y) of the Y1 scale is drawn; a long press holds it. */
	static void touch(Connection connection, Chart chart, double x, double y, boolean hold) {
		View view = chart.mChartView;
		int[] margins = chart.mRenderer.getMargins();
		double[] range = chart.mRenderer.getRange(0);
		// Margins are read as top, left, bottom, right. For x = 30 on the range 0..60, the tap
		// lands halfway across the plot: the left margin plus 0.5 × (width − left − right).
		float left = margins[1] + (float) ((x - range[0]) / (range[1] - range[0]) * (view.getWidth() - margins[1] - margins[3]));
		// Screen y grows downward, so the value is measured up from the bottom margin. For y =
		// 3300, the top of the range 0..3300, the result is exactly the top margin.
		float top = view.getHeight() - margins[2] - (float) ((y - range[2]) / (range[3] - range[2]) * (view.getHeight() - margins[0] - margins[2]));
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left, top, 0));
		// Waiting the long-press timeout before ACTION_UP turns the touch into a long click; with
		// 0 the View treats it as a tap.
		connection.phone.run(hold ? ViewConfiguration.getLongPressTimeout() : 0);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, left, top, 0));
		// ACTION_UP only posts the click, so one more run is needed before the caller asserts.
		connection.phone.run(0);
	}

	/** The points of the series drawn in a colour (limit lines aside), as "x,y" pairs. */
	static String points(Chart chart, int color) {
		StringBuilder text = new StringBuilder();
		for (int k = 0; k < chart.mDataset.getSeriesCount(); k++) {
			XYSeries series = chart.mDataset.getSeriesAt(k);
			// The annotation check sits in the loop condition, so a series that carries
			// annotations (a QC limit line) is skipped whole.
			for (int i = 0; i < series.getItemCount() && series.getAnnotationCount() == 0; i++) {
				if (chart.mRenderer.getSeriesRendererAt(k).getColor() == color) {
					text.append(text.length() > 0 ? " " : "").append(series.getX(i)).append(',').append(series.getY(i));
				}
			}
		}
		return text.toString();
	}

	private static String title(Chart chart) {
		return chart.mRenderer.getChartTitle().replaceAll("\n+", " ").trim();
	}

	@Test
	public void chartShowsViscosityAgainstTimeWithSaturatedSamplesInRed() throws Exception {
		Connection connection = new Connection();
		Chart chart = connection.chart();
		// The saturated sample at 30 s stays in the blue line and is also repeated on its own in
		// the red series.
		assertEquals("0.0,1500.0 30.0,3000.0 60.0,2000.0", points(chart, Color.BLUE));
		assertEquals("30.0,3000.0", points(chart, Color.RED));
		assertEquals("Samples: 3 Viscosity / Time", title(chart));
		assertArrayEquals(new double[] { 0, 60, 0, 3300 }, chart.mRenderer.getRange(0), 1e-9);
		// After lock() the same Chart must be on top, its points must be kept, and the chart view
		// must not be added to Chart.layout a second time.
		assertSame(chart, connection.phone.lock());
		assertEquals("0.0,1500.0 30.0,3000.0 60.0,2000.0", points(chart, Color.BLUE));
		assertEquals(1, Chart.layout.getChildCount());
		connection.close();
	}

	@Test
	public void tapAddsAMarkerWithTheValueAndTapOnItRemovesIt() throws Exception {
		Connection connection = new Connection();
		Chart chart = connection.chart();
		// A tap on a sample adds a black one-point series that displays its value; tapping that
		// marker removes it again.
		touch(connection, chart, 60, 2000, false);
		assertEquals("60.0,2000.0", points(chart, Color.BLACK));
		assertTrue(chart.mRenderer.getSeriesRendererAt(chart.mDataset.getSeriesCount() - 1).isDisplayChartValues());
		touch(connection, chart, 60, 2000, false);
		assertEquals("", points(chart, Color.BLACK));
		connection.close();
	}

	@Test
	public void longPressDeletesTheSample() throws Exception {
		Connection connection = new Connection();
		Chart chart = connection.chart();
		// A long press on the saturated sample removes it from the blue and red series and from
		// Chart.CONTENT[2], the viscosity row. It also sets GetData.CHANGE, so that Save will ask
		// before saving.
		touch(connection, chart, 30, 3000, true);
		assertEquals("0.0,1500.0 60.0,2000.0", points(chart, Color.BLUE));
		assertEquals("", points(chart, Color.RED));
		assertArrayEquals(new Float[] { 1500f, 2000f }, Chart.CONTENT[2]);
		assertEquals("Samples: 2", title(chart));
		assertTrue(GetData.CHANGE);
		connection.close();
	}

	@Test
	public void scaleResetsTheRangesToTheData() throws Exception {
		Connection connection = new Connection();
		Chart chart = connection.chart();
		// Deleting the last sample leaves the X maximum at 60 until Scale recomputes the ranges
		// from the remaining times, 0 and 30.
		touch(connection, chart, 60, 2000, true);
		assertEquals(60, chart.mRenderer.getRange(0)[1], 0);
		chart.findViewById(R.id.scale).performClick();
		assertArrayEquals(new double[] { 0, 30, 0, 3300 }, chart.mRenderer.getRange(0), 1e-9);
		connection.close();
	}

	@Test
	public void settingsPickTheAxesAndBackKeepsThem() throws Exception {
		Connection connection = new Connection();
		// Adds a fourth sample, at 3690 s, with a temperature of 400. Like the second sample's
		// torque of 120, it is over what is drawn, and the assertions expect both capped, at 300
		// and 100, and listed in red.
		connection.instrument.sample(2500, 50, 400, 4, 10, 20, 3690);
		Chart chart = connection.chart();
		// The first sample is deleted here, yet the X values still count from its 3600 s, giving
		// 30, 60 and 90.
		touch(connection, chart, 0, 1500, true);
		chart.findViewById(R.id.settings).performClick();
		ChartSettings settings = (ChartSettings) connection.phone.run(0);
		// Values 3 and 7 choose the Y1 and Y2 quantities; the title below names them Torque and
		// Temperature.
		settings.axisY1.setValue(3);
		settings.axisY2.setValue(7);
		settings.findViewById(R.id.ok).performClick();
		chart = (Chart) connection.phone.run(0);
		assertEquals("Samples: 3 Torque / Time / Temperature", title(chart));
		assertEquals("30.0,100.0 60.0,60.0 90.0,50.0", points(chart, Color.BLUE));
		assertEquals("30.0,25.5 60.0,26.0 90.0,300.0", points(chart, chart.getResources().getColor(R.color.green)));
		assertEquals("30.0,100.0 90.0,300.0", points(chart, Color.RED));
		assertEquals(450, chart.mRenderer.getRange(1)[3], 1e-9);

		chart.findViewById(R.id.settings).performClick();
		settings = (ChartSettings) connection.phone.run(0);
		// Y2 is changed, but the screen is left with Back rather than OK, so the title keeps the
		// earlier axes.
		settings.axisY2.setValue(0);
		assertEquals("Samples: 3 Torque / Time / Temperature", title((Chart) connection.phone.back()));
		connection.close();
	}

	@Test
	public void qcLimitsDrawTheirLinesOnTheQuantityTheyNameOrAreRefused() throws Exception {
		Connection connection = new Connection();
		connection.chart().findViewById(R.id.settings).performClick();
		ChartSettings settings = (ChartSettings) connection.phone.run(0);
		settings.findViewById(R.id.rb_torque).performClick();
		TextView lower = (TextView) settings.findViewById(R.id.qc_lower), upper = (TextView) settings.findViewById(R.id.qc_upper);
		// Equal limits are refused with a toast. Blank limits give a second toast, and the
		// settings screen stays on top.
		upper.setText("90");
		lower.setText("90");
		settings.findViewById(R.id.ok).performClick();
		assertEquals("The Upper Limit must be greater than Lower Limit", ShadowToast.getTextOfLatestToast());
		upper.setText("");
		lower.setText("");
		settings.findViewById(R.id.ok).performClick();
		assertSame(settings, connection.phone.run(0));
		assertEquals(2, ShadowToast.shownToastCount());

		lower.setText("30");
		upper.setText("90");
		settings.findViewById(R.id.ok).performClick();
		Chart chart = (Chart) connection.phone.run(0);
		assertEquals("Samples: 3 Torque / Time", title(chart));
		StringBuilder limits = new StringBuilder();
		for (int k = 0; k < chart.mDataset.getSeriesCount(); k++) {
			XYSeries series = chart.mDataset.getSeriesAt(k);
			for (int i = 0; i < series.getAnnotationCount(); i++) {
				limits.append(series.getAnnotationAt(i).trim()).append(" at ").append(series.getAnnotationX(i)).append(' ').append(series.getAnnotationY(i))
						.append(": ").append(series.getY(0)).append(" to ").append(series.getX(1)).append(',').append(series.getY(1)).append('\n');
			}
		}
		// Each limit is a two-point line at its value, ending at x = 60. Its label sits at x = 60,
		// 0.9 above the line.
		assertEquals("Lower limit= 30.0 at 60.0 30.9: 30.0 to 60.0,30.0\nUpper limit= 90.0 at 60.0 90.9: 90.0 to 60.0,90.0\n", limits.toString());
		connection.close();
	}

	@Test
	public void saveKeepsTheChartAndAfterADeletionHandsTheEditedRunToGetData() throws Exception {
		Connection connection = new Connection();
		Chart chart = connection.chart();
		chart.findViewById(R.id.save).performClick();
		// Without a deletion, Save only stores the chart bitmap in GetData.bmChart and shows no
		// dialog.
		assertNotNull(GetData.bmChart);
		assertEquals(null, ShadowDialog.getLatestDialog());
		touch(connection, chart, 30, 3000, true);
		chart.findViewById(R.id.save).performClick();
		// Lets the confirmation dialog show before its positive button is clicked.
		connection.phone.run(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GetData getData = (GetData) connection.phone.back();
		assertFalse(GetData.CHANGE);
		// GetData's list now holds the two kept samples; row 1 is the third sample, at 01:01:00.
		assertEquals("2 measurements", ((TextView) getData.findViewById(R.id.experiments)).getText().toString());
		assertEquals(2, ((ListView) getData.findViewById(R.id.list)).getCount());
		assertEquals("01:01:00 | 20.0 | 2,000 | 60.00 | 10.00 | 35.00 | 26.0", GetDataTest.row(getData, 1));
		connection.close();
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void everyScreenOpensOnATablet() throws Exception {
		Connection connection = new Connection();
		Chart chart = connection.chart();
		// The xlarge qualifier must make isTablet true; after that, the test only checks that
		// settings opens and that OK comes back to Chart.
		assertTrue(Chart.isTablet(chart));
		chart.findViewById(R.id.settings).performClick();
		connection.phone.run(0).findViewById(R.id.ok).performClick();
		assertTrue(connection.phone.run(0) instanceof Chart);
		connection.close();
	}
}
