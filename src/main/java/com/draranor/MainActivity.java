/*
 * Shows the activity_main splash screen, then after two seconds opens Devices and finishes.
 * Destroying it earlier cancels the delayed start.
 */
package com.draranor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class MainActivity extends Activity
{
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_main);
    	startApp(2000);
    }
    /**
     * The delay is in milliseconds. The Handler is bound to the calling thread's looper, here the
     * main thread.
     */
    public void startApp(int miliseconds){
        handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
            	new_activity();
            	finish();
            }
        }, miliseconds);
    }
     
    // Leaving the splash early (back, or a rotation that makes a new one) cancels its pending start.
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	handler.removeCallbacksAndMessages(null);
    }

    public void new_activity(){
    	Intent intent = new Intent(this, Devices.class);
    	startActivity(intent);
    }
}
