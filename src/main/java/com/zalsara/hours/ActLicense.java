/*
 * Shows the license agreement with accept and decline buttons. Either button stores the choice in
 * Main.licenseAgreed, then calls Main.main.setSettings. The activity then finishes with RESULT_OK
 * on accept or RESULT_CANCELED on decline, so the caller can act on the answer.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActLicense extends Activity implements View.OnClickListener
{
	private Button cmdOk , cmdCancel;
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Main.setTheme(this);
		setContentView(R.layout.license);
		setTitle(Main.title + getResources().getString(R.string.licenseAgreement));
		
		//controls       
	    cmdOk = (Button)findViewById(R.id.buttonOk);
	    cmdOk.setOnClickListener(this);
	    cmdCancel = (Button)findViewById(R.id.buttonCancel);
	    cmdCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == cmdOk) {
			Main.licenseAgreed = true;
			//update settings
			Main.main.setSettings();
			//end activity
			setResult(RESULT_OK);
			finish();
			return;
		}
		if (v == cmdCancel) {
			Main.licenseAgreed = false;
			//update settings
			Main.main.setSettings();
			//end activity
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
	}
}

// end of file
