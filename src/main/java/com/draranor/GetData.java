/*
 * Downloads a stored measurement run from a Bluetooth-connected viscometer, decodes it, and then
 * shows, exports or prints it. A tap on the data button sends a short request. A background thread
 * reads whatever bytes arrive and hands each chunk to the UI thread, which appends them into one
 * growing buffer until its length reaches a 38-byte header plus 32 bytes per measurement. The
 * header is then parsed into the summary cells, and each record into the static CONTENT (numeric)
 * and CONTENT_String (formatted) tables, both indexed [column][measurement]. A watchdog ends a
 * stalled transfer, and leaving the activity closes the socket and clears the shared tables.
 */
package com.draranor;

import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;

public class GetData extends FragmentActivity implements View.OnClickListener
{
    /**
     * Static handle to the running instance, used for Toasts raised from posted runnables; every
     * onCreate overwrites it.
     */
    public static  GetData context;
    public static String TAG="FGB";
    /**
     * Clamping bounds for temperatures. Index 0 is the lower bound for both unit codes, index 1 is
     * the upper bound when the header's unit byte is 0, and index 2 is the upper bound when it is
     * 1.
     */
    static float[] temperature_limit={-40,300,572};
    public static String T_units;
    public static String V_units;
	static String NAME="";
    TextView name, date, type, spindle, st, et, it, density, speed_u, visc_u, torque_u, sr_u, ss_u, temp_u, measurements, showing;
    ProgressBar progressBar, progressCircle;
    Button getData, pdf, csv;
    ListView list;
    /**
     * Points at one of the three tables below once head() reads the family byte. The header's
     * spindle index byte is then used as a position in it, so it stays null until a header with a
     * known family code has arrived.
     */
    public static String[] SPINDLE;
    static String TYPE_MEASURE="";
    public static String[] SPINDLE_L={"L1","L2","L3","L4","TL5","TL6","TL7","LCP","V71","V72","V73","V74","V75","PA","PB","PC","PD","PE","PF"};
    public static String[] SPINDLE_R={"R1","R2","R3","R4","R5","R6","R7","TR8","TR9","TR10","TR11","LCP","V71","V72","V73","V74","V75","PA","PB","PC","PD","PE","PF"};
    public static String[] SPINDLE_H={"R1","R2","R3","R4","R5","R6","R7","TR8","TR9","TR10","TR11","V71","V72","V73","V74","V75","PA","PB","PC","PD","PE","PF"};
    static String spindleString="";
    byte temp_units;
 
    /**
     * Formatted header values kept for the CSV and PDF writers, which run long after head().
     */
    String DATE, START_TIME, END_TIME, INC_TIME, DATE_US, DATE_EU;
    Number DENSITY;
    /**
     * Holds the previously accumulated bytes only while concatenateBytes copies them into a larger
     * array.
     */
    byte[] buffer;
    public static boolean TRANSMISSION= false;
    
    float initialTime;
    String data; 
    
    /**
     * Numeric table filled by data(). Row 0 is seconds since the first record, and rows 1 to 6
     * follow the list columns Speed, Visco, Torque, SRate, SStress and Temp. Row 5 holds stress
     * multiplied by ten, and each row has num_experiments entries.
     */
    public static Float[][] CONTENT;
    /**
     * Text counterpart of CONTENT with the same row order. Row 0 holds the device clock as
     * hh:mm:ss, not the elapsed time, and cells that are out of range hold "----".
     */
    public static String[][] CONTENT_String;
    
    /**
     * Wall-clock milliseconds of the last received chunk, or of the request. The Receiving
     * watchdog reads it to detect a stalled transfer.
     */
    double time;

    ArrayList<HashMap<String, String>>  EXPERIMENT; 
    
    /**
     * true selects day/month/year order in head(); false selects month/day/year.
     */
    boolean  DATE_FORMAT=true;
    
    private OutputStream outStream = null;
    private BluetoothSocket btSocket = null;
    private InputStream inStream = null;
    /**
     * Static so onBackPressed can interrupt it; each onCreate starts a new reader.
     */
    public static Thread workerThread;
    boolean stopWorker = false;
    int steps=0;
    
    static boolean REPLACE=false;
    static boolean QCLimits;
    static boolean CHANGE=false;
    
    public static Bitmap bmChart=null;
	
    boolean mExternalStorageAvailable= false;
    public File PATH_file_CSV=null;
    public File PATH_file_PDF=null;
    /**
     * Captured once when the activity object is built, so makeDirectory judges storage by the
     * state at creation time, not at export time.
     */
    String state = Environment.getExternalStorageState();
    
    /**
     * Created during construction on the main thread, so runnables posted by the reader thread run
     * on the UI thread; every change to count and completPacket happens there.
     */
    Handler handler = new Handler();
    
    boolean COMMUNICATION=true;
     
    /**
     * Caps only the rows put into the on-screen list; the CSV and PDF exports still iterate over
     * all num_experiments.
     */
    int num_experiments_max=3600;
    public static int num_experiments;
    /**
     * Bytes accumulated so far in completPacket; compared with the expected total to detect the
     * end of a reply.
     */
    int count=0;
    int sentence=38;
    /**
     * The device reply is a 38-byte header followed by 32-byte records, each ending in its
     * checksum byte. For 10 measurements the full reply is 38 + 10*32 = 358 bytes.
     */
    int headSentence=38;
    int dataSentence=32;
    /**
     * headPack and dataPack are reused for every parse, while completPacket grows with each chunk
     * and is reset to empty for each request.
     */
    byte[] headPack=new byte[headSentence];
    byte[] dataPack=new byte[dataSentence];
    byte[] completPacket=new byte[0];
    /**
     * Set once the header's count field has been read, so num_experiments is decoded only once per
     * transfer.
     */
    boolean HEAD=false;
    ImageView chart; 

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
      //=========================setContent View==========================================
        context=this;
     
        // Large and extra-large screens get a different layout. Both layouts must provide the same
        // view ids, because every lookup below is shared.
        if(isTablet(context))
        	setContentView(R.layout.getdata);
        else
    		setContentView(R.layout.getdatamovil);
        //======================Buttons================================
        getData = (Button)findViewById(R.id.data);
        getData.setOnClickListener(this);
        csv = (Button)findViewById(R.id.export);
        csv.setOnClickListener(this);
        pdf= (Button)findViewById(R.id.pdf);
        pdf.setOnClickListener(this);
        
        //==============================listview===============================	
        list=(ListView) findViewById(R.id.list);
        // Hidden until showContent fills it after a complete transfer.
        list.setSelected(false);
        list.setVisibility(View.INVISIBLE);
        
