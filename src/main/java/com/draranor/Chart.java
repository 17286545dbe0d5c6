/*
 * Plots the measured samples held in the static CONTENT tables as an AChartEngine line chart with
 * one or two Y axes, and lets the user edit that chart. onCreate loads the layout and the axis
 * name tables. onResume builds the chart view once through InitializeChart, which calls ShowChart
 * to fill the series from CONTENT using the static LABEL_AXIS_* choices, add red segments for
 * flagged samples and size the axes. A tap on a point toggles a labelled marker, and a long press
 * deletes that sample from the series and, through removeContent, from CONTENT, setting
 * GetData.CHANGE. Save passes a bitmap of the chart to GetData, and the settings button hands over
 * to ChartSettings.
 */
package com.draranor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.NumberFormat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Chart extends FragmentActivity implements OnClickListener {
	/**
	 * Static, so it outlives this activity. ShowChart and removeContent read it as seven rows, one
	 * per quantity in the X-axis order listed below (0 time to 6 temperature), and one column per
	 * sample; every column count is taken from row 1.
	 */
	static Float[][] CONTENT;
	/**
	 * Text form of the samples, with the same shape as CONTENT. Row 6 is compared with "----" in
	 * ShowChart, and removeContent shrinks this table in step with CONTENT.
	 */
	static String[][] CONTENT_String;
	/**
	 * AXIS_XY is indexed by LABEL_AXIS_X and LABEL_AXIS_Y1. AXIS_Y2 is indexed by LABEL_AXIS_Y2,
	 * and its extra first entry stands for no second axis.
	 */
	public static String[] AXIS_XY, AXIS_Y2;
	String[] nameGraph;
	public static LinearLayout layout;
	/**
	 * When true, ShowChart draws red horizontal lines at QCL_lower and QCL_upper; save copies the
	 * flag to GetData.QCLimits.
	 */
	public static boolean QCLIMITS = false;
	public static double QCL_lower, QCL_upper;
	
	/**
	 * Static, so the choices survive the finish() and restart done by the settings button.
	 */
	public static int LABEL_AXIS_X = 0;
	/**
	 * LABEL_AXIS_X and LABEL_AXIS_Y1 index CONTENT rows directly, so Y1 uses the X-axis numbering.
	 * LABEL_AXIS_Y2 is one higher than its CONTENT row because 0 means no second axis; for
	 * example, Y2 = 7 reads row 6.
	 */
	public static int LABEL_AXIS_Y1 = 2, LABEL_AXIS_Y2 = 0; 	
	//X-Axis choices: 0=Time,   1=Speed,   2=Viscosity,   3=Torque,   4=Shear Rate,  5=Shear Stress,    6=Temperature;
	//Y-Axis choices: 0=None,   1=Time,	   2=Speed,	     3=Viscosity,  4=Torque,	 5=Shear Rate, 	    6=Shear Stress,    7=Temperature	  
	 	 
	GraphicalView mChartView;
	/**
	 * points holds the tap markers, POINTS of them. SatSeries1 and SatSeries2 hold the red
	 * saturation segments for the first and second axis, with indices 0 to sat.
	 */
	XYSeries[] points, SatSeries1, SatSeries2;
	XYSeriesRenderer SatRenderer1, SatRenderer2;
	/**
	 * sat is the index of the newest saturation segment and stays -1 until saturation() first
	 * runs. Both arrays are regrown by one for each new entry.
	 */
	int POINTS = 0, sat = -1;
	XYMultipleSeriesDataset mDataset;
	XYSeries mCurrentSeries1, mCurrentSeries2;
	XYSeriesRenderer mCurrentRenderer1, mCurrentRenderer2;	
	XYMultipleSeriesRenderer mRenderer;
	
	boolean REMOVED;
	public static Chart context;
	private ImageView settings,zoom;
	private Button save;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before onResume, so the name tables, mDataset and mRenderer exist when
		// InitializeChart needs them. Phones are held in portrait, while large screens may rotate.
		super.onCreate(savedInstanceState);
		context= this;
		
		if (!isTablet(context)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	    setContentView(R.layout.chart);
	    
	    settings  = (ImageView) findViewById(R.id.settings);
	    settings.setOnClickListener(this);
	    zoom  = (ImageView) findViewById(R.id.scale);
	    zoom.setOnClickListener(this);
	    
	    save  = (Button) findViewById(R.id.save);
		save.setOnClickListener(this);
	    
	    AXIS_XY = new String[] { getString(R.string.time),
		    		   			 getString(R.string.speed), 
						    	 getString(R.string.viscosity), 
						    	 getString(R.string.torque), 
						    	 getString(R.string.srate), 
						    	 getString(R.string.sstress),
						    	 getString(R.string.temperature)};		
		AXIS_Y2 = new String[] { getString(R.string.empty),
				   				 getString(R.string.time),
				   				 getString(R.string.speed), 
				   				 getString(R.string.viscosity),
				   				 getString(R.string.torque), 
				   				 getString(R.string.srate), 
				   				 getString(R.string.sstress), 
				   				 getString(R.string.temperature)};
		
		// Axis titles with units, in the same order as AXIS_XY. The second axis takes entry
		// LABEL_AXIS_Y2 - 1.
		nameGraph = new String[] {"t [s]", "SPEED [RPM]","\u03b7a" + " [" + GetData.V_units + "]","TQ [%]","\u0177a" + " [s\u207B\u00B9]", "\u03C3" + " [Pa]", "T [" + GetData.T_units + "]"};							

		mDataset = new XYMultipleSeriesDataset();
	    // Two scales: scale 0 is the left Y1 axis and scale 1 the right Y2 axis. A series built
	    // with scale 1 is drawn against the second axis.
	    mRenderer = new XYMultipleSeriesRenderer(2);		
	    
	}//onCreate()
	
	/**
	 * True for large and extra-large screens, found by comparing the size bits of screenLayout
	 * with SCREENLAYOUT_SIZE_LARGE. The result picks text and point sizes and decides whether
	 * orientation is locked.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public void onClick(View v) {    
		switch(v.getId()) {		
		case R.id.save:{							
			// CHANGE is set by a long-press deletion and cleared on back, and the save dialog
			// appears only when it is set. The bitmap and QC flag go to GetData either way.
			if(GetData.CHANGE)
			{
				FragmentManager fm = this.getSupportFragmentManager();         
				new saveAlert().show(fm, "User");  	       
			}
			GetData.QCLimits = QCLIMITS;
			// The bitmap takes the view's current width and height, so the chart must already be
			// laid out.
			GetData.bmChart = bitmapFromChartView(mChartView, mChartView.getWidth(), mChartView.getHeight());
			Log.d("chart", "created");
			break;
			
		}

		case R.id.settings:
			// This activity finishes, so coming back from settings creates a new Chart that
			// rebuilds everything from the static selections.
			startActivity(new Intent(this, ChartSettings.class));
			finish();
			break;
			
			
		case R.id.scale:
			// Refits the axes to the data: X spans each series, and Y starts at 0 unless a
			// temperature curve has negative values. Y1 ends 10% above its maximum (40 gives 44)
			// and Y2 ends 50% above (40 gives 60). If a series has not been built, the
			// NullPointerException is caught and the ranges stay as they were.
			try 
			{
				mRenderer.setXAxisMin(mCurrentSeries1.getMinX(), 0);	// Y1-axis
				mRenderer.setXAxisMax(mCurrentSeries1.getMaxX(), 0);				
				if (LABEL_AXIS_Y1 == 6 && mCurrentSeries1.getMinY() < 0)
					mRenderer.setYAxisMin(GetData.temperature_limit[0], 0);
				else
					mRenderer.setYAxisMin(0, 0);
				mRenderer.setYAxisMax(mCurrentSeries1.getMaxY()*1.1, 0);					

				if(LABEL_AXIS_Y2!= 0)
				{
					mRenderer.setXAxisMin(mCurrentSeries2.getMinX(), 1);	// Y2-axis
					mRenderer.setXAxisMax(mCurrentSeries2.getMaxX(), 1);
					if (LABEL_AXIS_Y2 == 7 && mCurrentSeries2.getMinY() < 0)
						mRenderer.setYAxisMin(GetData.temperature_limit[0], 1);
					else
						mRenderer.setYAxisMin(0, 1);
					mRenderer.setYAxisMax(mCurrentSeries2.getMaxY()*1.5, 1);
				}
			}
			catch(NullPointerException e)
			{
			}
			
			mChartView.repaint();	
			break;			
		}		
	}
	
	
	
	private Bitmap bitmapFromChartView(View v, int width, int height) {
		// Draws the view into a new ARGB_8888 bitmap of the given size.
		Bitmap b = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}
	
	
	public void onResume() 
	{
		super.onResume();
		// Built once: a resume after a pause (a screen lock, say) keeps the chart already shown.
		if(mChartView == null)
			InitializeChart();	
	}//onResume
	
	public void InitializeChart()
	{
		if (isTablet(context)) mRenderer.setPointSize(3.0f);
		else mRenderer.setPointSize(2.0f);	
	    layout = (LinearLayout) findViewById(R.id.chart);
	    mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
	    mRenderer.setClickEnabled(true);
	    // Sets how close a touch must come to a point for getCurrentSeriesAndPoint to select it in
	    // both listeners.
	    mRenderer.setSelectableBuffer(25);
	    mRenderer.setApplyBackgroundColor(true);
	    mRenderer.setBackgroundColor(Color.WHITE);
		ShowChart();
		
	    mChartView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
		    {
		    	// Toggles a marker at the tapped point: any marker with the same X and Y is
		    	// removed, and if none was removed a new one-point series is added.
		    	SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
		        if (seriesSelection != null) 
		        {	        	
		        	boolean pointDeleted = false;		        	
		        	for(int k=0; k<POINTS;k++)
		        	{
			        	for(int i=0; i<points[k].getItemCount(); i++)
			        	{
		        			if(points[k].getX(i) == seriesSelection.getXValue() && points[k].getY(i) == seriesSelection.getValue())
			        		{			        			
			        			points[k].remove(i);
			        			pointDeleted = true;
			        		}
			        	}
		        	}
		        	
		        	if(pointDeleted == false)													//No marker was removed: add a new marker point
		        	{	        	
		        		POINTS++;
		        									            	
		        		// The marker takes the scale of the tapped series, so on a two-axis chart
		        		// it is drawn against the same axis as that point.
		        		int scale = mDataset.getSeriesAt(seriesSelection.getSeriesIndex()).getScaleNumber();
			        	
		        		// points is regrown by one and keeps the earlier markers. POINTS has
		        		// already been increased, so the new slot is POINTS - 1.
		        		XYSeries[] newPoints = new XYSeries[POINTS];					
			        	for (int i = 0; i < POINTS - 1; i++) 
			        	{				        		
			        		newPoints[i] = points[i];
			        	}
			        	points = newPoints;   
			        	points[POINTS - 1] = new XYSeries(null);
		        		
			        	if(scale == 1)
		        		{
		        			points[POINTS - 1] = new XYSeries(null, 1);
		        		}
			        				        				        			
			        	// The series and its renderer are added together, so they keep the same
			        	// index, which is how AChartEngine pairs them.
			        	mDataset.addSeries(points[POINTS - 1]);						 
			        							        											
			        	XYSeriesRenderer renderer = new XYSeriesRenderer();                                    				            		                  	            	
			        	renderer.setPointStyle(PointStyle.SQUARE);
			        	renderer.setFillPoints(true);
			        	renderer.setColor(Color.BLACK);
			        	renderer.setShowLegendItem(false);
			        	renderer.setDisplayChartValues(true);
			        	if(isTablet(context)) renderer.setChartValuesTextSize(25);
						else renderer.setChartValuesTextSize(20);
			        	   	
			        	renderer.setDisplayChartValuesDistance(0);			        	   		
			        					        					        					        					        	
			        	NumberFormat Number = NumberFormat.getNumberInstance();
			        	Number.setMaximumFractionDigits(1);			        	
			        	// Shows the point's value next to the black square, with at most one
			        	// decimal (12.345 shows as 12.3).
			        	renderer.setChartValuesFormat(Number);
			        	renderer.setChartValuesSpacing(-40);

			        	mRenderer.addSeriesRenderer(renderer);
			        			        	
			        	points[POINTS - 1].add(seriesSelection.getXValue(), seriesSelection.getValue()); 
		        	}
		          		        	
		        	mChartView.repaint();
		        }//seriesSelection     		      
		    }// onClick
	    });
	    
	   mChartView.setOnLongClickListener(new View.OnLongClickListener()
	   {
		   public boolean onLongClick(View v)
		   {				   			    	
		    	// Removes the points at the pressed X from the Y1 series (with their CONTENT
		    	// columns), the Y2 series, the markers and the saturation segments. Matching is by
		    	// X value only. The method returns true whether or not a point was hit.
		    	SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
				if (seriesSelection != null) 
				{		
					// Marks the data as edited, so the next save shows its dialog.
					GetData.CHANGE = true;	
					Log.d("removed data","true");
					
					for(int i=0; i<mCurrentSeries1.getItemCount(); i++)
	        		{
						if (mCurrentSeries1.getX(i) == seriesSelection.getXValue()) 
		        		{
			        		// The CONTENT column is the one with this point's values: the series need
			        		// not hold the samples in CONTENT order, e.g. when X is not the time.
			        		int sample = i;
			        		// Takes the first column whose X and Y1 values both equal the point.
			        		// If no column matches, the series index i is used.
			        		for(int z=0; z<CONTENT[1].length; z++)
			        		{
			        			if(CONTENT[LABEL_AXIS_X][z] == mCurrentSeries1.getX(i) && CONTENT[LABEL_AXIS_Y1][z] == mCurrentSeries1.getY(i))
			        			{
			        				sample = z;
			        				break;
			        			}
			        		}
			        		mCurrentSeries1.remove(i);
			        		Log.d("INDEX", Integer.toString(sample));
			        		// Removes that column from both tables, so CONTENT keeps matching the
			        		// plotted samples.
			        		removeContent(sample);
			        	}								
		        	}
					 	
		        	if(LABEL_AXIS_Y2!=0)
		        	{
		        		for(int i=0; i<mCurrentSeries2.getItemCount(); i++)
			        	{
			        		if (mCurrentSeries2.getX(i) == seriesSelection.getXValue())
			        		{
			        			mCurrentSeries2.remove(i);		        				        				        			
			        		}
			        	}
		        	}
		        	
		        	for(int k=0; k<POINTS;k++)
		        	{
		        		for(int i=0; i<points[k].getItemCount(); i++)
			        	{
		        			if(points[k].getX(i) == seriesSelection.getXValue())
			        			points[k].remove(i);										        			
			        	}
		        	}
		        	        	
		        	// sat is the last valid segment index, hence <=.
		        	for(int k=0; k<=sat;k++)
		        	{
			        	for(int i=0; i<SatSeries1[k].getItemCount(); i++)
			        	{
		        			if (SatSeries1[k].getX(i) == seriesSelection.getXValue())
			        		{				        			
			        			SatSeries1[k].remove(i);			        			
			        		}
			        	}
		        	}

		        	if(LABEL_AXIS_Y2!=0)
		        	{		        	
		        		for(int k=0; k<=sat;k++)
		        		{
		        			for(int i=0; i<SatSeries2[k].getItemCount(); i++)
				        	{
			        			if (SatSeries2[k].getX(i) == seriesSelection.getXValue())
				        		{				        			
				        			SatSeries2[k].remove(i);				        			
				        		}
				        	}
		        		}
		        	}
		        	
		        	
		        			        	
		        	mChartView.repaint();								
					return true;
				}
				return true;
		   }		   
	   });
	    
	   layout.addView(mChartView);
	}//InitializeChart()
	
	public void ShowChart()
	{				
	    // Series 0 is always the Y1 curve. A chosen second axis adds its curve as series 1,
	    // followed by the optional QC lines, the saturation segments and later any markers.
	    XYSeries series1 = new XYSeries(AXIS_XY[LABEL_AXIS_Y1], 0);
	    mDataset.addSeries(series1);
	    mCurrentSeries1 = series1;
	    mCurrentRenderer1 = new XYSeriesRenderer();
	    mCurrentRenderer1.setFillPoints(true);
	    mCurrentRenderer1.setDisplayChartValues(false);
	    mCurrentRenderer1.setLineWidth(2.0f);
	    mCurrentRenderer1.setColor(Color.BLUE);													//Set:Color->Series_Y1 // 
	    mCurrentRenderer1.setPointStyle(PointStyle.CIRCLE);
	    mRenderer.addSeriesRenderer(mCurrentRenderer1);
		
	    if(LABEL_AXIS_Y2!= 0)
	    {
	    	XYSeries series2 = new XYSeries(AXIS_Y2[LABEL_AXIS_Y2], 1);
	    	mDataset.addSeries(series2);
		    mCurrentSeries2 = series2;
		    mCurrentRenderer2 = new XYSeriesRenderer();
		    mCurrentRenderer2.setFillPoints(true);
		    mCurrentRenderer2.setDisplayChartValues(false);
		    mCurrentRenderer2.setLineWidth(2.0f);
		    mCurrentRenderer2.setColor(getResources().getColor(R.color.green));
		    mCurrentRenderer2.setPointStyle(PointStyle.CIRCLE);
		    mRenderer.addSeriesRenderer(mCurrentRenderer2);
	    }
	    
	    // Each QC line is a two-point series from X = 0 to the X of the last sample, labelled at
	    // that right end. Each label is raised by 1% of QCL_upper, so limits of 10 and 50 put the
	    // labels at 10.5 and 50.5.
	    if(QCLIMITS)
	    {
		    // lower QC limit line
		    XYSeries qclls = new XYSeries(getString(R.string.qc_lower)); 
		    mDataset.addSeries(qclls);		    
		    XYSeriesRenderer Lrenderer = new XYSeriesRenderer();  
		    Lrenderer.setColor(Color.RED);
		    Lrenderer.setDisplayChartValues(false);
		    Lrenderer.setShowLegendItem(false);
		    if(isTablet(context)) Lrenderer.setAnnotationsTextSize(15.0f);
		    else Lrenderer.setAnnotationsTextSize(10.0f);
		    Lrenderer.setAnnotationsTextAlign(Align.RIGHT);
		    Lrenderer.setAnnotationsColor(Color.RED);	 
		    Lrenderer.setLineWidth(4.0f);
		    mRenderer.addSeriesRenderer(Lrenderer);				    
		    qclls.add(0, QCL_lower);
		    qclls.addAnnotation(getString(R.string.qc_lower) + "= " + QCL_lower + "	", CONTENT[LABEL_AXIS_X][CONTENT[1].length-1], QCL_lower+QCL_upper*0.01);		      
		    qclls.add(CONTENT[LABEL_AXIS_X][CONTENT[1].length-1], QCL_lower);
	    		    		   
		    // upper QC limit line
		    XYSeries qclus = new XYSeries(getString(R.string.qc_upper));
		    mDataset.addSeries(qclus);	    	    
		    XYSeriesRenderer Urenderer = new XYSeriesRenderer();
		    Urenderer.setColor(Color.RED);
		    Urenderer.setDisplayChartValues(false);
		    Urenderer.setShowLegendItem(false);
		    if(isTablet(context)) Urenderer.setAnnotationsTextSize(15.0f);
		    else Urenderer.setAnnotationsTextSize(10.0f);
		    Urenderer.setAnnotationsTextAlign(Align.RIGHT);
		    Urenderer.setAnnotationsColor(Color.RED);	
		    Urenderer.setLineWidth(4.0f);
		    mRenderer.addSeriesRenderer(Urenderer);		    
		    qclus.add(0, QCL_upper);
		    qclus.addAnnotation(getString(R.string.qc_upper) + "= " + QCL_upper + "	", CONTENT[LABEL_AXIS_X][CONTENT[1].length-1], QCL_upper+QCL_upper*0.01);
		    qclus.add(CONTENT[LABEL_AXIS_X][CONTENT[1].length-1], QCL_upper);
	    } 

	    
	    mRenderer.setAxesColor(Color.BLACK);
	    mRenderer.setMarginsColor(Color.WHITE);
	    mRenderer.setShowGrid(true);
	    mRenderer.setGridColor(Color.GRAY);
	    if(isTablet(context)) mRenderer.setLegendTextSize(15.0f);
	    else mRenderer.setLegendTextSize(10.0f);
	    mRenderer.setLegendHeight(100);
	    mRenderer.setLabelsColor(Color.BLACK);
	    mRenderer.setYLabels(10); 																//Labels Y1-axis
	    mRenderer.setYAxisAlign(Align.LEFT, 0);
	    mRenderer.setYLabelsAlign(Align.RIGHT, 0);
	    mRenderer.setYLabelsColor(0, Color.BLUE);
	    mRenderer.setYLabelsPadding(10.0f); 											// Separate labels from axis
	    mRenderer.setYTitle(nameGraph[LABEL_AXIS_Y1], 0); 										//show a name on the axis
		if (LABEL_AXIS_Y2 != 0) 
		{
			mRenderer.setYLabels(10);
		    mRenderer.setYAxisAlign(Align.RIGHT, 1);
		    mRenderer.setYLabelsAlign(Align.LEFT, 1);
		    mRenderer.setYLabelsPadding(5.0f);
		    mRenderer.setYLabelsColor(1, getResources().getColor(R.color.green));
		    mRenderer.setYTitle(nameGraph[LABEL_AXIS_Y2-1], 1);
		}
		mRenderer.setMargins(new int[] { 200, 100, 100, 100});//top, left, bottom, right 
		mRenderer.setXLabels(10);																// Labels X-axis
		mRenderer.setXLabelsPadding(10.0f);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setXTitle("\n\n\n\n\n\n\n\n" + nameGraph[LABEL_AXIS_X]);
		if (isTablet(context)) 
		{
			mRenderer.setLabelsTextSize(15.0f);
			mRenderer.setAxisTitleTextSize(15.0f);
		}
		else
		{
			mRenderer.setLabelsTextSize(10.0f);
			mRenderer.setAxisTitleTextSize(10.0f);
		}
		// These ranges are placeholders; the real ones are set from the series after the loop.
		mRenderer.setXAxisMin(0);
		mRenderer.setXAxisMax(0);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(0);
		
		// Opens segment 0 before the loop, because the loop adds to SatSeries1[sat] and
		// SatSeries2[sat] without checking.
		saturation(); //create first saturation series
		// A sample whose torque row (CONTENT[3]) equals 100 is also copied into the current red
		// segment when that axis shows viscosity, torque, shear rate or shear stress. The first
		// unflagged sample after such a run opens a new segment, so separate runs are not joined.
		// For torque 90, 100, 100, 80, 100, samples 1 and 2 go to segment 0 and sample 4 to
		// segment 1.
		for (int i=0; i < CONTENT[1].length; i++) 
		{	    			    	
			mCurrentSeries1.add(CONTENT[LABEL_AXIS_X][i], CONTENT[LABEL_AXIS_Y1][i]);	
			if(LABEL_AXIS_Y2!=0) 
				mCurrentSeries2.add(CONTENT[LABEL_AXIS_X][i], CONTENT[LABEL_AXIS_Y2-1][i]);
			
			//SATURATION
			if(CONTENT[3][i] == 100) //100=Saturation (bar-OK)
			{
				if(LABEL_AXIS_Y1 == 2 || LABEL_AXIS_Y1 == 3 || LABEL_AXIS_Y1 == 4 || LABEL_AXIS_Y1 == 5)	SatSeries1[sat].add(CONTENT[LABEL_AXIS_X][i], CONTENT[LABEL_AXIS_Y1][i]);
				if(LABEL_AXIS_Y2 == 3 || LABEL_AXIS_Y2 == 4 || LABEL_AXIS_Y2 == 5 || LABEL_AXIS_Y2 == 6)	SatSeries2[sat].add(CONTENT[LABEL_AXIS_X][i], CONTENT[LABEL_AXIS_Y2-1][i]);
			}
			else if (i>0 && CONTENT[3][i-1] == 100)	saturation();
			
			// Temperature works the same way: "----" in row 6 flags the sample, and its value goes
			// into the current segment on a temperature axis. Both kinds of run share one segment
			// index.
			if(CONTENT_String[6][i].equals("----"))
			{
				if(LABEL_AXIS_Y1 == 6)	SatSeries1[sat].add(CONTENT[LABEL_AXIS_X][i], CONTENT[LABEL_AXIS_Y1][i]);
				if(LABEL_AXIS_Y2 == 7)	SatSeries2[sat].add(CONTENT[LABEL_AXIS_X][i], CONTENT[LABEL_AXIS_Y2-1][i]);
			}
			else if (i>0 && CONTENT_String[6][i-1].equals("----"))	saturation();
		}        										
		
		// X spans the first series. Y1 starts at 0, or at GetData.temperature_limit[0] when a
		// temperature curve dips below 0, and gets 10% headroom; Y2 gets 50%, so a maximum of 200
		// gives 300.
		mRenderer.setXAxisMin(mCurrentSeries1.getMinX());
		mRenderer.setXAxisMax(mCurrentSeries1.getMaxX());
		if (LABEL_AXIS_Y1 == 6 && mCurrentSeries1.getMinY() < 0)
			mRenderer.setYAxisMin(GetData.temperature_limit[0], 0);
		else
			mRenderer.setYAxisMin(0, 0);
		mRenderer.setYAxisMax(mCurrentSeries1.getMaxY() * 1.1, 0);	

		if (LABEL_AXIS_Y2 != 0 )
		{			
			if (LABEL_AXIS_Y2 == 7 && mCurrentSeries2.getMinY() < 0)
				mRenderer.setYAxisMin(GetData.temperature_limit[0], 1);
			else
				mRenderer.setYAxisMin(0, 1);
			mRenderer.setYAxisMax(mCurrentSeries2.getMaxY() * 1.5, 1);
		}
				
		
		// The title lists the sample count and the chosen quantities in the order Y1 / X / Y2,
		// padded with leading newlines.
		if(LABEL_AXIS_Y2 != 0)mRenderer.setChartTitle("\n\n\n\n\n\n\n\n" + "Samples: " + (CONTENT[1].length) + "\n\n" + AXIS_XY[LABEL_AXIS_Y1] + " / " + AXIS_XY[LABEL_AXIS_X] + " / " + AXIS_Y2[LABEL_AXIS_Y2]);	
		else mRenderer.setChartTitle("\n\n\n\n\n\n\n\n" + "Samples: " + (CONTENT[1].length) + "\n\n\n\n" + AXIS_XY[LABEL_AXIS_Y1] + " / " + AXIS_XY[LABEL_AXIS_X]);	
		if(isTablet(context)) mRenderer.setChartTitleTextSize(25);
		else mRenderer.setChartTitleTextSize(20);
		
		mChartView.repaint();
	}//ShowChart
	
	
	public void saturation()
	{			
		// Opens a new, empty red segment. sat grows by one, SatSeries1 is copied into an array one
		// longer, and a series with a thick red renderer is appended on scale 0. With a second
		// axis, a matching segment is added on scale 1. The order of calls sets each segment's
		// dataset index.
		sat = sat + 1;
		
		XYSeries[] newSat1 = new XYSeries[sat + 1];					
    	for (int i = 0; i < sat; i++) 
    	{    		
    		newSat1[i] = SatSeries1[i];	    			    
    	}
    	SatSeries1 = newSat1;
    	
    	SatSeries1[sat] = new XYSeries(null);
    	mDataset.addSeries(SatSeries1[sat]);	
    	
    	XYSeriesRenderer renderer1 = new XYSeriesRenderer();		 						    				            		                  	            	
    	renderer1.setPointStyle(PointStyle.CIRCLE);
    	renderer1.setFillPoints(true);
    	renderer1.setColor(Color.RED);
    	renderer1.setLineWidth(4.0f);
    	renderer1.setShowLegendItem(false);
		mRenderer.addSeriesRenderer(renderer1);
		
		if(LABEL_AXIS_Y2!= 0)
		{
	    	XYSeries[] newSat2 = new XYSeries[sat + 1];					
	    	for (int i = 0; i < sat; i++) 
	    	{
	    		newSat2[i] = SatSeries2[i];         
	    	}
	    	SatSeries2 = newSat2;
	    	SatSeries2[sat] = new XYSeries(null, 1);
	    	mDataset.addSeries(SatSeries2[sat]);	 
	    	
	    	XYSeriesRenderer renderer2 = new XYSeriesRenderer();                                    				            		                  	            	
	    	renderer2.setPointStyle(PointStyle.CIRCLE);
	    	renderer2.setFillPoints(true);
	    	renderer2.setColor(Color.RED);
	    	renderer2.setLineWidth(4.0f);
	    	renderer2.setShowLegendItem(false);
			mRenderer.addSeriesRenderer(renderer2);
		}	
		
	}//Saturation()
		
	
	
	public void removeContent(int index) 									
	{ 
		// Builds tables one column shorter, leaving out column index. For 5 columns and index 2,
		// the new columns come from old columns 0, 1, 3 and 4; with index 4 nothing is skipped and
		// the last column is dropped. Both tables must have seven rows.
		Float[][] auxCONTENT = new Float[7][CONTENT[1].length-1];
		String[][] auxCONTENT_String = new String[7][CONTENT_String[1].length-1];
		boolean skipped = false;
		
		for(int z=0; z<(CONTENT[1].length-1); z++)
		{
			if(z == index)
			{
				skipped = true;
				Log.d("DELETE", "CONTENT " + index);
			}
			
			for(int y=0; y<7; y++)
			{						
				auxCONTENT[y][z] = skipped? CONTENT[y][z+1] : CONTENT[y][z];
				auxCONTENT_String[y][z] = skipped? CONTENT_String[y][z+1] : CONTENT_String[y][z];												
			}
			
		}//for size
		
		CONTENT = auxCONTENT;			//Copy in main variable
		CONTENT_String = auxCONTENT_String;			//Copy in main variable
		
		// The title now shows only the new sample count.
		mRenderer.setChartTitle("\n\n\n\n\n\n\n\n" + "Samples: " + (CONTENT[1].length));
	}
	
	@Override
	public void onBackPressed() {
		// Clears the edited flag when leaving with back, so a later save dialog appears only after
		// a new deletion.
		GetData.CHANGE = false;
		super.onBackPressed();
	}
	
}//class
