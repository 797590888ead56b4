/*
 * Checks that the settings screen defaults to 864x480, stores the chosen resolution and brightness
 * once closed, and shows them again when reopened.
 */
package com.galvimex.wfdsinkemu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WfdsinkemuPrefTest {

	@Test
	public void storesAndLoadsSettings() {
		ActivityController<WfdsinkemuPref> ctrl = Robolectric.buildActivity(WfdsinkemuPref.class).setup();
		WfdsinkemuPref pref = ctrl.get();
		RadioGroup rg = pref.findViewById(R.id.RadioGroup);
		assertEquals(R.id.rb864x480, rg.getCheckedRadioButtonId());

		pref.findViewById(R.id.rb1280x720).performClick();
		SeekBar bright = pref.findViewById(R.id.SeekBarBright);
		// Bar progress 70 gives window brightness 0.75 and a stored brightness of 75, yet
		// reopening shows 70 again.
		shadowOf(bright).getOnSeekBarChangeListener().onProgressChanged(bright, 70, true);
		assertEquals(0.75f, pref.getWindow().getAttributes().screenBrightness, 0.001f);
		// The values are checked only after the screen has been paused, stopped and destroyed.
		ctrl.pause().stop().destroy();
		// 3 is the code WfdsinkemuRtsp maps to 1280x720.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(pref).getInt("resolution", 0));
		assertEquals(75, PreferenceManager.getDefaultSharedPreferences(pref).getInt("brightness", 0));

		pref = Robolectric.buildActivity(WfdsinkemuPref.class).setup().get();
		assertEquals(R.id.rb1280x720, ((RadioGroup)pref.findViewById(R.id.RadioGroup)).getCheckedRadioButtonId());
		assertEquals(70, ((SeekBar)pref.findViewById(R.id.SeekBarBright)).getProgress());
	}
}