        //=======================arraylists=====================================
        NAME=Devices.NAME;
        // Drops any tables left from an earlier run, so the export buttons report no data until a
        // new transfer has been parsed.
        CONTENT_String= null;
        CONTENT= null; 
        //=========================textviews=========================================
        name=(TextView)findViewById(R.id.visco_name);
        name.setText(" "+ NAME);
        date=(TextView) findViewById(R.id.date_cell);
        type=(TextView) findViewById(R.id.type_cell);
        spindle=(TextView) findViewById(R.id.spindle_cell);
        st=(TextView) findViewById(R.id.st_cell);
        et=(TextView) findViewById(R.id.et_cell);
        it=(TextView) findViewById(R.id.it_cell);
        density=(TextView) findViewById(R.id.density_cell);
        speed_u=(TextView) findViewById(R.id.speed_units_cell);
        visc_u=(TextView) findViewById(R.id.visco_units_cell);
        torque_u=(TextView) findViewById(R.id.tq_units_cell);
        sr_u=(TextView) findViewById(R.id.sr_units_cell);
        ss_u=(TextView) findViewById(R.id.ss_units_cell);
        temp_u=(TextView) findViewById(R.id.temp_units_cell);
        measurements=(TextView) findViewById(R.id.experiments);
        //=============================micelaneous==================================================
        getActionBar().setDisplayHomeAsUpEnabled(true);
    	getActionBar().setHomeButtonEnabled(true);
    	progressBar = (ProgressBar)findViewById(R.id.progressBar);
    	progressCircle = (ProgressBar)findViewById(R.id.progressCircle);
    	showing= (TextView)findViewById(R.id.showing);
        chart= (ImageView) findViewById(R.id.chart);
        chart.setOnClickListener(this);
        //================launch the routines and functionalities ==================================================================
     	btSocket = Devices.btSocket;     
        beginListenForData();
    }
    public static boolean isTablet(Context context) 
    {
        // Masks out the screen-size bits; both large and xlarge compare at or above
        // SCREENLAYOUT_SIZE_LARGE.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
  
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every menu item, including the action-bar home arrow enabled in onCreate, goes through
		// onBackPressed, so the transfer guard and socket cleanup apply.
		onBackPressed();
		return super.onOptionsItemSelected(item);		
	}

    public void onResume() 
    {
	   super.onResume();
	   // When REPLACE is set, the list is rebuilt once from the current CONTENT_String and the
	   // flag is cleared, so later resumes leave the list alone.
	   if(REPLACE==true)
	   {
		   list.setAdapter(null);
		   replace();
		   REPLACE= false;
	   }
    }

    @Override
    public void onClick(View v) 
    {
	   switch(v.getId())
	   {	   
		   case R.id.chart:
			   // Hands both tables to Chart through its static fields before starting it.
			   Chart.CONTENT=CONTENT;
			   Chart.CONTENT_String=CONTENT_String;
			   startActivity(new Intent(this, Chart.class));
			break;
		   	case R.id.data:
		   		// Taps are ignored while a transfer is running, so requests cannot overlap.
		   		if(TRANSMISSION==false)
		   		{
		   			if(btSocket.isConnected())
		   			{
		   				// Resets the accumulation state so the new reply is assembled from byte
		   				// zero and the header count is read again.
		   				COMMUNICATION=true;
		   				TRANSMISSION=true;
		   				count=0;
		   				completPacket=new byte[0];
		   				HEAD=false;
		   				list.setVisibility(View.INVISIBLE);
		   				// Seeds the watchdog clock before arming it; otherwise the first check
		   				// would compare against the previous transfer's timestamp.
		   				time=System.currentTimeMillis();
		   				// The watchdog is armed before the request goes out, so a reply that never
		   				// arrives is still caught about one second later.
		   				Receiving(1000);
		   				writeData(GetExperiment(true));
		   			}
		   			else	
		   			{
		   				// Both flags are cleared first, so onBackPressed closes everything and
		   				// leaves instead of showing the exit dialog.
		   				Toast.makeText(this, getString(R.string.bt_lost_connection), Toast.LENGTH_LONG).show();
		   				TRANSMISSION=false;
		   				COMMUNICATION=false;
		   				onBackPressed();
		   			}
		   		}
		   		break;
		   	case R.id.export:
		   		// CONTENT is set only when a transfer has been parsed, so null means there is
		   		// nothing to export.
		   		if(CONTENT!=null)
		   		{
		   			try 
		   			{
				   		makeCSV();
					} 
		   			catch (Exception e) 
					{
		   				Toast.makeText(this, getString(R.string.not_saved), Toast.LENGTH_LONG).show();
					}
		   		}
		   		else
		   			Toast.makeText(this, "NO DATA", Toast.LENGTH_LONG).show();
		   		break;
		   	case R.id.pdf:
		   		if(CONTENT!=null)
		   		{
					progressCircle.setVisibility(View.VISIBLE);
	
		   			// The PDF is built off the UI thread, and every view change afterwards is
		   			// posted back through progressCircle.
		   			Thread thread = new Thread(new Runnable()
		   			{
		   				@Override
						public void run() 
		   				{
		   					Log.d("PDF","Creating...");
		   					try 
		   					{
		   						makePDF();
				        		progressCircle.post(new Runnable() 
				        		{		        		
				        			@Override
				        			public void run() 
				        			{
				        				progressCircle.setVisibility(View.INVISIBLE);	
				        				// PATH_file_PDF was set by makeDirectory(1) inside
				        				// makePDF, so it names the file just saved.
				        				Toast.makeText(context, getString(R.string.pdf)+PATH_file_PDF, Toast.LENGTH_LONG).show();
				        		    	//===============================ABRIR EL ARCHIVO=================================
										Uri path = Uri.fromFile(PATH_file_PDF);
										Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
										// Opens the file in any app that handles PDFs. If none is
										// installed, the ActivityNotFoundException is swallowed
										// and only the toast remains.
										pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										pdfOpenintent.setDataAndType(path, "application/pdf");
										try 
										{
											startActivity(pdfOpenintent);
										} 
										catch (ActivityNotFoundException e) {}
										//=================================================================================================
								        		
				        			}
				        		}); 			
		   					} 
		   					catch (IOException e) 
		   					{
				        		progressCircle.post(new Runnable() 
				        		{
				        			@Override
				        			public void run() 
				        			{
				        				progressCircle.setVisibility(View.INVISIBLE);
				        				Toast.makeText(context, getString(R.string.not_saved), Toast.LENGTH_LONG).show();
				        			}
				        		});
		   					}
		   				}
		   			});
		   			thread.start();
				}
		   		else
		   			Toast.makeText(this, "NO DATA", Toast.LENGTH_LONG).show();
		   		break;
	    }
    }
    //======================================SEND Instructions to fgbdataloggeR
    private void writeData(byte[] info)
    {	
        // Sends a frame over the socket's output stream, which is fetched again on every call.
        try  
        {
            outStream = btSocket.getOutputStream(); 
        } 
        catch (IOException e) 
        { 
        	Log.d(TAG, "Bug BEFORE Sending stuff", e); 
        }
        try 
        {
            outStream.write(info);
            // Logs the frame as UTF-8 text; the trailing checksum byte may not be printable.
            Log.d("Send",new String(info, "UTF-8"));
        } 
        catch (IOException e) 
        {   
            Log.d(TAG, "Bug while sending stuff", e);
            // A failed write is treated as a lost link. TRANSMISSION is cleared before
            // onBackPressed so that it closes the socket instead of asking the user.
            Toast.makeText(this, getString(R.string.bt_lost_connection), Toast.LENGTH_LONG).show();
            TRANSMISSION=false;
            onBackPressed();
        }
    }

    //=========================BUILD THE DATA REQUEST PACKET=======================
    public byte[] GetExperiment(boolean communication) 
    { 
        // Builds the request frame: the ASCII bytes of "$Z" followed by their additive checksum.
        // 0x24 + 0x5A = 0x7E, so the frame is three bytes long.
        String id_name = null;
        byte[] ID = null;
        if(communication==true)
        	id_name = "$Z";
        try 
        {
            ID = id_name.getBytes("US-ASCII");
        } 
        catch (UnsupportedEncodingException e) 
        {
            e.printStackTrace();
        }
        byte CRC=CRC(ID,0);
        byte[] packet = new byte[ID.length+1];
        ByteBuffer full_target = ByteBuffer.wrap(packet);
        full_target.put(ID);
        full_target.put(CRC);
        return full_target.array();
    }

    /**
     * The checksum is the plain sum of the signed bytes, truncated to 8 bits, over all but the
     * last skip bytes. With skip 1 the received checksum is left out so it can be compared: {10,
     * 20, -5, 25} sums to 10+20-5 = 25, which matches. Truncation makes the signed and unsigned
     * sums agree modulo 256.
     */
    public byte CRC(byte[] bytes, int skip)
    {
        int cumCRC=0;
        for(int b=0;b<bytes.length-skip;b++)//leaves out the last 'skip' bytes (the received CRC)
        {
            cumCRC += bytes[b];
            
        }
        return (byte) cumCRC;
    }
