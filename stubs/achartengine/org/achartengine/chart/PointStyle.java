/*
 * Stand-in for org.achartengine (see ChartFactory): the shapes a series' points are drawn as.
 */
package org.achartengine.chart;

/**
 * AChartEngine's PointStyle also has X, TRIANGLE, DIAMOND and POINT.
 */
public enum PointStyle {
	CIRCLE, SQUARE
}
