/*
 * Lets the user choose which quantities label the chart's X axis, first Y axis and second Y axis,
 * and optionally turn on upper and lower quality-control limits. The choices are written into
 * Chart's static fields, and then Chart is started again. AXIS_Y1 holds the index chosen by the
 * radio group. While the QC box is checked, the Y1 picker is held at that index. Editing either
 * limit field checks the QC box. onCreate calls Settings before it adds the listeners, because
 * those listeners call axisY1.
 */
package com.draranor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ChartSettings extends Activity implements View.OnClickListener{
	/**
	 * Set in onCreate to the current instance and passed as the Context to isTablet from inside
	 * the checkbox listener.
	 */
	public static ChartSettings context;
	Button ok;
	NumberPicker axisX, axisY1, axisY2, picker;
	static RadioGroup QCLimit;
	static CheckBox QCActive;
	EditText lowerLimit, upperLimit;
	ScrollView scroll;
	TextView unitUpper, unitLower;
	float UPPER_LIMIT, LOWER_LIMIT;
	/**
	 * Index into Chart.AXIS_XY that the Y1 picker is held at while QC is on: 2, 3 or 5, set by the
	 * radio group. Its default of 2 matches the picker's start value in Settings.
	 */
	int AXIS_Y1 = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Only the phone layout has the scroll view, so scroll stays null on tablets, and every
		// use of it is guarded by !isTablet.
		if(isTablet(context)){
			setContentView(R.layout.chart_settings);
		}else{
			setContentView(R.layout.chart_settings_movil);
			scroll = (ScrollView) findViewById(R.id.scroll);
		}

		Settings();

		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);

		QCActive = (CheckBox) findViewById(R.id.qc_active);
		QCActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both checking and unchecking reset Y1 to AXIS_Y1, so turning QC on snaps the
				// axis to the quantity the limits apply to.
				axisY1.setValue(AXIS_Y1);
				if(!isTablet(context)){
					scroll.scrollTo(0, scroll.getBottom());
				}
				
			}

		});

		lowerLimit = (EditText) findViewById(R.id.qc_lower);
		lowerLimit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit, including clearing the field, checks QC, and the checkbox listener
				// then pins axis Y1.
				QCActive.setChecked(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

		});

		upperLimit = (EditText) findViewById(R.id.qc_upper);
		upperLimit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				QCActive.setChecked(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

		});

		unitLower = (TextView) findViewById(R.id.unitLower);
		// The initial units match the default radio choice, AXIS_Y1 = 2.
		unitLower.setText(GetData.V_units);
		unitUpper = (TextView) findViewById(R.id.unitUpper);
		unitUpper.setText(GetData.V_units);

		QCLimit = (RadioGroup) findViewById(R.id.qc_limit);
		QCLimit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup rGroup, int checkedId){
				// Each case updates the held index and the unit labels. The picker is moved only
				// while QC is on; otherwise the user's own Y1 choice stays.
				switch(checkedId){
				case R.id.rb_viscosity:
					AXIS_Y1 = 2;
					unitLower.setText(GetData.V_units);
					unitUpper.setText(GetData.V_units);
					if(QCActive.isChecked()){
						axisY1.setValue(AXIS_Y1);
					}
					break;
				case R.id.rb_torque:
					AXIS_Y1 = 3;
					unitLower.setText("%");
					unitUpper.setText("%");
					if(QCActive.isChecked()){
						axisY1.setValue(AXIS_Y1);
					}
					break;
				case R.id.rb_sstress:
					AXIS_Y1 = 5;
					// Shows the unit as a fraction on three lines, with a horizontal bar between
					// numerator and denominator.
					unitLower.setText("g\n\u2015\n(cm\u00B7s\u00B2)");
					unitUpper.setText("g\n\u2015\n(cm\u00B7s\u00B2)");
					if(QCActive.isChecked()){
						axisY1.setValue(AXIS_Y1);
					}
					break;
				}
			}
		});
	} 

	public static boolean isTablet(Context context) {
		// A screen in the large or xlarge size bucket counts as a tablet.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void onClick(View v){
		// Empty or unparsable text leaves a limit at 0. For example, a blank lower field and an
		// upper of "10" give 0 < 10, which is accepted.
		float QCL_upper = 0, QCL_lower = 0; 
		try{ QCL_upper = Float.parseFloat(upperLimit.getText().toString());}catch (Exception e){}
		try{ QCL_lower = Float.parseFloat(lowerLimit.getText().toString());}catch (Exception e){}
		if(QCActive.isChecked()){
			// The comparison is strict, so equal limits such as 5 and 5 show the toast and keep
			// the user on this screen.
			if(QCL_lower < QCL_upper){
				Chart.QCLIMITS = QCActive.isChecked();
				Chart.LABEL_AXIS_X = axisX.getValue();
				Chart.LABEL_AXIS_Y1 = axisY1.getValue();
				Chart.LABEL_AXIS_Y2 = axisY2.getValue();
				Chart.QCL_upper = QCL_upper;
				Chart.QCL_lower = QCL_lower;
				
				// Chart is started fresh and this activity finishes, so back from Chart does not
				// return here.
				startActivity(new Intent(this, Chart.class));
				finish();
			}else{
				Toast.makeText(this, "The Upper Limit must be greater than Lower Limit", Toast.LENGTH_LONG).show();
			}
		}else{
			// With QC off, the limits are still copied, possibly as 0, and QCLIMITS is set to
			// false.
			Chart.QCLIMITS = QCActive.isChecked();
			Chart.LABEL_AXIS_X = axisX.getValue();
			Chart.LABEL_AXIS_Y1 = axisY1.getValue();
			Chart.LABEL_AXIS_Y2 = axisY2.getValue();
			Chart.QCL_upper = QCL_upper;
			Chart.QCL_lower = QCL_lower;
			
			startActivity(new Intent(this, Chart.class));
			finish();
		}
	}

	public void Settings(){
		axisX = (NumberPicker) findViewById(R.id.axis_x);
		axisX.setMinValue(0);
		// The picker ranges over the indices of the label array, and setDisplayedValues shows the
		// labels in place of the numbers.
		axisX.setMaxValue(Chart.AXIS_XY.length-1);
		axisX.setDisplayedValues(Chart.AXIS_XY);

		axisY1 = (NumberPicker) findViewById(R.id.axis_y1);
		axisY1.setMinValue(0);
		axisY1.setMaxValue(Chart.AXIS_XY.length-1);
		axisY1.setDisplayedValues(Chart.AXIS_XY);
		axisY1.setValue(2);

		axisY2 = (NumberPicker) findViewById(R.id.axis_y2);
		axisY2.setMinValue(0);
		axisY2.setMaxValue(Chart.AXIS_Y2.length-1);
		axisY2.setDisplayedValues(Chart.AXIS_Y2);

		NumberPicker PICKER[] = {axisX, axisY1, axisY2};

		for(int i = 0; i < 3; i ++){	
			picker = PICKER[i];
			// Keeps focus off the picker's child views, such as its text field.
			picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			// Hide the selection divider lines through reflection
			Field[] pickerFields = NumberPicker.class.getDeclaredFields();
			for(Field pf: pickerFields) {
				// The field is matched by name, and the loop stops at the first match. If no field
				// has that name, the picker is left unchanged.
				if(pf.getName().equals("mSelectionDivider")){
					pf.setAccessible(true);
					try {
						pf.set(picker, null);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}

		axisY1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// While QC is on, any scroll of Y1 snaps back to AXIS_Y1.
				if(QCActive.isChecked()){
					axisY1.setValue(AXIS_Y1);
				}
			}
		});
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// After the default back handling finishes this screen, Chart is started again.
		startActivity(new Intent(this, Chart.class));
	}
}
