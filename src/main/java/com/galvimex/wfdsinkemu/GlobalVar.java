/*
 * Application subclass that holds process-wide state shared by the app's screens, which reach it
 * by casting getApplication(), as WfdsinkemuPref does. onCreate calls initGlobalVar once, which
 * records the start time and the version text, sets both connection states to their DOWN value and
 * resets the resolution, volume and input-channel defaults.
 */
package com.galvimex.wfdsinkemu;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

public class GlobalVar extends Application {
	
	public int Initialized = 0;
	public String VersionStr = "";
	public int audio_volume = 0;
	public int audio_volume_max = 0;
	
	/**
	 * These enums track the stages of the Wi-Fi P2P link and of the RTSP session; initGlobalVar
	 * starts both at their DOWN value.
	 */
	public enum eWifiP2pState{
		WP2PSTATE_DOWN,
		WP2PSTATE_UP,
		WP2PSTATE_GOUP,
		WP2PSTATE_PEER_CONNECTED
	}
	
	public enum eRtspState{
		RTSPSTATE_DOWN,
		RTSPSTATE_UP,
		RTSPSTATE_AWAIT_CONN,
		RTSPSTATE_M1,
		RTSPSTATE_M2,
		RTSPSTATE_M3,
		RTSPSTATE_M4,
		RTSPSTATE_M5,
		RTSPSTATE_M6,
		RTSPSTATE_M7,
		RTSPSTATE_PLAYING,
		RTSPSTATE_TEARDOWN
	}
	
	public eWifiP2pState wp2pState;
	public eRtspState rtspState;
	
	//For preferences
	public int brightness = 50; 
	public int disp_w = 0; 
	public int disp_h = 0;
	public int resolution = 0;
	public int src_height = 0; // of video source
	public int src_width = 0;  // of video source
	public int uibc_enable = 0;
	
	/**
	 * Wall-clock milliseconds from Calendar, taken when initGlobalVar runs.
	 */
	public long AppUptime = 0;
	
	public void initGlobalVar(){
		AppUptime = Calendar.getInstance().getTimeInMillis();
		
		VersionStr = getVersionStr();
		wp2pState = eWifiP2pState.WP2PSTATE_DOWN;
		rtspState = eRtspState.RTSPSTATE_DOWN;
		Initialized = 1;
		src_height = 0;
		src_width = 0;
		resolution = 3;
		audio_volume = 15;
		uibc_enable = 0;
	}

	/**
	 * Reads versionName from the package manager; on NameNotFoundException it logs and returns the
	 * empty string.
	 */
	private String getVersionStr() {
		String versionName = "";
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getName(), "package can not be found");
		}
		return versionName;
	}
	
	public void onCreate() {
		initGlobalVar();
		super.onCreate();
		Log.v("GlobalVar", "onCreate");
	}

	public void onLowMemory() {
		Log.v("GlobalVar", "onLowMemory");
		super.onLowMemory();
	}

	public void onTerminate() {
		Log.v("GlobalVar", "onTerminate");
		super.onTerminate();
	}
}
