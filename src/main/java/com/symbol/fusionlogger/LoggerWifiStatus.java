/*
 * Shows the current Wi-Fi connection as a table of bold "label : value" rows and redraws it every
 * 500 ms while the screen is in the foreground. Most values come from static fields on
 * FusionLoggerReceiver. When some of those are null, WifiManager's connection info fills in and is
 * written back into them. onResume registers a Wi-Fi state receiver and schedules the first
 * refresh tick, and onPause undoes both. The receiver schedules a tick when Wi-Fi turns on and
 * clears the table when it turns off.
 */
package com.symbol.fusionlogger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class LoggerWifiStatus extends Activity {
	private String TAG	= "LoggerWifiStatus";
	private WifiManager mWifiManager;
	TableLayout layout=null;
	
	/**
	 * Set true in onResume after the receiver is registered and false in onPause after pending
	 * ticks are removed.
	 */
	private boolean mResumed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loggerwifistatus);
		layout = findViewById(R.id.table);
		mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// Draws once right away. Later redraws come from the Handler, starting 500 ms after
		// onResume.
		if(mWifiManager.isWifiEnabled())
			displayWifiStatus();
	}

	/**
	 * Only appends rows and never clears the table, so callers must empty the layout first or rows
	 * repeat. The Handler does this, and onCreate calls it on a freshly inflated layout.
	 */
	private void displayWifiStatus()
	{
		DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
		String mSSID = null;
		String netmask = "0";
		
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		mSSID = mWifiManager.getConnectionInfo().getSSID();
		// Strip the surrounding quotes of a UTF-8 SSID
		if (mSSID != null && mSSID.length() > 1 && mSSID.startsWith("\"") && mSSID.endsWith("\""))
			mSSID = mSSID.substring(1,mSSID.length()-1);
		// Falls back to "0" when the property is unset, and "0" later suppresses the netmask row.
		netmask  = SystemProperties.get("dhcp.wlan0.mask","0");
			
		
		if (mSSID != null)
		{
			// Placeholder SSIDs still get a row, but with an empty value.
			if(!"<unknown ssid>".equals(mSSID) && !mSSID.equals("0x") && !mSSID.equals("0X") )
				createAndAddTableRow(getString(R.string.logger_wifi_ssid_label), mSSID);
			else
				createAndAddTableRow(getString(R.string.logger_wifi_ssid_label), "");
		}
		
		
			
		if (FusionLoggerReceiver.statusprofile != null) 
		{
			String status = FusionLoggerReceiver.statusprofile; 
			status = status.toLowerCase();
			// Lower-cases the status and then capitalises its first letter, so "COMPLETED" becomes
			// "Completed".
			status = Character.toUpperCase(status.charAt(0))+ (status.length() > 1 ? status.substring(1) : "");
			String[]statusCodes =getResources().getStringArray(R.array.logger_wifi_status_codes);
			// A profile status index other than -1 selects the localized text from the status code
			// array instead of the capitalised string.
			if (FusionLoggerReceiver.mProfileStatusIndex != -1)
				createAndAddTableRow(getString(R.string.logger_status), statusCodes[FusionLoggerReceiver.mProfileStatusIndex]);
			else
				createAndAddTableRow(getString(R.string.logger_status), status);

		}
		else
		{
			// Caches the supplicant state name into the shared static. The first draw shows it
			// raw, for example "COMPLETED", and later ticks take the branch above and show
			// "Completed".
			FusionLoggerReceiver.statusprofile = (wifiInfo != null) ? wifiInfo.getSupplicantState().toString(): null;
			if (FusionLoggerReceiver.statusprofile != null)
				createAndAddTableRow(getString(R.string.logger_status), FusionLoggerReceiver.statusprofile);
		}
		

		
		// MAC precedence is statusMacAddress, then macaddres, then the WifiInfo address, which is
		// cached into macaddres for later ticks.
		if (FusionLoggerReceiver.statusMacAddress != null)
		{
			createAndAddTableRow(getString(R.string.logger_wifi_advanced_mac_address_title), FusionLoggerReceiver.statusMacAddress);
		}
		else if(FusionLoggerReceiver.macaddres != null)
		{
			createAndAddTableRow(getString(R.string.logger_wifi_advanced_mac_address_title), FusionLoggerReceiver.macaddres);
		}
		else
		{
			FusionLoggerReceiver.macaddres = (wifiInfo != null) ? wifiInfo.getMacAddress(): null;
			if (FusionLoggerReceiver.macaddres != null)
				createAndAddTableRow(getString(R.string.logger_wifi_advanced_mac_address_title), FusionLoggerReceiver.macaddres);
		}
		
		if(FusionLoggerReceiver.summarybssid != null)
		{
			// A blank or whitespace-only BSSID adds no row.
			if(FusionLoggerReceiver.summarybssid.trim().length() > 0)
				createAndAddTableRow(getString(R.string.logger_wifi_advanced_ap_mac_address_title), FusionLoggerReceiver.summarybssid);
		}
		
			
		
		
		// Signal, channel, speed and address rows appear only while the network state string is
		// exactly "CONNECTED".
		if (FusionLoggerReceiver.networkinfostate != null && FusionLoggerReceiver.networkinfostate.equals("CONNECTED"))
		{
			int level = FusionLoggerReceiver.statussignalstrength;
			String[]signal =getResources().getStringArray(R.array.wifi_signal);
			// statussignalstrength is used directly as an index, so it must lie within the
			// wifi_signal array.
			createAndAddTableRow(getString(R.string.logger_radio_info_signal_strength_label), signal[level]);
			if(FusionLoggerReceiver.statuschannel != null){
				// The row depends on statuschannel being non-null but displays channel_number.
				createAndAddTableRow(getString(R.string.logger_channel_number), Integer.toString(FusionLoggerReceiver.channel_number));
				}
			// -1 marks an unknown RSSI or link speed and hides the row.
			if(FusionLoggerReceiver.statusmrssi != -1)
				createAndAddTableRow(getString(R.string.logger_wifi_rssi_label), FusionLoggerReceiver.statusmrssi+"dBm");
			if(FusionLoggerReceiver.statuslinkspeed != -1)
				createAndAddTableRow(getString(R.string.logger_link_speed_label), FusionLoggerReceiver.statuslinkspeed+"Mbps");
			
			if (dhcpInfo != null) {
				// A zero address means the field is unset. Non-zero values are rendered as dotted
				// quads by Formatter.formatIpAddress.
				if(dhcpInfo.ipAddress != 0)
				createAndAddTableRow(getString(R.string.logger_wifi_advanced_ip_address_title), Formatter.formatIpAddress(dhcpInfo.ipAddress));
				if(dhcpInfo.gateway != 0)
					createAndAddTableRow(getString(R.string.logger_wifi_gateway), Formatter.formatIpAddress(dhcpInfo.gateway));
				if(!netmask.equals("0"))
				createAndAddTableRow(getString(R.string.logger_wifi_netmask), netmask);
				if(dhcpInfo.dns1 != 0)
					createAndAddTableRow(getString(R.string.logger_wifi_dns1_label), Formatter.formatIpAddress(dhcpInfo.dns1));
				if(dhcpInfo.dns2 != 0)
					createAndAddTableRow(getString(R.string.logger_wifi_dns2_label), Formatter.formatIpAddress(dhcpInfo.dns2));
			}
		}
	}
	
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
	        switch (msg.what) {
			case 0:
				// mResumed is true only between onResume and onPause, so ticks arriving after
				// onPause do nothing and the polling loop stops.
				if(mResumed){
					// Clears the old rows before redrawing, and re-looks up the table if it was
					// never found.
					if(layout != null)
						layout.removeAllViewsInLayout();
					else
						layout = findViewById(R.id.table); 
					
					if (mWifiManager.isWifiEnabled()) {
						displayWifiStatus();
					}
					// Reschedules on every tick while resumed, even when Wi-Fi is off, so the loop
					// keeps polling until onPause or a disabled broadcast removes the message.
					sendEmptyMessageDelayed(0, 500);
				}
	        	break;
	        }
		}
	};
	
	
	private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch(wifiState){
			
			case WifiManager.WIFI_STATE_ENABLED:
				Log.e(TAG, "WIFI_STATE_ENABLED");
				// Schedules a tick, which only does work while mResumed is true.
				mHandler.sendEmptyMessageDelayed(0, 500);
				break;
				
			case WifiManager.WIFI_STATE_DISABLED:
				Log.e(TAG, "WIFI_STATE_DISABLED");
				// Cancels the pending tick, which stops the refresh loop, and empties the table.
				mHandler.removeMessages(0);
				if(layout != null)
					layout.removeAllViews();
				break;
				
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Builds a row of three bold TextViews (title, padded colon, value) and appends it to layout,
	 * which must already be non-null.
	 */
	private void createAndAddTableRow(String strRowTitle, String strRowValue)
	{
		
			TableRow tableRow = new TableRow(this);
			tableRow.setPadding(0, 10, 0, 10);
			
			TextView title = new TextView(this);
			title.setText(strRowTitle);
			title.setTypeface(title.getTypeface(), Typeface.BOLD);


			TextView textViewColon = new TextView(this);
			textViewColon.setText(":");
			textViewColon.setTypeface(textViewColon.getTypeface(), Typeface.BOLD);
			textViewColon.setPadding(10, 0, 10, 0);
			
			
			TextView value = new TextView(this);
			value.setText(strRowValue);
			value.setTypeface(value.getTypeface(), Typeface.BOLD);

			
			tableRow.addView(title);
			tableRow.addView(textViewColon);
			tableRow.addView(value);
		
		layout.addView(tableRow);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(wifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		mResumed = true;
		// With Wi-Fi off, no tick is scheduled and the table is cleared. The receiver schedules a
		// tick when an enabled broadcast arrives.
		if (mWifiManager.isWifiEnabled()){	
			mHandler.sendEmptyMessageDelayed(0, 500);
		}else{
			if(layout != null)
				layout.removeAllViewsInLayout();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Together with clearing mResumed, this stops all
		// refresh activity while paused.
		unregisterReceiver(wifiStateChangedReceiver);
		mHandler.removeMessages(0);
		mResumed = false;
		Log.i(TAG,"OnPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG,"OnStop");
	}
	
	@Override
	public void onBackPressed() {   
		// With Wi-Fi off, Back opens the home screen and leaves this activity unfinished. With
		// Wi-Fi on, it finishes normally.
		if (!mWifiManager.isWifiEnabled()){
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
		else 
			finish();
	} 
	
	
}
