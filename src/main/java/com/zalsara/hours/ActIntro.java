package com.zalsara.hours;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Intro screen that moves on to the main activity, or to the license screen, after a short delay.
 */
public class ActIntro extends Activity
{
	private Activity context;
	// show intro screen
	// agree with license
	// check backup warning
	// continue -> main activity
	public void onCreate(Bundle savedInstanceState)
	{
			super.onCreate(savedInstanceState);
			Main.setTheme(this);
			context=this;
			// check if program was called with file (view) intent
			Intent i=getIntent();
			// For a view intent the forwarding is not scheduled and the intro stays open.
			boolean isViewIntent=(i!=null && Intent.ACTION_VIEW.equals(i.getAction()));
			setTitle(Main.title+Main.res.getString(R.string.intro));
			setContentView(R.layout.intro);
			// show version	
			PackageManager pm = getPackageManager();
			PackageInfo pi;
			try { pi = pm.getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
				  ((TextView)findViewById(R.id.textVersion)).setText(Main.res.getString(R.string.app_name)+" "+pi.versionName+"-"+pi.versionCode);
			} catch (Throwable t) { Log.e("gbaHours",t.toString()); }; 

			if (!isViewIntent) 	
			{
				Message msg1=new Message();
				splashHandler.sendMessageDelayed(msg1,100);
			};	
	}
	// continue with main activity or call ActLicense
	private Handler splashHandler = new Handler ()
	{
		public void handleMessage(Message msg)
		{
			Intent i=new Intent();
			// license agreed
			if (Main.licenseAgreed)
			{
				// check last backup date
				long actMillis=Format.getMillisNow();
				// The time since the last backup in milliseconds. It is compared with
				// Main.backupWarning and divided by 86,400,000 for display, so 259,200,000 shows
				// as 3. A backupMillis of 0 shows "<?>".
				long sinceBackup=actMillis-Main.backupMillis;
				if (sinceBackup>Main.backupWarning)
				{
					String message=Main.res.getString(R.string.backupDate)+" "+(Main.backupMillis>0?Format.formatDateLong(Format.getDate(Main.backupMillis))+" ("+(String.valueOf(sinceBackup/(1000*60*60*24)))+Main.res.getString(R.string.daysAgo)+")":"<?>");
					Toast.makeText(context,message,Toast.LENGTH_LONG).show();
				}
				// continue with Main Activity
				i.setClassName(context,Main.actMain);
				startActivity(i);
				context.finish();
			}
			else
			// display license activity
			{
				i.setClassName(context,"com.zalsara.hours.ActLicense");
				startActivityForResult(i,0);
			};
        	super.handleMessage(msg);
		}
		
	};


	/**
	 * Returning from the license screen goes on to the main activity only if the license was
	 * agreed, and the intro closes either way.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (Main.licenseAgreed)
		{
			Intent i=new Intent();
			i.setClassName(context,Main.actMain);
			startActivity(i);
		};
		context.finish();
	}
}
