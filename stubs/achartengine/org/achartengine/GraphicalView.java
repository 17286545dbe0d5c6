/*
 * Stand-in for org.achartengine (see ChartFactory): the line chart view. Inside the renderer's
 * margins it draws each series as a line through its points, on its own scale's ranges, with the
 * values of series that display them and the annotations; the chart title goes above. It keeps
 * where it was last touched; clicks and long clicks are the View's own.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.MotionEvent;
import android.view.View;

import java.text.NumberFormat;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mTouchX = Float.NaN, mTouchY = Float.NaN;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	/**
	 * Every event moves the kept touch point, and nothing pans or zooms. AChartEngine keeps only
	 * the ACTION_DOWN position and pans or zooms when the renderer enables it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = event.getX();
		mTouchY = event.getY();
		return super.onTouchEvent(event);
	}

	/**
	 * X min, X max, Y min and Y max of each scale: those set on the renderer, the rest from the
	 * series on that scale.
	 */
	private double[][] ranges() {
		double[][] ranges = new double[mRenderer.getScalesCount()][];
		double[][] data = new double[ranges.length][];
		for (int scale = 0; scale < ranges.length; scale++) {
			ranges[scale] = mRenderer.getRange(scale);
			data[scale] = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		}
		for (int k = 0; k < mDataset.getSeriesCount(); k++) {
			XYSeries series = mDataset.getSeriesAt(k);
			double[] scale = data[series.getScaleNumber()];
			if (series.getItemCount() > 0) {
				scale[0] = min(scale[0], series.getMinX());
				scale[1] = max(scale[1], series.getMaxX());
				scale[2] = min(scale[2], series.getMinY());
				scale[3] = max(scale[3], series.getMaxY());
			}
		}
		for (int scale = 0; scale < ranges.length; scale++) {
			for (int i = 0; i < 4; i++) {
				if (Double.isNaN(ranges[scale][i])) {
					ranges[scale][i] = data[scale][i];
				}
			}
		}
		return ranges;
	}

	private static double min(double a, double b) {
		return Double.isNaN(a) || b < a ? b : a;
	}

	private static double max(double a, double b) {
		return Double.isNaN(a) || b > a ? b : a;
	}

	/** Where an X/Y value falls on the view, for the ranges of its scale. */
	private float[] position(double x, double y, double[] range) {
		int[] margins = mRenderer.getMargins();
		float left = margins[1], top = margins[0];
		float width = getWidth() - margins[1] - margins[3], height = getHeight() - margins[0] - margins[2];
		double xSpan = range[1] > range[0] ? range[1] - range[0] : 1;
		double ySpan = range[3] > range[2] ? range[3] - range[2] : 1;
		return new float[] { (float) (left + (x - range[0]) / xSpan * width),
				(float) (top + height - (y - range[2]) / ySpan * height) };
	}

	/**
	 * Draws no axes, axis labels, grid or legend, all of which AChartEngine's line chart draws.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		int[] margins = mRenderer.getMargins();
		canvas.save();
		canvas.clipRect(margins[1], margins[0], getWidth() - margins[3], getHeight() - margins[2]);
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		double[][] ranges = ranges();
		for (int k = 0; k < count; k++) {
			XYSeries series = mDataset.getSeriesAt(k);
			drawSeries(canvas, series, mRenderer.getSeriesRendererAt(k), ranges[series.getScaleNumber()]);
		}
		canvas.restore();
		mPaint.setColor(mRenderer.getLabelsColor());
		mPaint.setTextSize(mRenderer.getChartTitleTextSize());
		mPaint.setTextAlign(Align.CENTER);
		String[] lines = mRenderer.getChartTitle().split("\n");
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], getWidth() / 2f, (i + 1) * mRenderer.getChartTitleTextSize(), mPaint);
		}
	}

	private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer renderer, double[] range) {
		float size = mRenderer.getPointSize();
		mPaint.setColor(renderer.getColor());
		mPaint.setStrokeWidth(renderer.getLineWidth());
		float[] previous = null;
		for (int i = 0; i < series.getItemCount(); i++) {
			float[] point = position(series.getX(i), series.getY(i), range);
			if (previous != null) {
				canvas.drawLine(previous[0], previous[1], point[0], point[1], mPaint);
			}
			mPaint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			if (renderer.getPointStyle() == PointStyle.SQUARE) {
				canvas.drawRect(point[0] - size, point[1] - size, point[0] + size, point[1] + size, mPaint);
			} else {
				canvas.drawCircle(point[0], point[1], size, mPaint);
			}
			mPaint.setStyle(Paint.Style.FILL);
			if (renderer.isDisplayChartValues()) {
				NumberFormat format = renderer.getChartValuesFormat();
				mPaint.setTextSize(renderer.getChartValuesTextSize());
				mPaint.setTextAlign(Align.CENTER);
				canvas.drawText((format != null ? format : NumberFormat.getNumberInstance()).format(series.getY(i)),
						point[0], point[1] - renderer.getChartValuesSpacing(), mPaint);
			}
			previous = point;
		}
		mPaint.setColor(renderer.getAnnotationsColor());
		mPaint.setTextSize(renderer.getAnnotationsTextSize());
		mPaint.setTextAlign(renderer.getAnnotationsTextAlign());
		for (int i = 0; i < series.getAnnotationCount(); i++) {
			float[] point = position(series.getAnnotationX(i), series.getAnnotationY(i), range);
			canvas.drawText(series.getAnnotationAt(i), point[0], point[1], mPaint);
		}
	}

	/**
	 * The drawn point nearest to the last touch, within the renderer's selectable buffer, or null.
	 * Of points at the same distance, the one of the series added first is taken.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		SeriesSelection selection = null;
		double nearest = mRenderer.getSelectableBuffer();
		int[] margins = mRenderer.getMargins();
		double[][] ranges = ranges();
		for (int k = 0; k < Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount()); k++) {
			XYSeries series = mDataset.getSeriesAt(k);
			double[] range = ranges[series.getScaleNumber()];
			for (int i = 0; i < series.getItemCount(); i++) {
				float[] point = position(series.getX(i), series.getY(i), range);
				double distance = Math.hypot(point[0] - mTouchX, point[1] - mTouchY);
				boolean drawn = point[0] >= margins[1] && point[0] <= getWidth() - margins[3]
						&& point[1] >= margins[0] && point[1] <= getHeight() - margins[2];
				if (drawn && (distance < nearest || selection == null && distance == nearest)) {
					nearest = distance;
					selection = new SeriesSelection(k, series.getX(i), series.getY(i));
				}
			}
		}
		return selection;
	}
}
