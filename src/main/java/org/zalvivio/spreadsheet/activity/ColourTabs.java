/*
 * A nested tab activity shows two grids of colour swatches, one for text colour and one for
 * background, both fed by the ButtonList adapter. It reads CellSettings from the "CellSettings"
 * extra in onCreate and builds both tabs in onStart. After onResume, tapping a swatch updates the
 * matching colour and pushes the settings to the SheetView instance. onStop clears the tabs so
 * onStart can add them again.
 */
package org.zalvivio.spreadsheet.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.data.CellSettings;
import org.zalvivio.spreadsheet.view.SheetView;

public class ColourTabs extends TabActivity implements AdapterView.OnItemClickListener
{

	TabHost tabHost;
	private GridView textColourView = null;
	private GridView backColourView = null;
	private CellSettings settings = null;
	/**
	 * Clicks are ignored until the first onResume.
	 */
	private boolean isStartingUp = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.colourtab);

		settings = (CellSettings) getIntent().getSerializableExtra("CellSettings");

	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		if (!isStartingUp)
		{
			// The adapter's getItem returns the int colour boxed as an Integer, which is unboxed
			// here.
			int colour = (Integer) parent.getItemAtPosition(position);
			GridView gv = (GridView) parent;
			// The parent grid's identity decides which colour changes. Any other parent changes
			// neither, but the settings are still pushed.
			if (gv.equals(textColourView))
			{
				settings.setTextcolour(colour);
			}
			else if (gv.equals(backColourView))
			{
				settings.setBackground(colour);
			}
			SheetView.getInstance().setSettings(settings, this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isStartingUp = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		String title;
		Resources res = getResources();

		tabHost = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.colourtabs,
				tabHost.getTabContentView(), true);

		title = res.getString(R.string.titleTextColour);
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title, res.getDrawable(R.drawable.textcolour)).setContent(R.id.textcolour));
		textColourView = (GridView) findViewById(R.id.textcolour);
		ButtonList bl = new ButtonList(this);
		textColourView.setAdapter(bl);
		textColourView.setOnItemClickListener(this);

		title = res.getString(R.string.titleBackColour);
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title, res.getDrawable(R.drawable.background)).setContent(R.id.backcolour));
		backColourView = (GridView) findViewById(R.id.backcolour);
		ButtonList bl2 = new ButtonList(this);
		backColourView.setAdapter(bl2);
		backColourView.setOnItemClickListener(this);

	}

	@Override
	public void onStop()
	{
		super.onStop();
		// tabHost is set in onStart, so this relies on onStart having run before onStop.
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
	}

	public class ButtonList extends BaseAdapter
	{
		private Context context;
		private int colours[];

		public ButtonList(Context context)
		{
			this.context = context;
			// 68 entries: four fixed colours and then a 4×4×4 RGB grid.
			colours = new int[4 + 64];
			// undefined
			colours[0] = 0x00000000;
			// black (default)
			colours[1] = 0xFF000000;
			// gray
			colours[2] = 0xFF888888;
			// white
			colours[3] = 0xFFFFFFFF;
			// generate rest
			// increment by the amount necessary to obtain the required
			// number of colours
			int n = 4;
			// Each channel takes the values 63, 127, 191 and 255, and the loop stops at 319. The
			// index is 4 + 16·ri + 4·gi + bi, so r=63, g=127, b=255 lands at index 11 as
			// 0xFF3F7FFF.
			for (int r = 256 / 4 - 1; r < 256; r += 256 / 4)
				for (int g = 256 / 4 - 1; g < 256; g += 256 / 4)
					for (int b = 256 / 4 - 1; b < 256; b += 256 / 4)
					{
						// no transparency
						colours[n] = 0xFF000000;
						colours[n] += r << 16;
						colours[n] += g << 8;
						colours[n] += b;
						n++;
					}
		}

		public int getCount()
		{
			return colours.length;
		}

		public Object getItem(int position)
		{
			return colours[position];
		}

		public long getItemId(int position)
		{
			// Every item reports id 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView;
			if (convertView == null)
			{
				imageView = new ImageView(context);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Each swatch is 55 density-independent pixels square, for example 110 px at
				// density 2.0. The padding of 8 is in raw pixels.
				imageView.setLayoutParams(new AbsListView.LayoutParams((int) (55 * metrics.density), (int) (55 * metrics.density)));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(8, 8, 8, 8);
			}
			else
			{
				imageView = (ImageView) convertView;
			}
			// The drawable is set on every call, because a recycled view still shows its previous
			// colour.
			imageView.setImageDrawable(new ColorDrawable(colours[position]));
			return imageView;
		}

	}
}