//======================================RECEIVE DATA FROM THE DEVICE =====================================//
    public void beginListenForData()   
    {      
        // Starts the reader. A background thread polls available() without sleeping, reads exactly
        // the bytes reported into a fresh array, and posts that array to the UI handler. There the
        // chunk is appended and the progress bar is updated. When the byte count reaches the
        // expected total, parsing is scheduled.
        try 
        {
            inStream = btSocket.getInputStream();
        } 
        catch (IOException e1) {}
        workerThread = new Thread(new Runnable()
        {
        	public void run()
            {                
                // Runs until onBackPressed interrupts it or a read throws. A failed read sets
                // stopWorker, which ends the loop for the life of this activity.
                while(!Thread.currentThread().isInterrupted() && !stopWorker)
                {
                    try 
                    {
                        int bytesAvailable = inStream.available();                       
                        if(bytesAvailable > 0)
                        {
                            // Each chunk gets its own array, so the posted runnable keeps its
                            // bytes even while the thread reads the next chunk.
                            final byte[] packetBytes = new byte[bytesAvailable];
                            inStream.read(packetBytes);
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                	try{
                                		// Chunks that arrive while no transfer is active are
                                		// discarded, including any that follow a watchdog timeout
                                		// or an error packet.
                                		if(TRANSMISSION==true)
                                		{
                                			time=System.currentTimeMillis();
                                			concatenateBytes(packetBytes);
                                			progressBar.post(new Runnable() 
                            				{		        		
                            					@Override
                            					public void run() 
                            					{
                                                    // The expected total is recomputed for every chunk
                                                    // because num_experiments is known only after the
                                                    // header's count field has arrived. Until then it
                                                    // holds its previous value, which is 0 at first and
                                                    // gives 38.
                                                    int maxBytes = headSentence+(num_experiments*dataSentence);	
                            						progressBar.setMax(maxBytes);
                            						// The bar stays hidden for the first few bytes,
                            						// which may be nothing more than a 4-byte error
                            						// reply.
                            						if(count>4)
                            						{
                            							progressBar.setVisibility(View.VISIBLE);
                            						}
                            						progressBar.setProgress(count);
                            						// The reply counts as complete only when the byte
                            						// count equals 38 + n*32 exactly.
                            						if(maxBytes==count)
                            						{
                            							// Clearing TRANSMISSION here also stops the watchdog
                            							// and lets the user leave without the dialog.
                            							TRANSMISSION=false;
                            							progressBar.setVisibility(View.INVISIBLE);
                            							progressBar.setProgress(0);
                            							showing.setVisibility(View.VISIBLE);
                            							// Calls the int overload, which parses the buffer
                            							// 100 ms later on the UI thread; it does not send
                            							// anything.
                            							writeData(100);
                            						}	            				
                            					}
                            				});     			      			
                                		}
                                    }catch(Exception e){}
                                } 
                            });    
                        }
                     } 
                     catch (IOException ex) 
                     {
                            stopWorker = true;
                     }
                 }
            }
        });

        workerThread.start(); 
    }
//=============================IF WE RECEIVE AN ERROR PACKET=================================
    public void getError(byte[] packet)
    {
    	// Called only when exactly 4 bytes have accumulated. If the first two bytes are 36 and 87,
    	// a third byte of 51 reports a communication error and 50 reports an empty device memory.
    	// Both cases clear the flags, which stops the watchdog and makes later chunks be ignored.
    	if(packet[0]==36 && packet[1]==87)
    	{
    		if(packet[2]==51)
    		{
		    	Toast.makeText(context, getString(R.string.bt_communication_error), Toast.LENGTH_LONG).show();
		    	COMMUNICATION=false;
		        TRANSMISSION=false;
    		}
   			if(packet[2]==50)
    		{
		    	Toast.makeText(context, getString(R.string.empty_memory), Toast.LENGTH_LONG).show();
		    	COMMUNICATION=false;
		        TRANSMISSION=false;
    		} 			
    	}
    }
//======================IF SOMETHING HAPPEN WITH THE CONNECTION=======================
    public void Receiving(final int miliseconds)
    {
		// Watchdog. After miliseconds it checks whether the last chunk is older than that
		// interval. If so it reports an error and clears both flags; otherwise it re-arms itself
		// with 1000 ms. It stops rescheduling once either flag is false. For example, a chunk at
		// t=5000 and a check at t=6200 gives 6200 > 5000+1000, so the transfer fails.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	double newTime=System.currentTimeMillis();	    	    
		    	if(COMMUNICATION==true && TRANSMISSION==true)
		    	{
		    		if(newTime>(time+miliseconds))
		    		{
		    			Toast.makeText(context, getString(R.string.bt_communication_error), Toast.LENGTH_LONG).show();
				    	COMMUNICATION=false;
				        TRANSMISSION=false;
				    	progressBar.setVisibility(View.INVISIBLE);
		    			Log.d("watching", "false");
		    			Log.d("TRANSMISSION","failed");
		    		}
		    		else
		    		{
				        Log.d("watching", "true");
				        Receiving(1000);
		    		}
		    	}
		    }
		}, miliseconds);
    }
//==========CONCATENATE BYTES DE TAL FORMA QUE FORME EL PAQUETE COMPLETO PRIMERO UNO DE LOS BYTES Y LUEGO EL OTRO==================
    public void concatenateBytes(byte[] pack)
    {
    	// Appends a chunk by copying the old buffer and the chunk into a new array of count +
    	// pack.length bytes. count must equal completPacket.length on entry for the copy to fit.
    	buffer=completPacket;
    	completPacket=new byte[count + pack.length];
    	for(int i=0;i<buffer.length;i++)
    		completPacket[i]=buffer[i];
    	for(int i=0; i< pack.length;i++)
    		completPacket[buffer.length+i]= pack[i];
    	count=count + pack.length;
    	Log.d("count",Integer.toString(count));
    	// Error replies are 4 bytes long, so the error markers are checked only at the moment
    	// exactly 4 bytes have accumulated.
    	if(count==4)
    		getError(completPacket);
    	// Once more than 38 bytes exist, the header is whole. Its bytes 32..35 hold the
    	// measurement count as a little-endian float, cast to int, which sizes the progress total
    	// and the parse loop.
    	if(count>headSentence && HEAD==false)
    	{
    		HEAD= true;
    		byte[] exp= byteArray(completPacket, 32);
    		float NE= byteToFloat(exp);
    		num_experiments=(int) NE;
    		measurements.setText(Integer.toString(num_experiments)+" "+ getString(R.string.num_measures));
    		Log.d("HEAD", "TRUE "+ Integer.toString(num_experiments));
    	}
    }
    
//================================ESCRIBE LOS DATOS EN LOS ARRAYLISTS =============================
    public void writeData(int miliseconds)
    {
    	// Runs after the delay on the UI thread. It copies the first 38 bytes into headPack and
    	// parses them, sizes both tables for num_experiments records, then slices record e from
    	// offset 38 + 32*e. Record 2, for example, comes from bytes 102..133.
    	Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	for(int i=0; i<headPack.length;i++)
		    	{
		    		headPack[i]=completPacket[i];
		    	}
			    head(headPack);
			    
		    	// The tables are sized from the header's count, so the list, the CSV and the PDF
		    	// all read exactly num_experiments entries.
		    	CONTENT_String= new String[7][num_experiments];
			    CONTENT= new Float[7][num_experiments];

		    	for(int e=0; e< num_experiments; e++)
			    {
		    		// A checksum failure in head() or in an earlier data() call clears
		    		// COMMUNICATION. The loop then stops and the list is not shown, leaving the
		    		// tables partly filled.
		    		if(COMMUNICATION==false)
		    		{
		    	    	Toast.makeText(context, getString(R.string.bt_communication_error), Toast.LENGTH_LONG).show();		    			
		    			break;
		    		}
		    		for(int i=0; i< dataPack.length;i++)
		    		{
		    			dataPack[i]=completPacket[headSentence+i+(dataSentence*e)];
		    		}
			    	data(dataPack, e);
			    }
		    	
		    	if(COMMUNICATION==true)
			    	showContent();	
		    }
		}, miliseconds);
    	
    }
