/*
 * Shows paired Bluetooth devices whose names match a fixed pattern as tiles in a grid. Tapping a
 * tile opens an RFCOMM socket to that device, and on success starts GetData. onResume rebuilds the
 * list every time. A tap stores MAC and NAME and calls connection, which checks the adapter and
 * runs Connect on a new thread. startGetData is then posted back to the UI thread. The instance,
 * the socket, the chosen address and name, and the CLICKED flag are held in static fields that the
 * static methods share.
 */
package com.draranor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Devices extends FragmentActivity implements View.OnClickListener{
	/**
	 * Set in onCreate. The static methods use it as their Context and to reach the UI thread.
	 */
	public static Devices context;
	ArrayList<HashMap<String, String>> devices;
	GridView list;
	ImageView plus;
	/**
	 * Counts the matching devices. Each tile shows its count value as a 1-based number.
	 */
	int NUMBER = 0;
	private static final String TAG = "BtLink";
	private static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothSocket btSocket = null;
	public static String MAC, NAME;
	/**
	 * The standard Serial Port Profile UUID.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static ImageView deviceSelected;
	/**
	 * Ignores further taps while a connection is being made. It is reset on each onResume, when
	 * Bluetooth is off and after a failed connect.
	 */
	static boolean CLICKED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		if(isTablet(context)){
			setContentView(R.layout.devices);
		}else{
			setContentView(R.layout.devices_mobile);
		}

		plus = (ImageView) findViewById(R.id.plus);
		plus.setOnClickListener(this);
		
		list = (GridView) findViewById(R.id.gridView1);
		list.setSelected(false);
		
		// The up arrow reaches onOptionsItemSelected, which treats it as back.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void onResume(){
		super.onResume();
		
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter means the device has no Bluetooth, so a toast is shown and the grid is not
		// filled.
		if(bluetoothAdapter==null){
			Toast.makeText(context, context.getString(R.string.bt_null), Toast.LENGTH_SHORT).show();
			return;
		}
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		List<String>BtName = new ArrayList<String>();
		List<String>BtAddress = new ArrayList<String>();
		// Reset so the numbering restarts at 1 on each resume.
		NUMBER = 0;
		// With no paired devices, the grid gets no adapter or click listener in this pass.
		if (pairedDevices.size()>0){
			devices = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map = new HashMap<String, String>();
			// BtName and BtAddress collect every paired device, so their last element is always
			// the current device.
			for(BluetoothDevice device: pairedDevices){
				BtName.add(device.getName());        	  
				BtAddress.add(device.getAddress());				
				String Name = device.getName();
				// Only list paired instruments: 10-character names starting with "EEX"
				if(Name != null && Name.length() == 10 && Name.startsWith("EEX")){
					NUMBER++;
					map = new HashMap<String, String>();
					map.put("Device", BtName.get(BtName.size()-1));
					map.put("Address", BtAddress.get(BtAddress.size()-1));
					map.put("Number", Integer.toString(NUMBER));
					devices.add(map);
				}
			}
			// Fewer than three matches sets that many columns; for example, 2 devices give 2
			// columns. With three or more, the layout's own column count is kept.
			if(NUMBER < 3){
				list.setNumColumns(NUMBER);	
			}

			SimpleAdapter sd;
			if(isTablet(context)){
				sd = new SimpleAdapter(this, devices,  
						R.layout.device, new String[] {"Device", "Address", "Number" }, new int[] {  
					R.id.dvName, R.id.dvAdress, R.id.number });
			}else{
				sd = new SimpleAdapter(this, devices,  
						R.layout.device_mobile, new String[] {"Device", "Address", "Number" }, new int[] {  
					R.id.dvName, R.id.dvAdress, R.id.number });
			}

			list.setAdapter(sd);
			
			// Reset so a tap is accepted again after returning from GetData.
			CLICKED = false;
			
			list.setTextFilterEnabled(true);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
				@Override    
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){   
					if(!CLICKED){
						CLICKED = true;
						// The address and name are read back from the tile's text views, which the
						// adapter filled from the Address and Device keys.
						MAC = (String) ((TextView) view.findViewById(R.id.dvAdress)).getText();
						NAME = (String) ((TextView) view.findViewById(R.id.dvName)).getText();
						connection();
					}
				}          
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		// Every menu item, including home, acts as back.
		return super.onOptionsItemSelected(item);
	}

	public static void startGetData(){
		Intent i = new Intent(context, GetData.class);
		context.startActivity(i);
	}

	@Override
	public void onClick(View v){
		// Open the system Bluetooth settings
		Intent intentBluetooth = new Intent();
		// The plus icon opens the system Bluetooth settings. The list is read again in onResume
		// when the user returns.
		intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivity(intentBluetooth);
	}

	/**
	 * CheckBt
	 * Check if the phone is with Bluetooth enable.
	 * */
	private static boolean CheckBt(){
		// Returns true only when the adapter is enabled; otherwise a toast gives the reason.
		boolean blueTooth = false;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(!mBluetoothAdapter.isEnabled()){
			Toast.makeText(context, context.getString(R.string.bt_deactived), Toast.LENGTH_SHORT).show();
		}else if(mBluetoothAdapter==null){
			Toast.makeText(context, context.getString(R.string.bt_null), Toast.LENGTH_SHORT).show(); 
		}else{
			blueTooth = true;
		}
		return blueTooth;
	}
	/**
	 * connection
	 * Connect the device
	 * */
	public static void connection(){
		try{
			if(CheckBt()){
				// getRemoteDevice throws for a malformed address. The outer catch then shows the
				// error toast and resets CLICKED.
				Log.e("BT", mBluetoothAdapter.getRemoteDevice(MAC).toString());
				// GetData is started only after Connect reports success. Connect blocks until the
				// link is made or fails, so it runs on a thread of its own.
				new Thread(new Runnable(){
					public void run(){
						try{
							// Connect returns false after doing its own toast and reset, so only a
							// made link starts GetData. Anything thrown is caught below.
							if(Connect(MAC)){
								context.runOnUiThread(new Runnable(){
									public void run(){
										startGetData();
									}
								});
							}
						}catch(Exception e){
							// This runs on the worker thread, so the toast is posted to the UI
							// thread.
							toast(R.string.bt_connection_error);
							CLICKED = false;
						}
					}
				}).start();
			}else{
				CLICKED = false;
			}
		}catch(Exception e){
			toast(R.string.bt_connection_error);
			CLICKED = false;
		}
	}

	/**
	 * Shows a toast from any thread.
	 */
	private static void toast(final int text){
		// runOnUiThread runs the Runnable at once when called on the UI thread, and posts it
		// otherwise.
		context.runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Connect
	 * Connect with the device via Bluetooth
	 * */	
	public static boolean Connect(String address){
		boolean CONNECTED = false;
		Log.d(TAG, address);
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

		Log.d(TAG, "Connecting to ... " + device);
		// An ongoing discovery slows down a connection, so it is cancelled first.
		mBluetoothAdapter.cancelDiscovery();
		try {
			btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			// Blocks until the link is made or fails, on the thread that connection() starts.
			btSocket.connect();
			Log.d(TAG, "Connection made.");
			CONNECTED = true;
		} catch (IOException e) {
			try {
				if(btSocket!=null)
					btSocket.close();
				Log.d(TAG,"End connection");
			} catch (IOException e2){
				Log.d(TAG,"Unable to end the connection");
			}
			Log.d(TAG, "Socket creation failed");
			toast(R.string.bt_connection_error);
			// Resetting CLICKED lets the user tap another tile.
			CLICKED = false;
		}
		// True only when connect returned without throwing.
		return CONNECTED;
	}
}
