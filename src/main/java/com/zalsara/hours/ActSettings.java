/*
 * Shows the app's settings screen, fills its spinners, check boxes and text fields from the static
 * fields of Main, and writes the edited values back when the user confirms. onCreate builds the
 * option lists from string resources and selects each current value. onClick then either copies
 * every control back into Main, clamping parsed numbers, or leaves Main untouched on cancel. The
 * Back key takes the same path as OK, so leaving the screen that way also saves. The result code
 * returned to the caller tells it whether the theme changed.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Each spinner stores a list position, not its label, except the decimal point, which stores the
 * chosen character.
 */
public class ActSettings extends Activity implements View.OnClickListener
{
	private Intent intent;
	/**
	 * The second label is replaced in onCreate by a localized string; the position, 0 or 1, is
	 * what goes into Main.time24h.
	 */
	private String[] tabHour24 = new String[] {"24h", "Locale"};
	/**
	 * Sized in onCreate by API level: 3 themes before API 21, 5 from API 21 on.
	 */
	private String[] tabTheme;
	/**
	 * These literal characters are copied into Main.decimalPoint, so their order must match the
	 * selection test in onCreate.
	 */
	private String[] tabPoint = new String[] {".", ","};
	private String[] tabFormat = new String[2];
	/**
	 * The 16 rounding labels are in the order of Main.roundingMode, so list position 5
	 * (roundNear6) is saved as mode 5.
	 */
	private String[] tabRounding = new String[16];
	/**
	 * Filled with the labels day0 to day6, one per list position.
	 */
	private String[] tabDay = new String[7];
	private String[] tabWeek = new String[2];
	private Spinner cboHour24;
	private Spinner cboTheme;
	private Spinner cboPoint;
	private Spinner cboFormat;
	private Spinner cboDateFormat;
	private Spinner cboRounding;
	private Spinner cboDay;
	private CheckBox chkCondense;
	private CheckBox chkLocation;
	private CheckBox chkFixedFee;
	private CheckBox chkMileagePerProject;
	private CheckBox chkMultipleTimers;
	private CheckBox chkBillable1;
	private CheckBox chkBillable2;
	private CheckBox chkBillable3;
	private CheckBox chkRoundStart;
	private EditText txtCurrency;
	private EditText txtAmount1;
	private EditText txtAmount2;
	private EditText txtAmount3;
	private EditText txtEmailTo;
	private EditText txtEmailCC;
	private EditText txtExportDir;
	private EditText txtMaxTimers;
	private EditText txtMaxDays;
	private EditText txtDeciAmount1;
	private EditText txtDeciAmount2;
	private EditText txtDeciAmount3;
	private EditText txtDeciMile;
	private EditText txtDeciDist;
	private EditText txtDeciRate;
	
