/*
 * Stand-in for org.achartengine (see ChartFactory): the drawn point nearest to the last touch.
 */
package org.achartengine.model;

/**
 * Unlike AChartEngine's, keeps no point index or getPointIndex.
 */
public class SeriesSelection {
	private final int mSeriesIndex;
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(int seriesIndex, double xValue, double value) {
		mSeriesIndex = seriesIndex;
		mXValue = xValue;
		mValue = value;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public double getXValue() {
		return mXValue;
	}

	public double getValue() {
		return mValue;
	}
}
