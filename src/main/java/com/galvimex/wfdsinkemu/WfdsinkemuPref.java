/*
 * Settings screen for resolution, screen brightness and audio volume. onResume loads the saved
 * values from the default SharedPreferences into the widgets and into the shared GlobalVar fields.
 * While the user drags, the seek bars update those fields, and onPause writes them back. This
 * keeps GlobalVar current while the screen is open, and the stored values survive restarts.
 * Brightness is applied live to this window.
 */
package com.galvimex.wfdsinkemu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class WfdsinkemuPref extends Activity 
implements SeekBar.OnSeekBarChangeListener{
	
	private EditText m_edtPort;
	private RadioGroup m_rgResolution;
	private SeekBar m_sbBright;
	private SeekBar m_sbVolume;
	private Integer m_rtpPortNum;
	private Integer m_resolution;
	private Integer m_brightness;
	private Integer m_volume;
	private String m_strLblConfig;
	GlobalVar g;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref);
        
        // The cast works only when GlobalVar is the registered application class; brightness and
        // volume are shared through it.
        g = (GlobalVar)getApplication();
        
        m_strLblConfig = getString(R.string.lbl_config);
        this.setTitle(this.getTitle().toString()+" ["+m_strLblConfig+"]");
        
        m_rgResolution = findViewById(R.id.RadioGroup);
        m_resolution = 0;
        
        m_sbBright = findViewById(R.id.SeekBarBright);
        m_sbBright.setOnSeekBarChangeListener(this);
        
        m_sbVolume = findViewById(R.id.SeekBarVolume);
        m_sbVolume.setOnSeekBarChangeListener(this);
        // The volume bar's range is 0 to whatever g.audio_volume_max holds when the screen is
        // created.
        m_sbVolume.setMax(g.audio_volume_max);
    }
    
    private void loadvalues(){
    	
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// Stored codes 1–4 select 640x360, 800x480, 1280x720 and 864x480. A missing key gives 4,
    	// and any other code also selects 864x480.
    	m_resolution = mPrefs.getInt("resolution", 4);
    	if (m_resolution == 1){
    		m_rgResolution.check(R.id.rb640x360);
    	} else
    	if (m_resolution == 2){
    		m_rgResolution.check(R.id.rb800x480);
    	} else
    	if (m_resolution == 3){
    		m_rgResolution.check(R.id.rb1280x720);
    	} else
    	if (m_resolution == 4){
    		m_rgResolution.check(R.id.rb864x480);
    	} else
    		m_rgResolution.check(R.id.rb864x480);
    	
    	g.brightness = mPrefs.getInt("brightness", 50);
    	// The bar shows brightness minus 5, the inverse of onProgressChanged. This setProgress is
    	// not from the user, so onProgressChanged ignores it and g.brightness keeps the loaded
    	// value.
    	m_sbBright.setProgress(g.brightness - 5);
    	
    	// Set brightness
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Window brightness is a 0–1 fraction, so a stored 50 becomes 0.5.
		lp.screenBrightness = g.brightness * 0.01f;
		getWindow().setAttributes(lp);
    	
		// Volume is 0 if it has never been saved.
		g.audio_volume = mPrefs.getInt("audiovolume", 0);
		m_sbVolume.setProgress(g.audio_volume);
    }
    
    private void savevalues(){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefsPrivateEditor = mPrefs.edit();
        
        // The checked button is mapped back to the same 1–4 code that loadvalues reads; if nothing
        // is checked, 4 is stored.
        int checkedId = m_rgResolution.getCheckedRadioButtonId();
        
        if (checkedId == R.id.rb640x360){
        	prefsPrivateEditor.putInt("resolution", 1);
        } else
        if (checkedId == R.id.rb800x480){
        	prefsPrivateEditor.putInt("resolution", 2);
        } else
        if (checkedId == R.id.rb1280x720){
        	prefsPrivateEditor.putInt("resolution", 3);
        } else
        if (checkedId == R.id.rb864x480){
        	prefsPrivateEditor.putInt("resolution", 4);
        } else
        	prefsPrivateEditor.putInt("resolution", 4);
        
        // Brightness and volume are saved from GlobalVar, which loadvalues filled and the seek
        // bars update, not read from the widgets.
        prefsPrivateEditor.putInt("brightness", g.brightness);
        
        prefsPrivateEditor.putInt("audiovolume", g.audio_volume);
        
        // commit writes synchronously, so the values are stored before onPause returns.
        prefsPrivateEditor.commit();
    }
	
    public void onResume() {
        super.onResume();
        loadvalues();
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void onPause() {
        savevalues();
        super.onPause();
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Ignoring non-user changes keeps the setProgress calls in loadvalues from writing back
		// into GlobalVar.
		if (fromUser == false) return;
		if (seekBar == m_sbBright){
			// The offset of 5 means bar position 0 gives brightness 5, a window brightness of
			// 0.05, so the screen never goes fully dark.
			g.brightness = progress + 5;
			
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = g.brightness * 0.01f;
			getWindow().setAttributes(lp);
		}else
			if (seekBar == m_sbVolume){
				g.audio_volume = progress;
			}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
