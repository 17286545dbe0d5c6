/*
 * Stand-in for org.achartengine (see ChartFactory): X/Y points kept in the order they were added,
 * the Y scale they are drawn on, and text annotations placed at X/Y values. The title would name
 * the series in a legend, which this drawing has none of.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final int mScaleNumber;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();
	private final List<String> mAnnotations = new ArrayList<String>();
	private final List<double[]> mAnnotationPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		this(title, 0);
	}

	/**
	 * The title is dropped here; AChartEngine's XYSeries keeps it for getTitle.
	 */
	public XYSeries(String title, int scaleNumber) {
		mScaleNumber = scaleNumber;
	}

	public void add(double x, double y) {
		mX.add(x);
		mY.add(y);
	}

	public void remove(int index) {
		mX.remove(index);
		mY.remove(index);
	}

	public double getX(int index) {
		return mX.get(index);
	}

	public double getY(int index) {
		return mY.get(index);
	}

	public int getItemCount() {
		return mX.size();
	}

	public int getScaleNumber() {
		return mScaleNumber;
	}

	/** The smallest and largest values give NaN while the series is empty. */
	public double getMinX() {
		return extreme(mX, -1);
	}

	public double getMaxX() {
		return extreme(mX, 1);
	}

	public double getMinY() {
		return extreme(mY, -1);
	}

	public double getMaxY() {
		return extreme(mY, 1);
	}

	private static double extreme(List<Double> values, int sign) {
		double result = Double.NaN;
		for (double value : values) {
			if (Double.isNaN(result) || (value - result) * sign > 0) {
				result = value;
			}
		}
		return result;
	}

	public void addAnnotation(String text, double x, double y) {
		mAnnotations.add(text);
		mAnnotationPoints.add(new double[] { x, y });
	}

	public int getAnnotationCount() {
		return mAnnotations.size();
	}

	public String getAnnotationAt(int index) {
		return mAnnotations.get(index);
	}

	public double getAnnotationX(int index) {
		return mAnnotationPoints.get(index)[0];
	}

	public double getAnnotationY(int index) {
		return mAnnotationPoints.get(index)[1];
	}
}