//===========================PARSE THE HEADER INTO THE CELLS ===================    
    public void head(byte[] packet)
    {
    	// Parses the header: serial at bytes 2..11 and family code at byte 5. Day, month and year
    	// are at 12..14 and the type at 15. The spindle index is at 16, the start, end and
    	// increment times at 17..19, 20..22 and 23..25, and the density float at 26..29. The
    	// viscosity and temperature unit codes are at 30 and 31, and the checksum is the last
    	// byte. On a checksum mismatch only COMMUNICATION is cleared.
    	if(packet[packet.length-1]==CRC(packet,1))
        {
        	Log.d("CRC head","correct");
        	NAME= serialNumber(packet, 2); // in ASCII
        	name.setText(" "+ NAME);
        	
        	// The family code picks the spindle table. Any other code leaves SPINDLE unchanged,
        	// and the index lookup further down relies on it being set.
        	switch (packet[5]) 
        	{
        		case 76:
            		SPINDLE=SPINDLE_L;
            		break;
            	case 82:
            		SPINDLE=SPINDLE_R;
            		break;
            	case 72:
            		SPINDLE=SPINDLE_H;
            		break;
        	}
            byte day=packet[12];
            byte month=packet[13];
            byte year=packet[14];
            // Date parts are printed as raw numbers without padding. Day 5, month 3, year 24 gives
            // 5/3/24 in day-first order and 3/5/24 in month-first order.
            DATE_EU=day+ "/" + month+ "/"+ year;
            DATE_US=month+ "/" + day+ "/"+year;
            if(DATE_FORMAT==true)
            	DATE=DATE_EU;
            else
            	DATE=DATE_US;
        	date.setText(" "+DATE);
            byte exp_type= packet[15];
            // Reset so that the CSV and PDF writers, which test steps > 0, do not reuse the
            // previous run's count.
            steps=0;
      		// Uses the unsigned type value. 0, 16, 32 and 128 name fixed types. Any other value is
      		// a multistep run whose step count is the byte with bit 6 cleared by 0xBF, so 0x45
      		// gives 5 steps.
      		switch (exp_type & 0xFF) 
      		{
      			case 0: TYPE_MEASURE= getString(R.string.normal);
      				break;
      			case 16: TYPE_MEASURE= getString(R.string.ttt);
      				break;
      			case 32: TYPE_MEASURE= getString(R.string.tts);
      				break;
      			case 128: TYPE_MEASURE= getString(R.string.ramp);
      				break;
      			default: steps= exp_type & 0xBF;
  						TYPE_MEASURE= getString(R.string.multistep)+" "+steps;
  						break;
  		   	}
      		
      		type.setText(TYPE_MEASURE);
            byte sp= packet[16];
            // The spindle byte is used directly as a signed index into the chosen table.
            spindleString= SPINDLE[sp];
            spindle.setText(spindleString);
            byte sth= packet[17];
            byte stm= packet[18];
            byte sts= packet[19];
            // Times are zero-padded two-digit fields; 9, 5, 0 gives 09:05:00.
            START_TIME= String.format("%02d", sth)+":"+String.format("%02d", stm)+":"+String.format("%02d", sts);
            st.setText(START_TIME);
            byte eth= packet[20];
            byte etm= packet[21];
            byte ets= packet[22];
            END_TIME= String.format("%02d", eth)+":"+String.format("%02d", etm)+":"+String.format("%02d", ets);
            et.setText(END_TIME);
            byte ith= packet[23];
            byte itm= packet[24];
            byte its= packet[25];
            INC_TIME= String.format("%02d", ith)+":"+String.format("%02d", itm)+":"+String.format("%02d", its);
            it.setText(INC_TIME);
            byte [] den= byteArray(packet, 26);
            try 
        	{
				// DENSITY is parsed back from the text shown in the cell, and format and parse
				// share the default locale. It therefore carries the rounded value, which is 2
				// decimals below 1 and 1 decimal above 100 because of byteToFloat's overrides.
				DENSITY=NumberFormat.getInstance().parse(byteToFloat(den,3,false));
			} 
        	catch (ParseException e) 
			{
				e.printStackTrace();
			}         
            density.setText(byteToFloat(den,3,false)+" g/cm\u00b3");
            V_units="";
            byte visc_units= packet[30];
            // A density of exactly 1.0 selects dynamic viscosity units from the unit code; any
            // other density gives kinematic units. Family code 72 switches to Poise, Pa·s or St,
            // instead of cP, mPa·s or cSt.
            if(DENSITY.floatValue()==1.0f)
            {
	          switch (visc_units)
	          {
	            case 0: if(packet[5]==72)
	            			V_units="Poise";
	            		else
	            			V_units="cP";
	                break;
	            case 1: if(packet[5]==72)
	            			V_units="Pa\u00b7s";
	            		else
	            			V_units="mPa\u00b7s";
	                break;
	          }
            }
            else
            {
              if(packet[5]==72)
        		  V_units="St";
        	  else
        		  V_units="cSt";
            }
            speed_u.setText("rpm");
            visc_u.setText(V_units);
            torque_u.setText("%");
            T_units="";
            // Kept as a field because data() uses it to pick the temperature clamp range for every
            // record.
            temp_units=packet[31];
            switch (temp_units)
	        {
	          case 0: T_units="\u00baC";
	              break;
	          case 1: T_units="\u00baF";
	              break;
	        }
            temp_u.setText(T_units);
            sr_u.setText("s\u207b\u00b9");
            ss_u.setText("Pa");
        }
        else
        {
        	COMMUNICATION=false;
            Log.d("CRC","incorrect");
            Log.d("CRC received",Integer.toString(packet[packet.length-1]));
            Log.d("CRC calculed",Integer.toString(CRC(packet,1)));
        }
    }

