package com.symbol.fusionlogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.fusionapi.FusionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FusionLogger extends Activity{
	private static final String PATH_SEPARATOR = System.getProperty("file.separator"); 
	private static final String FUSION_LOGGER_CONF_FILE = "tmp" + PATH_SEPARATOR + "fusionlogger.conf";
	private String TAG = "FusionLogger";
	TextView loggertextview;
	Button savebutton, clearbutton, statusbutton;
	CheckBox autoscroll;
	private WifiManager mWifiManager;
	private static String logFileName;
	private boolean mResumed = false;
	ScrollView scroll;
	private static boolean scrollchecked = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fusion_logger);
		loggertextview = findViewById(R.id.logstextview);
		savebutton = findViewById(R.id.savebutton); //  save ,to save the wirelesslogs into the external storage.
		clearbutton = findViewById(R.id.clearbutton); // clear, to clear logs from the application
		statusbutton = findViewById(R.id.statusbutton); // status, to open the wifi status screen.
		autoscroll = findViewById(R.id.autoscroll); //  autoscroll, if selected scroll the screen continuously to show the logs
		scroll = findViewById(R.id.scroll); // scroll, to scroll the textview

		autoscroll.setOnClickListener(buttonlistener);
		savebutton.setOnClickListener(buttonlistener);
		clearbutton.setOnClickListener(buttonlistener);
		statusbutton.setOnClickListener(buttonlistener);
		
		// file to save the check status of the autoscroll and use the status when the user enter the application again
		File mFusionLoggerConfFile = new File(Environment.getDataDirectory(), FUSION_LOGGER_CONF_FILE);
		// On first run the file is created with scrolling enabled, so readFromConfFile then finds
		// a value.
		if(!mFusionLoggerConfFile.exists()){  
			try {
				mFusionLoggerConfFile.createNewFile(); // create file.
			} catch (IOException e) {
				e.printStackTrace();
			} 
			writeToConfFile(true); // write the state to the file
		} 
		// The receiver's buffer may not exist yet, and list() reads it directly.
		if(FusionLoggerReceiver.loglistItems !=null){
			list(); //list the logs that are received from the receiver
		}
		//WIFI manager to check the wifi state while pressing the back key.
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * Message 0 re-posts itself every 500 ms while mResumed is true, refreshing the text from the
	 * receiver's buffer. onPause removes the pending message, which ends the loop until onResume
	 * starts it again.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0:{
                    if (mResumed) {
                    	list(); //list the logs through the handler 
                        sendEmptyMessageDelayed(0, 500);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
	
	private OnClickListener buttonlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if( v.getId()== R.id.savebutton){
				AlertDialog alert = new AlertDialog.Builder(FusionLogger.this).create();
				alert.setTitle(getString(R.string.fusion_save_logs_to));
				final EditText fileNameText = new EditText(getApplicationContext());
				fileNameText.setHint("wirelesslogs");
				fileNameText.setHintTextColor(Color.LTGRAY);
				fileNameText.setTextColor(Color.BLACK);
				alert.setView(fileNameText);
				// ok button
				alert.setButton(getString(R.string.fusion_dialog_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BufferedWriter bw = null;
						try {
							// use the FusionManager storage path when available, else the default external storage
							String path;
							FusionManager fusionManager = FusionManager.getInstance(FusionLogger.this);
							if (fusionManager == null) {
								path = Environment.getExternalStorageDirectory().getAbsolutePath();
							} else {
								path = fusionManager.getExternalStoragePath();
							}
							String name = fileNameText.getText().toString();
							// An empty name falls back to "wirelesslogs". The name is used as
							// given, with no extension added.
							logFileName = (name==null || name.length()<=0 )?"wirelesslogs": name ; // put default name if empty
							File f = new File(path + PATH_SEPARATOR + logFileName); 
							if(f.exists()) // file exists then get the message
							{
								Log.i(TAG, "wirelesslogs.txt is Saved to " + path);
								// FileWriter without append truncates, so an existing file with
								// this name is overwritten with the current logs.
								bw = new BufferedWriter(new FileWriter(f));
							}
							else{ // if file not exists then create the file, and write the logs
								f.createNewFile();     
								bw = new BufferedWriter(new FileWriter(f)); 
							}
							if (bw != null) {
								bw.write(FusionLoggerReceiver.loglistItems.toString()); //write logs to the file.
								bw.flush(); // flush the stream
								bw.close(); //close stream.
							}
							Toast.makeText(getApplicationContext(), "Logs saved to " + path + PATH_SEPARATOR + logFileName, Toast.LENGTH_SHORT).show();
						}
						catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Logs not saved: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						} finally {
							// This also closes the stream when write or flush throws before the
							// close in the try block.
							if (bw != null) {
								try {
									bw.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				//			Cancel button
				alert.setButton2(getString(R.string.fusion_dialog_cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				fileNameText.setSingleLine(true);
				alert.show();
			}else if( v.getId()== R.id.clearbutton){
				Log.i(TAG, "wirelesslogs.txt logs are cleared from sdcard");
				// Empties the shared buffer in place instead of replacing it, so the receiver
				// keeps appending to the same object that list() shows.
				FusionLoggerReceiver.loglistItems.delete(0,FusionLoggerReceiver.loglistItems.length()); // clear the collected logs
				loggertextview.setText("");
				list(); //list method
			}else if( v.getId()== R.id.autoscroll){ 
				if(autoscroll.isChecked()){
					scroll.fullScroll(ScrollView.FOCUS_DOWN);
					scrollchecked = true; // set the flag true
					writeToConfFile(scrollchecked); // write the check status to file
				}
				else{
					scrollchecked = false; // set the flag false
					writeToConfFile(scrollchecked); // write the state to file
				}
			}else if(v.getId() == R.id.statusbutton){
				Intent intent = new Intent(getApplicationContext(), LoggerWifiStatus.class);
				startActivity(intent);
			}
		}
	};
	
	/*
	 * Show the collected logs on the screen.
	 */
	private void list(){
		loggertextview.setText(FusionLoggerReceiver.loglistItems); // set the content from the list to textview
		checkScroll();
	}
	/*
	 * write the check status of the auto scroll to the conf file
	 */
	private void writeToConfFile(boolean mScrollChecked){
		BufferedWriter bw = null;
		File mFusionLoggerConfFile = null; 
		try{
			mFusionLoggerConfFile = new File(Environment.getDataDirectory(), FUSION_LOGGER_CONF_FILE);
			// Append is false, so each call replaces the whole file with a single EnableScroll
			// line.
			bw = new BufferedWriter(new FileWriter(mFusionLoggerConfFile, false));
			if(mScrollChecked){
				String buffer = "EnableScroll=true\n";
				if ( bw != null) {
					bw.write(buffer ,0 , buffer.length());
					bw.flush();
				}
			}else{
				String buffer = "EnableScroll=false\n";
				if ( bw != null) {
					bw.write(buffer ,0 , buffer.length());
					bw.flush();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			if(bw != null){
				try {
					bw.close(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/*
	 * method to read from file and check whether the check box is checked or not
	 */
	private boolean readFromConfFile()
	{
		BufferedReader reader = null;
		// Defaults to true, so if the conf file cannot be opened the scroll state comes back
		// enabled. An empty first line returns false instead.
		boolean flag = true;
		File mFusionLoggerConfFile =  null;
		String mScrollStatus = ""; 
		try 
		{
			mFusionLoggerConfFile = new File(Environment.getDataDirectory(), FUSION_LOGGER_CONF_FILE);
			reader = new BufferedReader(new FileReader(mFusionLoggerConfFile)); // read from the file
			mScrollStatus = reader.readLine();
			if(mScrollStatus != null && mScrollStatus.length() > 0){
				// Only the text after the prefix is compared. For example, "EnableScroll=true"
				// yields "true" and so true, while any other suffix yields false. Only the first
				// line of the file is read.
				if (mScrollStatus.substring("EnableScroll=".length()).equals("true")){
					flag = true;
				}else{
					flag = false;
				}
			}else{
				flag = false;
			} 
		} catch (Exception e) 
		{
			e.printStackTrace();
		} finally{
			if(reader != null){
				try {
					reader.close();
					// Because this return sits in the finally block, whenever the reader closes,
					// the current flag is returned and the return after the block is skipped.
					return flag; // a successful close returns the current flag
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	/*
	 * method to check whether to display to last message through the auto logs are not.
	 */
	private void checkScroll(){
		if(autoscroll.isChecked()){
			// Posted to the view's queue so that it runs after the current pass. Scrolling to the
			// text's measured height then shows the last line.
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo(loggertextview.getMeasuredWidth(),	loggertextview.getMeasuredHeight());
				}
			});
		}

	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 * on start or reSume start the handlers that use to list the logs 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		mHandler.sendEmptyMessageDelayed(0, 500);
		// The saved state is restored before checkScroll so that the first scroll follows it.
		// setChecked does not fire the click listener, so restoring the state does not rewrite the
		// file.
		scrollchecked = readFromConfFile(); // read from file once onresume
		autoscroll.setChecked(scrollchecked); // set the status
		checkScroll();   
	}
	/*
	 * remove the messages that used to list the logs when it is onpause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "OnPause");
		mHandler.removeMessages(0);
	}
	/*
	 * method is called once onStop
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "OnStop");
	} 
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 * onBackPressed, if wifi is enabled then finish the application, else go to home screen
	 */
	@Override
	public void onBackPressed() {  
		// With wifi disabled, this activity is left running and the home screen is brought up.
		// With wifi enabled, the activity finishes.
		if(!mWifiManager.isWifiEnabled()){
			Intent startMain = new Intent(Intent.ACTION_MAIN); 
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain); 
		}else{
			finish(); 
		}
	}
}