	private Button cmdOk;
	private Button cmdCancel;
	/**
	 * Menu.FIRST is the id of the Help item, matched in onOptionsItemSelected.
	 */
	private static final int MENU_HELP = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, since Android themes affect only views
		// inflated after they are set.
		Main.setTheme(this);
		// Kept so the same intent can be handed back with the result in onClick.
		intent = getIntent();
		Resources resources = getResources();
		setTitle(Main.title + resources.getString(R.string.settings));
		setContentView(R.layout.settings);
		// Overwrites the placeholder "Locale" with the translated label before the adapter is
		// built.
		tabHour24[1] = resources.getString(R.string.locale);
		tabDay[0] = resources.getString(R.string.day0);
		tabDay[1] = resources.getString(R.string.day1);
		tabDay[2] = resources.getString(R.string.day2);
		tabDay[3] = resources.getString(R.string.day3);
		tabDay[4] = resources.getString(R.string.day4);
		tabDay[5] = resources.getString(R.string.day5);
		tabDay[6] = resources.getString(R.string.day6);
		tabFormat[0] = resources.getString(R.string.formatDecimal);
		tabFormat[1] = resources.getString(R.string.formatMinutes);
		tabRounding[0] = resources.getString(R.string.roundNo);
		tabRounding[1] = resources.getString(R.string.roundUp);
		tabRounding[2] = resources.getString(R.string.roundDown);
		tabRounding[3] = resources.getString(R.string.roundUp6);
		tabRounding[4] = resources.getString(R.string.roundDown6);
		tabRounding[5] = resources.getString(R.string.roundNear6);
		tabRounding[6] = resources.getString(R.string.roundUp15);
		tabRounding[7] = resources.getString(R.string.roundDown15);
		tabRounding[8] = resources.getString(R.string.roundNear15);
		tabRounding[9] = resources.getString(R.string.roundUp30);
		tabRounding[10] = resources.getString(R.string.roundDown30);
		tabRounding[11] = resources.getString(R.string.roundNear30);
		tabRounding[12] = resources.getString(R.string.roundUp60);
		tabRounding[13] = resources.getString(R.string.roundDown60);
		tabRounding[14] = resources.getString(R.string.roundNear60);
		tabRounding[15] = resources.getString(R.string.roundNear6a);
		cboHour24 = (Spinner)findViewById(R.id.spinnerTimeFormat);
		ArrayAdapter<String> adapterHour = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabHour24);
		adapterHour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboHour24.setAdapter(adapterHour);
		// Main.time24h is used directly as the list position, 0 for "24h" and 1 for the locale
		// setting.
		cboHour24.setSelection(Main.time24h);
		// Devices on API 21 and later get two extra theme choices, so Main.theme can reach 4
		// there.
		if (Build.VERSION.SDK_INT < 21)
		{
			tabTheme = new String[3];
		}
		else
		{
			tabTheme = new String[5];
			tabTheme[3] = resources.getString(R.string.theme3);
			tabTheme[4] = resources.getString(R.string.theme4);
		}
		tabTheme[0] = resources.getString(R.string.theme0);
		tabTheme[1] = resources.getString(R.string.theme1);
		tabTheme[2] = resources.getString(R.string.theme2);
		cboTheme = (Spinner)findViewById(R.id.spinnerTheme);
		ArrayAdapter<String> adapterTheme = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabTheme);
		adapterTheme.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboTheme.setAdapter(adapterTheme);
		cboTheme.setSelection(Main.theme);
		cboPoint = (Spinner)findViewById(R.id.spinnerDecimalPoint);
		ArrayAdapter<String> adapterPoint = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabPoint);
		adapterPoint.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboPoint.setAdapter(adapterPoint);
		// Only "." selects position 0; any other stored value, including ",", selects position 1.
		cboPoint.setSelection(Main.decimalPoint.equals(".") ? 0 : 1);
		cboFormat = (Spinner)findViewById(R.id.spinnerFormatMinutes);
		ArrayAdapter<String> adapterFormat = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabFormat);
		adapterFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboFormat.setAdapter(adapterFormat);
		cboFormat.setSelection(Main.formatMinutes);
		cboDateFormat = (Spinner)findViewById(R.id.spinnerDateFormat);
		// The date format list comes straight from Main.tabDateFormatSmall, so the saved position
		// indexes that same array.
		ArrayAdapter<String> adapterDateFormat = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Main.tabDateFormatSmall);
		adapterDateFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboDateFormat.setAdapter(adapterDateFormat);
		cboDateFormat.setSelection(Main.smallDateFormat);
		cboRounding = (Spinner)findViewById(R.id.spinnerRounding);
		ArrayAdapter<String> adapterRounding = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabRounding);
		adapterRounding.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboRounding.setAdapter(adapterRounding);
		cboRounding.setSelection(Main.roundingMode);
		cboDay = (Spinner)findViewById(R.id.spinnerFirstDayWeek);
		ArrayAdapter<String> adapterDay = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabDay);
		adapterDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboDay.setAdapter(adapterDay);
		// Main.firstDayOfWeek counts from 1 and the list from 0, so a stored 1 selects day0 and a
		// stored 7 selects day6.
		cboDay.setSelection(Main.firstDayOfWeek - 1);
		chkCondense = (CheckBox)this.findViewById(R.id.condense);
		chkCondense.setChecked(Main.condenseDaily);
		chkLocation = (CheckBox)this.findViewById(R.id.storeLocation);
		chkLocation.setChecked(Main.storeLocation);
		chkFixedFee = (CheckBox)this.findViewById(R.id.fixedFee);
		chkFixedFee.setChecked(Main.amount1FixedFee);
		chkMultipleTimers = (CheckBox)this.findViewById(R.id.multipleTimers);
		chkMultipleTimers.setChecked(Main.multipleTimers);
		chkMileagePerProject = (CheckBox)this.findViewById(R.id.mileagePerProject);
		chkMileagePerProject.setChecked(Main.mileagePerProject);
		chkBillable1 = (CheckBox)this.findViewById(R.id.checkBillable1);
		chkBillable1.setChecked(Main.billableAmount1);
		chkBillable2 = (CheckBox)this.findViewById(R.id.checkBillable2);
		chkBillable2.setChecked(Main.billableAmount2);
		chkBillable3 = (CheckBox)this.findViewById(R.id.checkBillable3);
		chkBillable3.setChecked(Main.billableAmount3);
		chkRoundStart = (CheckBox)this.findViewById(R.id.roundStart);
		chkRoundStart.setChecked(Main.roundStart);
		txtMaxDays = (EditText)findViewById(R.id.textMaxDays);
		// Numeric settings are shown as text and parsed back, with limits, in onClick.
		txtMaxDays.setText(String.valueOf(Main.maxDays));
		txtMaxTimers = (EditText)findViewById(R.id.textMaxTimers);
		txtMaxTimers.setText(String.valueOf(Main.maxTimers));
		txtCurrency = (EditText)findViewById(R.id.textCurrency);		
		txtCurrency.setText(Main.currencySymbol);
		txtAmount1 = (EditText)findViewById(R.id.textAmount1);
		txtAmount1.setText(Main.amount1);
		txtAmount2 = (EditText)findViewById(R.id.textAmount2);
		txtAmount2.setText(Main.amount2);
		txtAmount3 = (EditText)findViewById(R.id.textAmount3);
		txtAmount3.setText(Main.amount3);
		txtDeciAmount1 = (EditText)findViewById(R.id.textDecimal1);
		txtDeciAmount1.setText(String.valueOf(Main.decimalsAmount1));
		txtDeciAmount2 = (EditText)findViewById(R.id.textDecimal2);
		txtDeciAmount2.setText(String.valueOf(Main.decimalsAmount2));
		txtDeciAmount3 = (EditText)findViewById(R.id.textDecimal3);
		txtDeciAmount3.setText(String.valueOf(Main.decimalsAmount3));
		txtDeciMile = (EditText)findViewById(R.id.textDeciMile);
		txtDeciMile.setText(String.valueOf(Main.decimalsMileage));
		txtDeciDist = (EditText)findViewById(R.id.textDeciDist);
		txtDeciDist.setText(String.valueOf(Main.decimalsDistance));
		txtDeciRate = (EditText)findViewById(R.id.textDeciRate);
		txtDeciRate.setText(String.valueOf(Main.decimalsRate));
		txtEmailTo = (EditText)findViewById(R.id.textEmailTo);
		txtEmailTo.setText(Main.emailTo);
		txtEmailCC = (EditText)findViewById(R.id.textEmailCC);
		txtEmailCC.setText(Main.emailCC);
		txtExportDir = (EditText)findViewById(R.id.textExportDir);
		txtExportDir.setText(Main.exportDir);
		cmdOk = (Button)this.findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);
		cmdCancel = (Button)this.findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Adds the Help item with numeric shortcut '1' and letter shortcut 'h'.
		menu.add(0, ActSettings.MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_HELP:
			{
				// The string "ActSettings" selects which help content Main.showHelp shows.
				Main.showHelp(this, "ActSettings");
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Back saves the settings like the OK button
				onClick(cmdOk);
				// Returning true consumes the key, so the default Back handling does not run and
				// the screen closes only through finish in onClick.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	} 

	/**
	 * Handles both buttons; cmdOk is also invoked directly from onKeyDown.
	 */
	public void onClick(View view)
	{
		if (view == cmdOk)
		{
			// The old theme must be read before Main.theme is overwritten, or the change check at
			// the end would always see equal values.
			int oldTheme = Main.theme;
			Main.time24h = cboHour24.getSelectedItemPosition();
			Main.theme = cboTheme.getSelectedItemPosition();
			Main.decimalPoint = tabPoint[cboPoint.getSelectedItemPosition()];
			Main.formatMinutes = cboFormat.getSelectedItemPosition();
			Main.smallDateFormat = cboDateFormat.getSelectedItemPosition();
			Main.roundingMode = cboRounding.getSelectedItemPosition();
			// Converts back to 1-based, for example position 0 saves 1 and position 6 saves 7.
			Main.firstDayOfWeek = cboDay.getSelectedItemPosition() + 1;

			Main.condenseDaily = chkCondense.isChecked();

			Main.storeLocation = chkLocation.isChecked();
			Main.amount1FixedFee = chkFixedFee.isChecked();
			Main.multipleTimers = chkMultipleTimers.isChecked();
			Main.mileagePerProject = chkMileagePerProject.isChecked();
			Main.billableAmount1 = chkBillable1.isChecked();
			Main.billableAmount2 = chkBillable2.isChecked();
			Main.billableAmount3 = chkBillable3.isChecked();
			Main.roundStart = chkRoundStart.isChecked();
			// Text that does not parse, such as an empty field, lands on 0 here and is then raised
			// to 1 by the check below.
			try
			{
				Main.maxDays = Integer.parseInt(txtMaxDays.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.maxDays = 0;
			}
			// Maximum days is at least 1; for example "0", "-3" and "" all save 1.
			if (Main.maxDays <= 0)
				Main.maxDays = 1;
			try
			{
				Main.maxTimers = Integer.parseInt(txtMaxTimers.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.maxTimers = 0;
			}
			// The same lower bound of 1 applies to the maximum number of timers.
			if (Main.maxTimers <= 0)
				Main.maxTimers = 1;
			// Each decimal count is parsed the same way: unparsable text gives 0.
			try
			{
				Main.decimalsAmount1 = Integer.parseInt(txtDeciAmount1.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.decimalsAmount1 = 0;
			}
			// A count above 5 falls back to 0, so "7" saves 0 while "3" saves 3; the five checks
			// that follow apply this same rule.
			if (Main.decimalsAmount1 > 5)
				Main.decimalsAmount1 = 0;
			try
			{
				Main.decimalsAmount2 = Integer.parseInt(txtDeciAmount2.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.decimalsAmount2 = 0;
			}
			if (Main.decimalsAmount2 > 5)
				Main.decimalsAmount2 = 0;
			try
			{
				Main.decimalsAmount3 = Integer.parseInt(txtDeciAmount3.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.decimalsAmount3 = 0;
			}
			if (Main.decimalsAmount3 > 5)
				Main.decimalsAmount3 = 0;
			try
			{
				Main.decimalsMileage = Integer.parseInt(txtDeciMile.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.decimalsMileage = 0;
			}
			if (Main.decimalsMileage > 5)
				Main.decimalsMileage = 0;
			try
			{
				Main.decimalsDistance = Integer.parseInt(txtDeciDist.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.decimalsDistance = 0;
			}
			if (Main.decimalsDistance > 5)
				Main.decimalsDistance = 0;
			try
			{
				Main.decimalsRate = Integer.parseInt(txtDeciRate.getText().toString());
			}
			catch (Throwable throwable)
			{
				Main.decimalsRate = 0;
			}
			if (Main.decimalsRate > 5)
				Main.decimalsRate = 0;
			// Free text fields are trimmed, so a field holding only spaces is saved as an empty
			// string.
			Main.amount1 = txtAmount1.getText().toString().trim();
			Main.amount2 = txtAmount2.getText().toString().trim();
			Main.amount3 = txtAmount3.getText().toString().trim();
			Main.emailTo = txtEmailTo.getText().toString().trim();
			Main.emailCC = txtEmailCC.getText().toString().trim();
			Main.exportDir = txtExportDir.getText().toString().trim();
			Main.currencySymbol = txtCurrency.getText().toString().trim();
			// Called only after every Main field above holds its new value, so setSettings works
			// with the edited settings.
			Main.main.setSettings();
			// Format.init runs after setSettings, once all the new values are already in Main.
			Format.init();
			// result code 4 tells the caller that the theme has changed
			setResult(oldTheme == Main.theme ? RESULT_OK : 4, intent);
			finish();
		}
		else if (view == cmdCancel)
		{
			// Cancel assigns nothing to Main, so the values the screen opened with stay in effect.
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
}