//================================SEPARA LA INFORMACION DE LOS DATOS =============================
    public void data(byte[] packet, int c)
    {
    	// Parses one record. Viscosity is at byte 2, torque at 6, temperature at 10, stress at 15,
    	// shear rate at 19, speed at 23 and device time at 27, each a 4-byte little-endian float,
    	// with the checksum in the last byte. Column c of both tables is filled.
    	if(packet[packet.length-1]==CRC(packet,1))
    	{
        	Log.d("CRC data","correct");
        	byte[] visc= byteArray(packet, 2);
        	byte[] stress= byteArray(packet, 15);
        	byte[] rate= byteArray(packet, 19);
        	byte[] torque= byteArray(packet, 6);
        	try 
			{
				// Torque above 100 % marks the reading as over range. The text cells for
				// viscosity, torque, rate and stress become "----" and torque is pinned at 100 for
				// the chart. The other numeric cells still receive the raw values.
				if(NumberFormat.getInstance().parse(byteToFloat(torque, 0, false)).floatValue()>100)
				{
					for(int i=2; i<=5; i++)
					{
        				CONTENT_String[i][c]="----";
        				CONTENT[3][c]=100.0f;
					}
        		}
				else
				{
					
					CONTENT_String[2][c]=byteToFloat(visc , 2, false);
					CONTENT_String[3][c]=byteToFloat(torque , 2, false);
					CONTENT_String[4][c]=byteToFloat(rate , 2, false);
					// Stress is shown, and stored below, multiplied by 10.
					CONTENT_String[5][c]=byteToFloat(stress , 2, true);
					CONTENT[3][c]=byteToFloat(torque);
				}
        		CONTENT[2][c]=byteToFloat(visc);
				CONTENT[4][c]=byteToFloat(rate);
				CONTENT[5][c]=10*byteToFloat(stress);
			}
        	catch (ParseException e) 
			{
				e.printStackTrace();
			}
        	byte[] temp= byteArray(packet, 10);
			CONTENT_String[6][c]=byteToFloat(temp,1,false);
			CONTENT[6][c]=byteToFloat(temp);
			float temperature=byteToFloat(temp);
			// Temperatures out of range show "----" and are clamped in CONTENT, so 350 with unit
			// code 0 becomes 300. Unit codes other than 0 and 1 skip both steps.
			switch (temp_units)
	        {
	          case 0: if(temperature<temperature_limit[0] || temperature> temperature_limit[1])
		    		  		CONTENT_String[6][c]="----";
	          		  if(temperature<temperature_limit[0])
	          			  CONTENT[6][c]=temperature_limit[0];
	          		  if(temperature>temperature_limit[1])
	          			  CONTENT[6][c]=temperature_limit[1];
	              break;
	          case 1: if(temperature<temperature_limit[0] || temperature> temperature_limit[2])
		    		  		CONTENT_String[6][c]="----";
	          		  if(temperature<temperature_limit[0])
	          			  CONTENT[6][c]=temperature_limit[0];
	          		  if(temperature>temperature_limit[2])
	          			  CONTENT[6][c]=temperature_limit[2];
	              break;
	        }
			byte[] rpm= byteArray(packet, 23);
			CONTENT_String[1][c]=byteToFloat(rpm,1,false);
			CONTENT[1][c]=byteToFloat(rpm);
			byte[] time= byteArray(packet, 27);
			float seconds=byteToFloat(time);
			// The first record's device time becomes the zero point for CONTENT row 0.
			if(c==0)
			{
				initialTime=seconds;
			}
			// Splits device seconds into hours, minutes and seconds. For 3725, H=1, M=62.08-60
			// truncates to 2, and S=3725-120-3600=5, shown as 01:02:05.
			int H=(int)(seconds/3600);
			int M=(int)((seconds/60)-(H*60));
			int S=(int)(seconds-(M*60)-(H*3600));
			String TIME=String.format("%02d", H)+":"+String.format("%02d", M)+":"+String.format("%02d", S);
			CONTENT_String[0][c]=TIME;
			CONTENT[0][c]=seconds-initialTime;
        }
        else
        {
        	COMMUNICATION=false;
            Log.d("CRC","incorrect");
            Log.d("CRC received",Integer.toString(packet[packet.length-1]));
            Log.d("CRC calculed",Integer.toString(CRC(packet,1)));
        }
    }
    /**
     * Rebuilds a float from 4 little-endian bytes and formats it. The requested number of decimals
     * is overridden by magnitude: above 100 one, above 1000 none, below 1 (negatives included)
     * two. Bytes 00 00 80 3F give 1.0, shown as "1.00" when 2 decimals are asked for, and 150.27
     * gives "150.3". DecimalFormat follows the default locale, including its grouping and decimal
     * separators.
     */
    public String byteToFloat(byte[] floatPacket, int decimal, boolean CHANGE_UNIT)
    {
    	int bits=(0x000000FF & floatPacket[0]) | (0x0000FF00 & (floatPacket[1] << 8)) | (0x00FF0000 & (floatPacket[2] << 16)) | (0xFF000000 & (floatPacket[3] << 24)) ;
    	float value;
		if(CHANGE_UNIT)
			value= Float.intBitsToFloat(bits)*10;
		else
			value= Float.intBitsToFloat(bits);
    	if(value>100)
    		decimal=1;
    	if(value>1000)
    		decimal=0;
    	if(value<1)
    	{
    		decimal=2;
    	}
    	    	
    	final DecimalFormat df = new DecimalFormat();
    	df.setMinimumFractionDigits(decimal);
    	df.setMaximumFractionDigits(decimal);
    	return df.format(value);
    }
    /**
     * The same little-endian assembly without formatting. Each byte is masked after shifting, so
     * the sign extension of a negative byte cannot spill into the higher bits.
     */
    public float byteToFloat(byte[] floatPacket)
    {
    	int bits=(0x000000FF & floatPacket[0]) | (0x0000FF00 & (floatPacket[1] << 8)) | (0x00FF0000 & (floatPacket[2] << 16)) | (0xFF000000 & (floatPacket[3] << 24)) ;
    	return Float.intBitsToFloat(bits);
    }
    /**
     * Copies the 4 bytes starting at position; the caller must keep position+3 inside the packet.
     */
    public byte[] byteArray(byte[] packet, int position)
    {
    	byte[] array= new byte[4];
    	for(int r=0; r<4;r++)
    	{
    		array[r]=packet[r+position];
    	}
    	return array;
    }
    /**
     * Takes 10 bytes from position and decodes them as UTF-8. Devices.NAME is returned only if
     * that charset is unsupported, and no trimming is done.
     */
    public String serialNumber(byte[] packet, int position)
    {
    	int SN=10;
    	byte[] array= new byte[SN];
    	for(int i=0; i<SN;i++)
    	{
    		array[i]=packet[i+position];
    	}
    	String SN_out=Devices.NAME;
    	try 
    	{
			SN_out = new String(array, "UTF-8");
		} 
    	catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
    	return SN_out;
    }
	/**
	 * Builds one map per measurement from CONTENT_String, keyed by column name, and binds the maps
	 * through a SimpleAdapter whose key order matches the view ids; at most 3600 rows are listed.
	 * It also reveals the chart button and clears bmChart, so a PDF made now has no chart page
	 * until bmChart is set again.
	 */
	public void showContent(){
		  	
		EXPERIMENT = new ArrayList<HashMap<String, String>>();
	    HashMap<String,String> item = new HashMap<String,String>(); 
	    int measurements_shown= num_experiments;
	    
	    if(num_experiments>num_experiments_max)
	    {
	    	measurements_shown=num_experiments_max;
	    	Toast.makeText(context, getString(R.string.num_measures_exceeded), Toast.LENGTH_LONG).show();
	    }
	    for( int i=0; i< measurements_shown; i++)
	    {
	    	item = new HashMap<String,String>();
	    	item.put( "Time", CONTENT_String[0][i]);
	    	item.put( "Speed", CONTENT_String[1][i]);
	    	item.put( "Visco", CONTENT_String[2][i]);
	    	item.put( "Torque", CONTENT_String[3][i]);
	    	item.put( "SRate", CONTENT_String[4][i]);
	        item.put( "SStress", CONTENT_String[5][i]);
	        item.put( "Temp", CONTENT_String[6][i]);
	        EXPERIMENT.add( item );
	    }
	    SimpleAdapter sd;
	    if(isTablet(context))
			sd= new SimpleAdapter(this, EXPERIMENT , R.layout.content,
	    		new String[] {"Time", "Speed", "Visco", "Torque", "SRate", "SStress", "Temp"}, 
	    		new int[] {R.id.time, R.id.speed, R.id.visco, R.id.torque, R.id.srate, R.id.sstress, R.id.temp});
		else
			sd= new SimpleAdapter(this, EXPERIMENT , R.layout.contentmovil,
	    		new String[] {"Time", "Speed", "Visco", "Torque", "SRate", "SStress", "Temp"}, 
	    		new int[] {R.id.time, R.id.speed, R.id.visco, R.id.torque, R.id.srate, R.id.sstress, R.id.temp});
	        list.setAdapter(sd );
	        list.setVisibility(View.VISIBLE);
	        showing.setVisibility(View.INVISIBLE);
	        chart.setVisibility(View.VISIBLE);
	        bmChart=null;
	}
	/**
	 * Builds the list the same way as showContent, but recomputes num_experiments from the length
	 * of CONTENT_String row 1, so the count cell and the exports follow the replaced table. The
	 * header cells and the chart stay as they were.
	 */
	public void replace()
	{
		EXPERIMENT = new ArrayList<HashMap<String, String>>();
	    HashMap<String,String> item = new HashMap<String,String>(); 
	    num_experiments=	CONTENT_String[1].length;
	    measurements.setText(Integer.toString(num_experiments)+" "+ getString(R.string.num_measures));
	    int measurements_shown= num_experiments;
	    if(num_experiments>num_experiments_max)
	    {
	    	measurements_shown=num_experiments_max;
	    	Toast.makeText(context, getString(R.string.num_measures_exceeded), Toast.LENGTH_LONG).show();
	    }
	    for( int i=0; i< measurements_shown; i++)
	    {
	    	item = new HashMap<String,String>();
	    	item.put( "Time", CONTENT_String[0][i]);
	    	item.put( "Speed", CONTENT_String[1][i]);
	    	item.put( "Visco", CONTENT_String[2][i]);
	    	item.put( "Torque", CONTENT_String[3][i]);
	    	item.put( "SRate", CONTENT_String[4][i]);
	        item.put( "SStress", CONTENT_String[5][i]);
	        item.put( "Temp", CONTENT_String[6][i]);
	        EXPERIMENT.add( item );
	    }
	    SimpleAdapter sd;
	    if(isTablet(context))
			sd= new SimpleAdapter(this, EXPERIMENT , R.layout.content,
	    		new String[] {"Time", "Speed", "Visco", "Torque", "SRate", "SStress", "Temp"}, 
	    		new int[] {R.id.time, R.id.speed, R.id.visco, R.id.torque, R.id.srate, R.id.sstress, R.id.temp});
		else
			sd= new SimpleAdapter(this, EXPERIMENT , R.layout.contentmovil,
                      new String[] {"Time", "Speed", "Visco", "Torque", "SRate", "SStress", "Temp"}, 
                      new int[] {R.id.time, R.id.speed, R.id.visco, R.id.torque, R.id.srate, R.id.sstress, R.id.temp});
	        list.setAdapter(sd);
	        
	}
