/*
 * Robolectric tests of GetData's CSV and PDF export into the instrument's folder on external
 * storage, as numbered FDL files. Before a download, both buttons only toast NO DATA. CSV content
 * is compared whole against HEADER and REST; a QC block appears between them once limits were set
 * in the chart settings and the chart was saved. The PDF test reads the file back with PDFBox,
 * counting images and extracting text page by page. The last test checks the failure toast when
 * storage is unmounted.
 */
package com.draranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * Lines are separated by semicolons. HEADER ends at the density line, which is where a QC
	 * block is inserted before REST.
	 */
	private static final String HEADER = "Viscometer data log\nViscometer;EEXL000123\nDate;16/12/26\n\nMeasure type;Normal\nSpindle;L2\nDensity;1.000 g/cm^3\n";
	/**
	 * The saturated middle sample shows ---- in every column except time, speed and temperature;
	 * the last line has no trailing newline.
	 */
	private static final String REST = "\nStart time;10:00:00\nEnd time;10:05:00\nIncrement;00:00:30\n\nSpeed units;rpm\nViscosity units;cP\n"
			+ "Torque units;%\nShear rate units;s^-1\nShear stress units;Pa\nTemperature units;\u00baC\n\n"
			+ "Time;Speed;Viscosity;Torque;Shear rate;Shear stress;Temperature\n01:00:00;20.0;1,500;40.00;10.00;25.00;25.0;\n"
			+ "01:00:30;20.0;----;----;----;----;25.5;\n01:01:00;20.0;2,000;60.00;10.00;35.00;26.0;\n3 measurements";

	private static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), "AcmeVisco/EEXL000123/" + name);
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void csvWritesTheNextNumberedFileWithTheRunAndTheSavedQcLimits() throws Exception {
		Connection connection = new Connection();
		GetData getData = (GetData) connection.connect();
		getData.findViewById(R.id.export).performClick();
		assertEquals("NO DATA", ShadowToast.getTextOfLatestToast());
		assertFalse(file("FDL001.csv").exists());

		// The first export after a download takes number 001. FDL002 below shows that the next
		// export does not overwrite it.
		connection.download(getData).findViewById(R.id.export).performClick();
		assertEquals("CSV saved: " + file("FDL001.csv"), ShadowToast.getTextOfLatestToast());
		assertEquals(HEADER + REST, read("FDL001.csv"));

		getData.findViewById(R.id.chart).performClick();
		connection.phone.run(0).findViewById(R.id.settings).performClick();
		ChartSettings settings = (ChartSettings) connection.phone.run(0);
		((TextView) settings.findViewById(R.id.qc_lower)).setText("1000");
		((TextView) settings.findViewById(R.id.qc_upper)).setText("2500");
		settings.findViewById(R.id.ok).performClick();
		connection.phone.run(0).findViewById(R.id.save).performClick();
		connection.phone.back();
		getData.findViewById(R.id.export).performClick();
		// Upper comes before lower in the file, although lower was entered first.
		assertEquals(HEADER + "\nQC limits\nUpper limit:;2500.0\nLower limit:;1000.0\n" + REST, read("FDL002.csv"));
		connection.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pdfWritesHeaderChartAndTablePagesThenOpensIt() throws Exception {
		Connection connection = new Connection();
		// 28 more samples (i = 3..30), one every 30 s, give 31 in all. The last one, i = 30, sits
		// at 3600 + 900 s, which is 01:15:00.
		for (int i = 3; i < 31; i++) {
			connection.instrument.sample(1000 + i, 50, 25, 3, 10, 20, 3600 + 30 * i);
		}
		GetData getData = (GetData) connection.connect();
		getData.findViewById(R.id.pdf).performClick();
		assertEquals("NO DATA", ShadowToast.getTextOfLatestToast());
		connection.download(getData).findViewById(R.id.chart).performClick();
		connection.phone.run(0).findViewById(R.id.save).performClick();
		connection.phone.back();

		View circle = getData.findViewById(R.id.progressCircle);
		getData.findViewById(R.id.pdf).performClick();
		assertTrue(circle.isShown());
		// The PDF finishes asynchronously, so the test polls until a second toast follows NO DATA,
		// for up to 1000 × 10 ms.
		for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 1; i++) {
			Thread.sleep(10);
			connection.phone.run(0);
		}
		assertFalse(circle.isShown());
		assertEquals("PDF saved: " + file("FDL001.pdf"), ShadowToast.getTextOfLatestToast());
		Intent open = connection.phone.external.get(0);
		assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(file("FDL001.pdf")) + " application/pdf", open.getAction() + " " + open.getData() + " " + open.getType());

		PDDocument document = PDDocument.load(file("FDL001.pdf"));
		String[] pages = new String[document.getNumberOfPages()];
		int[] images = new int[pages.length];
		for (int p = 0; p < pages.length; p++) {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(p + 1);
			stripper.setEndPage(p + 1);
			pages[p] = stripper.getText(document).trim();
			images[p] = ((PDPage) document.getDocumentCatalog().getAllPages().get(p)).getResources().getImages().size();
		}
		document.close();
		// Only the first two pages carry an image; the table pages carry none.
		assertEquals("[1, 1, 0, 0]", Arrays.toString(images));
		for (String fact : new String[] { "Viscometer  EEXL000123", "Date  16/12/26", "Measure type  Normal", "Spindle  L2", "Density  1.000 g/cm^3",
				"Start time  10:00:00", "Viscosity units cP", "Temperature units  \u00baC" }) {
			assertTrue(fact, pages[0].contains(fact));
		}
		// Page 2 has 31 lines: one before the samples, then samples 1 to 30. Row 30 is i = 29, at
		// 01:14:30 with 1,029, which leaves the last sample to page 3.
		String[] rows = pages[2].split("\r?\n");
		assertEquals(31, rows.length);
		assertEquals("01:00:30 20.0 ---- ---- ---- ---- 25.5", rows[2]);
		assertEquals("01:14:30 20.0 1,029 50.00 10.00 30.00 25.0", rows[30]);
		rows = pages[3].split("\r?\n");
		assertEquals("01:15:00 20.0 1,030 50.00 10.00 30.00 25.0", rows[rows.length - 1]);
		connection.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pdfWithoutMountedStorageSaysItIsNotSaved() throws Exception {
		Connection connection = new Connection();
		// With storage unmounted the PDF is not saved; the progress circle must hide again and the
		// not_saved toast appear.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		GetData getData = connection.download(connection.connect());
		getData.findViewById(R.id.pdf).performClick();
		// Polls until the first toast, because no NO DATA toast came first in this test.
		for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(10);
			connection.phone.run(0);
		}
		assertFalse(getData.findViewById(R.id.progressCircle).isShown());
		assertEquals(getData.getString(R.string.not_saved), ShadowToast.getTextOfLatestToast());
		connection.close();
	}
}
