/*
 * Stand-in for org.achartengine (see ChartFactory): the series of a chart, in the order they were
 * added; series k is drawn with the renderer's series renderer k.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}
}