//==========================ESCRIBE LOS DATOS EN UN CSV =====================================
    public void makeCSV()
    {
    	// Writes a semicolon-separated file: a header block of label;value lines, the QC limits
    	// from Chart when QCLimits is set, the units, a column-title line, one line per
    	// measurement ending in a trailing ';', and finally the count text. makeDirectory(0) runs
    	// first because it picks PATH_file_CSV, and its IOException goes to the catch below.
    	try 
        { 
    		makeDirectory(0);
    	    FileWriter writer = new FileWriter(PATH_file_CSV);
    	  //============header text===================== 
    	    writer.append(getString(R.string.fdl));
    	    writer.append('\n');
    	    writer.append(getString(R.string.viscometer));
    	    writer.append(';');
    	    writer.append(NAME);
    	    writer.append('\n');
    	    writer.append(getString(R.string.date));
    	    writer.append(';');
    	    writer.append(DATE);
    	    writer.append('\n');
    	    //===========================
    	    writer.append('\n');
    	    // Multistep runs write the generic type name plus a separate step-count line; other
    	    // types write the name chosen in head().
    	    if(steps>0)
    	    {
        	    writer.append(getString(R.string.measure_type));
        	    writer.append(';');
    	    	writer.append(getString(R.string.multistep));
        	    writer.append('\n');
    	    	writer.append(getString(R.string.steps));
        	    writer.append(';');
    	    	writer.append(Integer.toString(steps));
        	    writer.append('\n');
	        }
    	    else
    	    {
        	    writer.append(getString(R.string.measure_type));
        	    writer.append(';');
    	        writer.append(TYPE_MEASURE);
        	    writer.append('\n');
    	    }
    	    writer.append(getString(R.string.spindle_type));
    	    writer.append(';');
    	    writer.append(spindleString);
    	    writer.append('\n');
    	    writer.append(getString(R.string.density));
    	    writer.append(';');
    	    
			DecimalFormat df = new DecimalFormat();
			df.setMinimumFractionDigits(3);
			df.setMaximumFractionDigits(3);
			// Density is written with exactly three decimals from the parsed DENSITY value.
			String DEN= df.format(DENSITY);
    	    writer.append(DEN+" g/cm^3");
    	    writer.append('\n');
    	    //==============QC LIMITS========================
    	    if(QCLimits)
    	    {
        	    writer.append('\n');
    		    writer.append(getString(R.string.qc_limits));
        	    writer.append('\n');
        	    writer.append(getString(R.string.qc_upper)+":");
        	    writer.append(';');
        	    writer.append(Double.toString(Chart.QCL_upper));
        	    writer.append('\n');
    		    writer.append(getString(R.string.qc_lower)+":");
        	    writer.append(';');
        	    writer.append(Double.toString(Chart.QCL_lower));
        	    writer.append('\n');
    	    }
    	    //=======================
    	    writer.append('\n');
    	    writer.append(getString(R.string.st));
    	    writer.append(';');
    	    writer.append(START_TIME);
    	    writer.append('\n');
    	    writer.append(getString(R.string.et));
    	    writer.append(';');
    	    writer.append(END_TIME);
    	    writer.append('\n');
    	    writer.append(getString(R.string.increment));
    	    writer.append(';');
    	    // The increment is read back from its cell, which holds the same INC_TIME text set in
    	    // head().
    	    writer.append(it.getText().toString());
    	    writer.append('\n');
    	    //=================
    	    writer.append('\n');
    	    writer.append(getString(R.string.speed_units));
    	    writer.append(';');
    	    writer.append("rpm");
    	    writer.append('\n');
    	    writer.append(getString(R.string.visco_units));
    	    writer.append(';');
    	    writer.append(V_units);
    	    writer.append('\n');
    	    writer.append(getString(R.string.tq_units));
    	    writer.append(';');
    	    writer.append("%");
    	    writer.append('\n');
    	    writer.append(getString(R.string.sr_units));
    	    writer.append(';');
    	    writer.append("s^-1");
    	    writer.append('\n');
    	    writer.append(getString(R.string.ss_units));
    	    writer.append(';');
    	    writer.append("Pa");
    	    writer.append('\n');
    	    writer.append(getString(R.string.temp_units));
    	    writer.append(';');
    	    writer.append(T_units);
    	    writer.append('\n');
    	    // ================= CONTENT =====================
    	    writer.append('\n');
    	    writer.append(getString(R.string.time));
    	    writer.append(';');
    	    writer.append(getString(R.string.speed));
    	    writer.append(';');
    	    writer.append(getString(R.string.viscosity));
    	    writer.append(';');
    	    writer.append(getString(R.string.torque));
    	    writer.append(';');
    	    writer.append(getString(R.string.srate));
    	    writer.append(';');
    	    writer.append(getString(R.string.sstress));
    	    writer.append(';');
    	    writer.append(getString(R.string.temperature));
    	    writer.append('\n');
    	    // Writes every measurement, not only the 3600 shown in the list.
    	    for(int i = 0; i< num_experiments; i++)
    		{
	    		    writer.append(CONTENT_String[0][i]);
	    		    writer.append(';');
	    		    writer.append(CONTENT_String[1][i]);
	    		    writer.append(';');
	    		    writer.append(CONTENT_String[2][i]);
	    		    writer.append(';');
	    		    writer.append(CONTENT_String[3][i]);
	    		    writer.append(';');
	    		    writer.append(CONTENT_String[4][i]);
	    		    writer.append(';');
	    		    writer.append(CONTENT_String[5][i]);
	    		    writer.append(';');
	    		    writer.append(CONTENT_String[6][i]);
	    		    writer.append(';');
    		    writer.append('\n');	    
    		}
    	    writer.append(measurements.getText().toString());
    	    writer.flush();
    	    writer.close();
    	    Toast.makeText(context, getString(R.string.csv)+PATH_file_CSV, Toast.LENGTH_LONG).show();
    	} 
        catch(IOException e)
        {
        	e.printStackTrace();
        	Toast.makeText(context, getString(R.string.not_saved), Toast.LENGTH_LONG).show();
        } 
    }
  //==========================ESCRIBE LOS DATOS EN UN PDF =====================================
    public void makePDF() throws IOException
    {
		// Create a new document 
		PDDocument document = new PDDocument();
		// Builds a header page with the logo and run details, then a chart page when bmChart is
		// set, then table pages of 30 rows, and saves to a new numbered file. pages is the index
		// of the last table page: 65 measurements give ceil(65/30) - 1 = 2, so three pages of 30,
		// 30 and 5 rows. 0 measurements give -1 and no table page. A COSVisitorException during
		// save is only logged.
		PDPage pageHead = new PDPage() ;
		document.addPage(pageHead);
		PDPageContentStream contentStreamHead = new PDPageContentStream(document, pageHead);
		// Draw the logo
		Log.d("PDF", "logo AcmeVisco");
		final Bitmap bmFungilab= BitmapFactory.decodeResource(getResources(),R.drawable.fungilab_color);
		ByteArrayOutputStream baosH = new ByteArrayOutputStream();
		bmFungilab.compress(Bitmap.CompressFormat.JPEG,100, baosH);
		PDJpeg image = new PDJpeg(document, new ByteArrayInputStream(baosH.toByteArray()));
		float scale= 0.15F;
		// The logo sits near the top right at (400, 725) at 15 % of its size; the text block
		// starts below it at y 700 with a 50-point margin.
		contentStreamHead.drawXObject(image, 400, 725, image.getWidth()*scale, image.getHeight()*scale);
		writeHead(pageHead, contentStreamHead ,700,50);//startY and margin
		contentStreamHead.close();
		//=====================IMAGE==============================
		if(bmChart!=null)
		{
			Log.d("PDF", "Image");
			PDPage pageChart = new PDPage() ;
			document.addPage(pageChart);
			PDPageContentStream contentStreamChart = new PDPageContentStream(document, pageChart);
			ByteArrayOutputStream baosC = new ByteArrayOutputStream();
			bmChart.compress(Bitmap.CompressFormat.JPEG,100, baosC);
			PDJpeg chart = new PDJpeg(document, new ByteArrayInputStream(baosC.toByteArray()));
			float scaleChart=1;
			float y=50;
			// Wide images over 450 points are scaled to 450 wide and raised to y 300. Tall images
			// over 700 points are scaled to 700 high, and smaller images keep their size at y 50.
			// A 900×600 image, for example, becomes 450×300 at (75, 300).
			if(chart.getWidth()>chart.getHeight())
			{
				if(chart.getWidth()>450)
				{
					scaleChart=(float)450/chart.getWidth();
					y=300;
				}
			}
			else
			{
				if(chart.getHeight()>700)
				{
					scaleChart=(float)700/chart.getHeight();
				}
			}	
			Log.d("scaleChart",""+scaleChart);
			Log.d("height",""+chart.getHeight());
			Log.d("width",""+chart.getWidth());
			contentStreamChart.drawXObject(chart, 75, y, chart.getWidth()*scaleChart, chart.getHeight()*scaleChart);
			contentStreamChart.close();
		}	
		//===========================================================
		int maxRows= 30;
		// pages is the index of the last table page.
		int pages= (int) Math.ceil((double) num_experiments/maxRows) - 1;
		PDPageContentStream[] contentStream = new PDPageContentStream[pages + 1];
		PDPage[]page = new PDPage[pages + 1];
		for(int p=0;p<=pages;p++)
		{
			Log.d("PDF", "page "+p);
			page[p] = new PDPage() ;
			document.addPage(page[p]);
			contentStream[p] = new PDPageContentStream(document, page[p]);
			drawTable(page[p], contentStream[p],700,50,CONTENT_String,maxRows,p);
			contentStream[p].close();	
		}
        // Save the results and ensure that the document is properly closed:
        makeDirectory(1);
        try {
			document.save(PATH_file_PDF);
		} catch (COSVisitorException e) 
		{
			e.printStackTrace();
		}
		document.close();  	
    }  
    
    /**
     * Writes the run details one text line per item, moving down from y - 15: 20 points between
     * related lines and 40 between groups. The title sits 50 points above that start, with a rule
     * under the properties heading. The QC block appears only when QCLimits is set, and it shifts
     * every later line down.
     */
    public void writeHead(PDPage page, PDPageContentStream contentStream, float y, float margin) throws IOException
    {
        final float cellMargin=5f;
        float textx=margin+cellMargin;
        float texty=y-15;
    	contentStream.setFont( PDType1Font.HELVETICA_BOLD, 12 );

		//=================Report===============
        float width = page.getMediaBox().getWidth() - 2*margin;
        contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty+50);
    	contentStream.drawString(getString(R.string.report));
		contentStream.endText();        
        //=================Properties===============
        contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx+200,texty+20);
    	contentStream.drawString(getString(R.string.properties));
		contentStream.endText();
		contentStream.drawLine(margin, texty+15, margin+width, texty+15);
        texty=texty-10;
        //==============FDL title===================
		contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.fdl));
		contentStream.endText();
        //===============Separation==================================
		texty=texty-40;
		contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.viscometer)+"  "+NAME);
		contentStream.endText();
        //==============Separation===================
		texty=texty-20;
		contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.date)+"  "+DATE);
		contentStream.endText();
        //==================================================================
		texty=texty-40;
		if(steps>0)
		{
			contentStream.beginText(); 
	    	contentStream.moveTextPositionByAmount( textx,texty);
	    	contentStream.drawString(getString(R.string.measure_type)+"  "+getString(R.string.multistep));
			contentStream.endText();
	        //==========================================
			texty=texty-20;
			contentStream.beginText(); 
	    	contentStream.moveTextPositionByAmount( textx,texty);
	    	contentStream.drawString(getString(R.string.steps)+"  "+steps);
			contentStream.endText();
		}
		else
		{
			contentStream.beginText(); 
	    	contentStream.moveTextPositionByAmount( textx,texty);
	    	contentStream.drawString(getString(R.string.measure_type)+"  "+TYPE_MEASURE);
			contentStream.endText();
		}
        //==========================================
		texty=texty-20;
		contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.spindle_type)+"  "+spindleString);
		contentStream.endText();
        //==========================================
		texty=texty-20;
		contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(3);
		df.setMaximumFractionDigits(3);
		String DEN= df.format(DENSITY);
    	contentStream.drawString(getString(R.string.density)+"  "+DEN+" g/cm^3");
		contentStream.endText();
        //===================================================
    	texty=texty-40;
		if(QCLimits)
		{
		    contentStream.beginText(); 
		    contentStream.moveTextPositionByAmount( textx,texty);
    	    contentStream.drawString(getString(R.string.qc_limits));
    	    contentStream.endText();
            //==========================================
    	    texty=texty-20;
		    contentStream.beginText(); 
		    contentStream.moveTextPositionByAmount( textx,texty);
    	    contentStream.drawString(getString(R.string.qc_upper)+":  "+Chart.QCL_upper);
    	    contentStream.endText();
            //==========================================
    	    texty=texty-20;
		    contentStream.beginText(); 
		    contentStream.moveTextPositionByAmount( textx,texty);
    	    contentStream.drawString(getString(R.string.qc_lower)+":  "+Chart.QCL_lower);
    	    contentStream.endText();
        	texty=texty-40;
		}
		contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.st)+"  "+START_TIME);
		contentStream.endText();
        //===================================================    
    	texty=texty-20;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.et)+"  "+END_TIME);
		contentStream.endText();
        //===================================================
    	texty=texty-20;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.increment)+"  "+it.getText().toString());
		contentStream.endText();
        //===================================================
    	texty=texty-40;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.speed_units)+"  "+"rpm");
		contentStream.endText();
        //===================================================
    	texty=texty-20;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.visco_units)+" "+V_units);
		contentStream.endText();
        //===================================================
    	texty=texty-20;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.tq_units)+"  "+"%");
		contentStream.endText();
        //===================================================
    	texty=texty-20;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.sr_units)+"  "+"s^-1");
		contentStream.endText();
        //===================================================
    	texty=texty-20;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.ss_units)+"  "+"Pa");
		contentStream.endText();
        //===================================================
    	texty=texty-20;
    	contentStream.beginText(); 
    	contentStream.moveTextPositionByAmount( textx,texty);
    	contentStream.drawString(getString(R.string.temp_units)+"  "+T_units);
		contentStream.endText();
    }
    /**
     * Draws page p of the table: a grid rows+1 cells high (the header plus data) and 7 columns
     * wide, then the text. rows is what remains after earlier pages, capped at maxRows, so 65
     * measurements leave 5 for page 2. Data cell (i, j) reads content[j][p*maxRows + i - 1], which
     * means page 1 row 1 shows measurement 30.
     */
    public void drawTable(PDPage page,PDPageContentStream contentStream, float y, float margin,String[][] content, int maxRows, int p) throws IOException
    {
        // rows left for this page, at most maxRows
        int rows = num_experiments-(p*maxRows);
        if(rows>maxRows)
        {
        	rows=maxRows;
        }
        final int cols = 7;
        final float rowHeight = 20f;
        // On a 612-point wide page with margin 50, the table is 512 points wide and each column
        // about 73 points.
        final float tableWidth = (page.getMediaBox().getWidth())-margin-margin;
        final float tableHeight = rowHeight * (rows+1); // data rows plus the header row
        final float colWidth = tableWidth/cols;

        float nexty = y;
        // rows+2 horizontal lines bound the rows+1 cells, 20 points apart.
        for (int i = 0; i <= (rows+1); i++)
        {
            contentStream.drawLine(margin,nexty,margin+tableWidth,nexty);
            nexty-= rowHeight;
        }	
        //draw the columns
        float nextx = margin;
        for (int i = 0; i <= cols; i++) {
            contentStream.drawLine(nextx,y,nextx,y-tableHeight);
            nextx += colWidth;
        }
        contentStream.setFont( PDType1Font.HELVETICA_BOLD, 12 );
        String[] head= {getString(R.string.time), getString(R.string.speed),getString(R.string.viscosity),getString(R.string.torque),getString(R.string.srate),getString(R.string.sstress),getString(R.string.temperature)};
        float cellMargin=5f;
        float textx=margin+cellMargin;
        // Text baselines sit 15 points below each row's top line and 5 points right of each column
        // line.
        float texty=y-15;
        
        for(int i = 0; i < (rows+1); i++) 
        {
	        for(int j = 0 ; j < cols; j++)
	        {
	        	String text="";
	        	if(i==0)
	        	{
	        		 text = head[j];
	        		 contentStream.beginText(); 
	        		 contentStream.moveTextPositionByAmount( textx,texty);
	        		 contentStream.drawString(text);
	        		 contentStream.endText();
		        	 textx+=colWidth;
	        	}
	        	else
	        	{
	        		 text =content[j][p*maxRows+i-1];
	        		 contentStream.beginText(); 
	        		 contentStream.moveTextPositionByAmount( textx,texty);
	        		 contentStream.drawString(text);
	        		 contentStream.endText();
		        	 textx+=colWidth;
	        		
	        	}
	        }
	        texty-=rowHeight;
	        textx=margin+cellMargin;
        }
    }   
    /**
     * Picks the output file: a fixed folder under the external storage root, then a subfolder
     * named after NAME, then the first free FDLnnn name with the extension for fileType (0 csv, 1
     * pdf). With FDL001.csv and FDL002.csv present, the CSV goes to FDL003.csv; past 999 the
     * number simply widens. Throws when storage was not mounted, leaving the path fields
     * unchanged.
     */
    public void makeDirectory(int fileType) throws IOException
    {
		Log.d("directory", "making directory...");
		if(Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// We can read and write the media
		    mExternalStorageAvailable = true;
		} 
		else
		{
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = false;
		}
		File PATH_file=null;
		if(mExternalStorageAvailable == true)
		{  
		    File PATH = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "AcmeVisco");
		    if (!PATH.exists())
		    	PATH.mkdir();
		    PATH_file= new File(PATH,NAME);
		    // NAME comes from the device header. If it resolves outside the base folder, for
		    // example through "..", files go into the base folder itself.
		    if (!isInsideDirectory(PATH, PATH_file))
		    	PATH_file= PATH;
		    if (!PATH_file.exists())
		    	PATH_file.mkdir();              

		    int NUM=1;
		    switch (fileType)
		    {
		    	case 0://csv
		    		while(true)
				    {
			            File file = new File(PATH_file, "FDL"+String.format("%03d", NUM)+".csv");
			            if (!file.exists())
			            {
			            	PATH_file_CSV=file;
			                break;
			            }
			            NUM++;
				    }
		    		break;
		    	case 1://pdf
		    		while(true)
				    {
			            File file = new File(PATH_file, "FDL"+String.format("%03d", NUM)+".pdf");
			            if (!file.exists())
			            {
			            	PATH_file_PDF=file;
			                break;
			            }
			            NUM++;
				    }
		    		break;
		    }
		}
		// Without mounted storage there is no file to save to.
		if(mExternalStorageAvailable == false)
			throw new IOException("External storage is not available");
    Log.d("directory", "directory created :"+ PATH_file);

    }
    /**
     * Compares canonical paths, so ".." and links are resolved first. The separator suffix stops a
     * sibling such as base-other from counting as inside, and any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target)
    {
    	try
    	{
    		String basePath = base.getCanonicalPath();
    		String targetPath = target.getCanonicalPath();
    		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    }
    /**
     * While a transfer runs, leaving goes through the exitAlert dialog instead. Otherwise it drops
     * the shared tables, stops the reader thread, closes both streams and the socket, and resets
     * Chart's static state before finishing. Any exception there is logged and the activity still
     * closes.
     */
    @Override
    public void onBackPressed() 
    {
    	if(TRANSMISSION==true)
    	{
       		FragmentManager fm = getSupportFragmentManager();
       		exitAlert Alert = new exitAlert();
       		Alert.show(fm, "User");
    	}
    	else
    	{
    	     try 
             {
	           	CONTENT= null;
	    	    CONTENT_String= null;
	    	    // Interrupting makes the reader loop exit at its next condition check.
	    	    workerThread.interrupt();
	            inStream.close();
	            // outStream is only opened by the first request.
	            if(outStream!=null)
	            	outStream.close();
	            btSocket.close();
	            if(Chart.layout!=null)
	            	Chart.layout.removeAllViews();
            	Chart.QCLIMITS= false;
            	Chart.LABEL_AXIS_X=0;
            	Chart.LABEL_AXIS_Y1=2;
            	Chart.LABEL_AXIS_Y2=0;
             }
             catch(Exception e)
             {
            	 e.printStackTrace();
             }
       	    super.onBackPressed();
    	}
    }
}//===================================END====================================
