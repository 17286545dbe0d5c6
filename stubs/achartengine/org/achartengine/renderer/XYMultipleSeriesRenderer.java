/*
 * Stand-in for org.achartengine (see ChartFactory): the looks of a whole chart, its series
 * renderers (paired with the dataset's series by position) and the X and Y range of each scale.
 * A range left unset (NaN) is taken from that scale's data when drawn. Setters of looks that
 * GraphicalView does not draw only keep their value.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	/** Per scale: X min, X max, Y min, Y max. */
	private final double[][] mRanges;
	private final Align[] mYAxisAlign, mYLabelsAlign;
	private final int[] mYLabelsColor;
	private final String[] mYTitle;
	private float mPointSize = 3;
	private boolean mClickEnabled;
	private int mSelectableBuffer = 15;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = Color.BLACK;
	private int[] mMargins = new int[] { 20, 30, 10, 20 };
	private String mChartTitle = "";
	private float mChartTitleTextSize = 15;
	private int mLabelsColor = Color.LTGRAY;
	private int mAxesColor, mMarginsColor, mGridColor, mXLabelsColor;
	private boolean mShowGrid;
	private float mLegendTextSize, mYLabelsPadding, mXLabelsPadding, mLabelsTextSize, mAxisTitleTextSize;
	private int mLegendHeight, mXLabels, mYLabels;
	private String mXTitle = "";

	/**
	 * Unset bounds are NaN here, whereas AChartEngine marks them with MathHelper.NULL_VALUE and
	 * tests them with isMinXSet and the like, which this stub lacks.
	 */
	public XYMultipleSeriesRenderer(int scales) {
		mRanges = new double[scales][4];
		for (double[] range : mRanges) {
			Arrays.fill(range, Double.NaN);
		}
		mYAxisAlign = new Align[scales];
		mYLabelsAlign = new Align[scales];
		mYLabelsColor = new int[scales];
		mYTitle = new String[scales];
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getScalesCount() {
		return mRanges.length;
	}

	/** X min, X max, Y min and Y max of the scale, NaN where unset. */
	public double[] getRange(int scale) {
		return mRanges[scale].clone();
	}

	public void setXAxisMin(double min) {
		setXAxisMin(min, 0);
	}

	public void setXAxisMax(double max) {
		setXAxisMax(max, 0);
	}

	public void setYAxisMin(double min) {
		setYAxisMin(min, 0);
	}

	public void setYAxisMax(double max) {
		setYAxisMax(max, 0);
	}

	public void setXAxisMin(double min, int scale) {
		mRanges[scale][0] = min;
	}

	public void setXAxisMax(double max, int scale) {
		mRanges[scale][1] = max;
	}

	public void setYAxisMin(double min, int scale) {
		mRanges[scale][2] = min;
	}

	public void setYAxisMax(double max, int scale) {
		mRanges[scale][3] = max;
	}

	public float getPointSize() {
		return mPointSize;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public int getSelectableBuffer() {
		return mSelectableBuffer;
	}

	public void setSelectableBuffer(int buffer) {
		mSelectableBuffer = buffer;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	/** Top, left, bottom and right, in pixels. */
	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setChartTitleTextSize(float textSize) {
		mChartTitleTextSize = textSize;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public void setLegendTextSize(float textSize) {
		mLegendTextSize = textSize;
	}

	public void setLegendHeight(int height) {
		mLegendHeight = height;
	}

	/** The colour of the chart title. */
	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public void setAxisTitleTextSize(float textSize) {
		mAxisTitleTextSize = textSize;
	}

	public void setXLabels(int labels) {
		mXLabels = labels;
	}

	public void setXLabelsPadding(float padding) {
		mXLabelsPadding = padding;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYLabels(int labels) {
		mYLabels = labels;
	}

	public void setYLabelsPadding(float padding) {
		mYLabelsPadding = padding;
	}

	public void setYAxisAlign(Align align, int scale) {
		mYAxisAlign[scale] = align;
	}

	public void setYLabelsAlign(Align align, int scale) {
		mYLabelsAlign[scale] = align;
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor[scale] = color;
	}

	public void setYTitle(String title, int scale) {
		mYTitle[scale] = title;
	}
}
