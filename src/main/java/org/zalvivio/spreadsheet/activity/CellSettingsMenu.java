/*
 * The activity edits a CellSettings object received in the "CellSettings" extra, using tabs for
 * text style, alignment with size, borders and colours. The colour tab hosts ColourTabs with the
 * same extra. onCreate reads the settings and onStart builds the tabs and sets each widget from
 * the current flags. Only after onResume does each change rebuild the settings from the widgets
 * and push them to the SheetView instance. onStop clears the tabs so the next onStart can add them
 * again.
 */
package org.zalvivio.spreadsheet.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.data.Cell;
import org.zalvivio.spreadsheet.data.CellSettings;
import org.zalvivio.spreadsheet.data.Data;
import org.zalvivio.spreadsheet.view.SheetView;

public class CellSettingsMenu extends TabActivity implements
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener
{
	private TabHost tabHost = null;
	private CellSettings settings = null;
	/**
	 * Stays true until the first onResume; onCheckedChanged ignores every event before then.
	 */
	private boolean isStartingUp = true;
	/**
	 * Set on the first spinner callback and never cleared, so only one selection is skipped over
	 * the activity's lifetime.
	 */
	private boolean ignoredFirstTime = false;

	/**
	 * The result is the index of size in R.array.sizes, falling back to the index of
	 * Data.defaultTextSize, or -1 if neither is found. For example, with sizes {8,10,12}, default
	 * 10 and size 11, there is no match, so the result is 1.
	 */
	private int getCurrentSizeIndex(int size)
	{
		int ret = -1;
		int defaultIndex = -1;
		int[] sizes = getResources().getIntArray(R.array.sizes);
		for (int i = 0; i < sizes.length; i++)
		{
			if (sizes[i] == size)
			{
				// With duplicate entries, the last matching index wins.
				ret = i;
			}
			if (sizes[i] == Data.defaultTextSize)
			{
				defaultIndex = i;
			}
		}
		if (ret == -1)
		{
			ret = defaultIndex;
		}
		return ret;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Every flag is rebuilt from the current state of all widgets rather than from buttonView,
		// so one handler serves all checkboxes and radios.
		if (!isStartingUp)
		{
			// Text Style

			CheckBox box = (CheckBox) findViewById(R.id.checkbold);
			if (box.isChecked())
			{
				// These must match the flags used in onStart.
				settings.addTextStyle(Cell.FLAG_STYLE_BOLD);
			}
			else
			{
				settings.removeTextStyle(Cell.FLAG_STYLE_BOLD);
			}
			box = (CheckBox) findViewById(R.id.checkitalic);
			if (box.isChecked())
			{
				settings.addTextStyle(Cell.FLAG_STYLE_ITALIC);
			}
			else
			{
				settings.removeTextStyle(Cell.FLAG_STYLE_ITALIC);
			}
			box = (CheckBox) findViewById(R.id.checkunderline);
			if (box.isChecked())
			{
				settings.addTextStyle(Cell.FLAG_STYLE_UNDERLINE);
			}
			else
			{
				settings.removeTextStyle(Cell.FLAG_STYLE_UNDERLINE);
			}
			box = (CheckBox) findViewById(R.id.checkstrike);
			if (box.isChecked())
			{
				settings.addTextStyle(Cell.FLAG_STYLE_STRIKETHROUGH);
			}
			else
			{
				settings.removeTextStyle(Cell.FLAG_STYLE_STRIKETHROUGH);
			}

			// Text Align

			RadioButton button = (RadioButton) findViewById(R.id.aligndefault);
			// Default sets no alignment bit.
			if (button.isChecked())
			{
				// The radios are tested in the order default, left, centre, right, so the last
				// checked one wins. If none is checked, alignment keeps its old value.
				settings.setTextalignment(0);
			}
			button = (RadioButton) findViewById(R.id.alignleft);
			if (button.isChecked())
			{
				settings.setTextalignment(Cell.FLAG_ALIGN_LEFT);
			}
			button = (RadioButton) findViewById(R.id.aligncentre);
			if (button.isChecked())
			{
				settings.setTextalignment(Cell.FLAG_ALIGN_CENTRE);
			}
			button = (RadioButton) findViewById(R.id.alignright);
			if (button.isChecked())
			{
				settings.setTextalignment(Cell.FLAG_ALIGN_RIGHT);
			}

			// Borders
			box = (CheckBox) findViewById(R.id.bordertop);
			if (box.isChecked())
			{
				settings.addBorder(Cell.FLAG_BORDER_TOP);
			}
			else
			{
				settings.removeBorder(Cell.FLAG_BORDER_TOP);
			}
			box = (CheckBox) findViewById(R.id.borderbottom);
			if (box.isChecked())
			{
				settings.addBorder(Cell.FLAG_BORDER_BOTTOM);
			}
			else
			{
				settings.removeBorder(Cell.FLAG_BORDER_BOTTOM);
			}
			box = (CheckBox) findViewById(R.id.borderleft);
			if (box.isChecked())
			{
				settings.addBorder(Cell.FLAG_BORDER_LEFT);
			}
			else
			{
				settings.removeBorder(Cell.FLAG_BORDER_LEFT);
			}
			box = (CheckBox) findViewById(R.id.borderright);
			if (box.isChecked())
			{
				settings.addBorder(Cell.FLAG_BORDER_RIGHT);
			}
			else
			{
				settings.removeBorder(Cell.FLAG_BORDER_RIGHT);
			}
			// The whole settings object goes to the shared sheet view after each change, together
			// with this activity as context.
			SheetView.getInstance().setSettings(settings, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.context);
		// The caller must supply this extra, because onStart reads flags from settings straight
		// away.
		settings = (CellSettings) getIntent().getSerializableExtra(
				"CellSettings");
	}

	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id)
	{
		// The spinner fires once when it is set up; skip that call
		if (!ignoredFirstTime)
		{
			ignoredFirstTime = true;
		}
		else
		{
			// position indexes R.array.sizes, so that array must line up entry for entry with the
			// R.array.textSizes labels in the spinner.
			int[] sizes = getResources().getIntArray(R.array.sizes);
			settings.setTextsize(sizes[position]);
			SheetView.getInstance().setSettings(settings, this);
		}
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
		// nothing to do
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Enables the checkbox and radio listeners only once onStart has finished setting the
		// widgets.
		isStartingUp = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		String title;
		Resources res = getResources();

		tabHost = getTabHost();

		// The tab contents are inflated straight into the TabHost's content view, so the
		// setContent ids below can find them.
		LayoutInflater.from(this).inflate(R.layout.tabs,
				tabHost.getTabContentView(), true);

		title = res.getString(R.string.titleStyle);
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title,res.getDrawable(R.drawable.style)).setContent(R.id.textstyle));

		CheckBox box = (CheckBox) findViewById(R.id.checkbold);
		// setChecked runs before the listener is attached, so setting up a box never calls
		// onCheckedChanged.
		box.setChecked((settings.getFlags() & Cell.FLAG_STYLE_BOLD) != 0);
		box.setOnCheckedChangeListener(this);

		box = (CheckBox) findViewById(R.id.checkitalic);
		box.setChecked((settings.getFlags() & Cell.FLAG_STYLE_ITALIC) != 0);
		box.setOnCheckedChangeListener(this);

		box = (CheckBox) findViewById(R.id.checkunderline);
		box.setChecked((settings.getFlags() & Cell.FLAG_STYLE_UNDERLINE) != 0);
		box.setOnCheckedChangeListener(this);

		box = (CheckBox) findViewById(R.id.checkstrike);
		box.setChecked((settings.getFlags() & Cell.FLAG_STYLE_STRIKETHROUGH) != 0);
		box.setOnCheckedChangeListener(this);

		title = res.getString(R.string.titleAlign);
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title, res.getDrawable(R.drawable.align)).setContent(R.id.textalign));

		RadioButton radio = (RadioButton) findViewById(R.id.aligndefault);
		// The default radio is checked when none of the bits in 0x700 are set in the flags.
		radio.setChecked((settings.getFlags() & 0x700) == 0);
		radio.setOnCheckedChangeListener(this);

		radio = (RadioButton) findViewById(R.id.alignleft);
		radio.setChecked((settings.getFlags() & Cell.FLAG_ALIGN_LEFT) != 0);
		radio.setOnCheckedChangeListener(this);

		radio = (RadioButton) findViewById(R.id.aligncentre);
		radio.setChecked((settings.getFlags() & Cell.FLAG_ALIGN_CENTRE) != 0);
		radio.setOnCheckedChangeListener(this);

		radio = (RadioButton) findViewById(R.id.alignright);
		radio.setChecked((settings.getFlags() & Cell.FLAG_ALIGN_RIGHT) != 0);
		radio.setOnCheckedChangeListener(this);

		Spinner spinner = (Spinner) findViewById(R.id.textSize);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.textSizes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// This can be -1 when neither the current size nor the default is in the array.
		int currentSelectedSize = getCurrentSizeIndex(settings.getTextsize());
		spinner.setSelection(currentSelectedSize);
		spinner.setOnItemSelectedListener(this);

		title = res.getString(R.string.titleBorders);
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title, res.getDrawable(R.drawable.borders)).setContent(R.id.borders));

		box = (CheckBox) findViewById(R.id.bordertop);
		box.setChecked((settings.getFlags() & Cell.FLAG_BORDER_TOP) != 0);
		box.setOnCheckedChangeListener(this);

		box = (CheckBox) findViewById(R.id.borderbottom);
		box.setChecked((settings.getFlags() & Cell.FLAG_BORDER_BOTTOM) != 0);
		box.setOnCheckedChangeListener(this);

		box = (CheckBox) findViewById(R.id.borderleft);
		box.setChecked((settings.getFlags() & Cell.FLAG_BORDER_LEFT) != 0);
		box.setOnCheckedChangeListener(this);

		box = (CheckBox) findViewById(R.id.borderright);
		box.setChecked((settings.getFlags() & Cell.FLAG_BORDER_RIGHT) != 0);
		box.setOnCheckedChangeListener(this);

		title = res.getString(R.string.titleColours);
		// The colour tab hosts a ColourTabs activity given the same settings extra, with
		// FLAG_ACTIVITY_FORWARD_RESULT added to its intent.
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title).setContent(
				new Intent(this, ColourTabs.class).putExtra("CellSettings", settings).
						addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (tabHost!=null)
		{
			// Switches to the first tab before clearing all tabs; a NullPointerException from
			// clearAllTabs is swallowed.
			tabHost.setCurrentTab(0);		
			try
			{
				tabHost.clearAllTabs();
			}
			catch (NullPointerException e)
			{
				// ignore
			}
		}
	}

}
