/*
 * Stand-in for org.achartengine (see ChartFactory): how one series is drawn. Setters of looks that
 * GraphicalView does not draw only keep their value.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.text.NumberFormat;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	private float mLineWidth = 1;
	/**
	 * Circles by default here; AChartEngine defaults to PointStyle.POINT, which this stub's
	 * PointStyle lacks.
	 */
	private PointStyle mPointStyle = PointStyle.CIRCLE;
	private boolean mFillPoints;
	private boolean mDisplayChartValues;
	private float mChartValuesTextSize = 10;
	private float mChartValuesSpacing = 5;
	private NumberFormat mChartValuesFormat;
	private int mDisplayChartValuesDistance;
	private boolean mShowLegendItem = true;
	private float mAnnotationsTextSize = 10;
	private Align mAnnotationsTextAlign = Align.CENTER;
	private int mAnnotationsColor = Color.BLACK;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		mPointStyle = pointStyle;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setFillPoints(boolean fillPoints) {
		mFillPoints = fillPoints;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void setChartValuesTextSize(float textSize) {
		mChartValuesTextSize = textSize;
	}

	/** How far above its point a value is drawn; a negative spacing draws it below. */
	public float getChartValuesSpacing() {
		return mChartValuesSpacing;
	}

	public void setChartValuesSpacing(float spacing) {
		mChartValuesSpacing = spacing;
	}

	public NumberFormat getChartValuesFormat() {
		return mChartValuesFormat;
	}

	public void setChartValuesFormat(NumberFormat format) {
		mChartValuesFormat = format;
	}

	public void setDisplayChartValuesDistance(int distance) {
		mDisplayChartValuesDistance = distance;
	}

	public void setShowLegendItem(boolean showLegend) {
		mShowLegendItem = showLegend;
	}

	public float getAnnotationsTextSize() {
		return mAnnotationsTextSize;
	}

	public void setAnnotationsTextSize(float textSize) {
		mAnnotationsTextSize = textSize;
	}

	public Align getAnnotationsTextAlign() {
		return mAnnotationsTextAlign;
	}

	public void setAnnotationsTextAlign(Align align) {
		mAnnotationsTextAlign = align;
	}

	public int getAnnotationsColor() {
		return mAnnotationsColor;
	}

	public void setAnnotationsColor(int color) {
		mAnnotationsColor = color;
	}
}
