/*
 * Activity that only shows the boot-animation installer settings layout and adds no behaviour.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.os.Bundle;

public class test extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.system_goodies_boot_animation_installer_settings);
		
	}

}
