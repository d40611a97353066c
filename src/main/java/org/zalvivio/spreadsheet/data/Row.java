package org.zalvivio.spreadsheet.data;

import android.content.Context;
import android.widget.Toast;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.zalvivio.spreadsheet.R;

/**
 * Class to handle data about a specific row
 */
public class Row
{
	/**
	 * row position
	 */
	private int r;

	/**
	 * Row height
	 */
	private int height;

	/**
	 * text colour
	 */
	private int textcolour;

	/**
	 * background colour
	 */
	private int backcolour;

	/**
	 * meta data about this row
	 */
	private int flags;

	/**
	 * text size
	 */
	private int textsize;

	/*
	 * Flag definitions
	 */

	/**
	 * mask for all flags to allow inversion
	 */
	public final static int FLAGS_MASK = 0xF;

	/**
	 * flag to indicate whether the right border is displayed
	 */
	public final static int FLAG_BORDER_RIGHT = 1;

	/**
	 * flag to indicate whether the left border is displayed
	 */
	public final static int FLAG_BORDER_LEFT = 2;

	/**
	 * flag to indicate whether the top border is displayed
	 */
	public final static int FLAG_BORDER_TOP = 4;

	/**
	 * flag to indicate whether the bottom border is displayed
	 */
	public final static int FLAG_BORDER_BOTTOM = 8;

	/**
	 * Minimum Row height
	 */
	public final static int min_height = 30;

	/**
	 * Default Row height
	 */
	public final static int defaultRowHeight = 30;

	/**
	 * Create a new Row definition for a spreadsheet
	 * 
	 * @param r The row position
	 */
	public Row(int r)
	{
		// Starts at defaultRowHeight and at Data's default colours and flags, which are the same
		// height, colours and flags isDefaults compares against.
		this.height = defaultRowHeight;
		this.textcolour = Data.defaultTextColour;
		this.backcolour = Data.defaultBackColour;
		this.flags = Data.defaultFlags;
		this.textsize = -1;
		this.r = r;
	}

	public Row(int r, int height)
	{
		// The height is stored as given. Nothing here holds it at or above min_height.
		this.height = height;
		this.textcolour = Data.defaultTextColour;
		this.backcolour = Data.defaultBackColour;
		this.flags = Data.defaultFlags;
		this.textsize = -1;
		this.r = r;
	}

	public Row(int r, int height, int flags, int textcolour, int backcolour, int textsize)
	{
		this.height = height;
		this.flags = flags;
		this.textcolour = textcolour;
		this.backcolour = backcolour;
		this.textsize = textsize;
		this.r = r;
	}

	/**
	 * Add a border to the existing border styles
	 * 
	 * @param border
	 */
	public void addBorder(int border)
	{
		// Bits are ORed in, so adding a border that is already shown changes nothing.
		flags |= border;
	}

	/**
	 * Add a text style to the existing flags
	 * 
	 * @param style
	 */
	public void addTextStyle(int style)
	{
		flags |= style;
	}

	/**
	 * @return the backcolour
	 */
	public int getBackcolour()
	{
		return this.backcolour;
	}

	/**
	 * @return the flags
	 */
	public int getFlags()
	{
		return this.flags;
	}

	/**
	 * @return the height
	 */
	public int getHeight()
	{
		return this.height;
	}

	/**
	 * @return the textcolour
	 */
	public int getTextcolour()
	{
		return this.textcolour;
	}

	/**
	 * @return the textsize
	 */
	public int getTextsize()
	{
		return this.textsize;
	}

	/**
	 * check if this is a default definition
	 * 
	 * @return true if out of range or all values are the defaults
	 */
	public boolean isDefaults(Data data)
	{
		// A position below zero, or at or past data.getNumRows(), counts as default whatever the
		// values are. Otherwise the height must be exactly 30, which equals defaultRowHeight, and
		// the colours, flags and text size must all match Data's defaults.
		return (r < 0 || r >= data.getNumRows() || (height == defaultRowHeight && flags == Data.defaultFlags
				&& textcolour == Data.defaultTextColour && backcolour == Data.defaultBackColour && textsize == Data.defaultTextSize));
	}

	/**
	 * Load a string of Row data into this row
	 * 
	 * @param rowData Formatted string of comma separated Row data
	 * @param version version of saved data
	 * @param context context to access string resources
	 * 
	 * @throws NoSuchElementException
	 */
	public void loadRow(String rowData, int version, Context context)
			throws NoSuchElementException
	{
		try
		{
			// With a version below 1 no token is read and every field keeps its current value.
			StringTokenizer st = new StringTokenizer(rowData, ",");

			// if versioned file
			if (version >= 1)
			{
				// Fields are read in the order saveRow writes them: height, backcolour,
				// textcolour, flags, text size. A file written without the text size keeps the
				// current one.
				height = Integer.parseInt(st.nextToken());
				backcolour = Integer.parseInt(st.nextToken());
				textcolour = Integer.parseInt(st.nextToken());
				flags = Integer.parseInt(st.nextToken());
				if (st.hasMoreTokens())
					textsize = Integer.parseInt(st.nextToken());
			}
		}
		catch (NoSuchElementException e)
		{
			// With too few tokens, fields parsed before the gap keep their new values and the rest
			// keep their old ones. A non-numeric token throws NumberFormatException out of this
			// method instead.
			Toast.makeText(context, R.string.fileCorrupt, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * remove a border from the existing border styles
	 * 
	 * @param border
	 */
	public void removeBorder(int border)
	{
		// Clears only the bits given. For example, flags 0xF minus FLAG_BORDER_TOP (4) leaves 0xB.
		flags &= ~border;
	}

	/**
	 * remove text styles
	 * 
	 * @param style
	 */
	public void removeTextStyle(int style)
	{
		flags &= ~style;
	}

	/**
	 * Save row data
	 * 
	 * @return comma separated list of Row data
	 */
	public String saveRow()
	{
		String ret = "";
		// Example: height 40, backcolour 0, textcolour 1, flags 5 and text size 20 give
		// "40,0,1,5,20". The position is not written.
		ret += height + ",";
		ret += backcolour + ",";
		ret += textcolour + ",";
		ret += flags + ",";
		ret += textsize;
		return ret;
	}

	/**
	 * @param backcolour the backcolour to set
	 */
	public void setBackcolour(int backcolour)
	{
		this.backcolour = backcolour;
	}

	/**
	 * Set the flags
	 * 
	 * @param flags
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Set the text alignement (maintain other flags)
	 * 
	 * @param textalignment
	 */
	public void setTextalignment(int textalignment)
	{
		// remove existing flags, and set the new ones
		flags &= ~Cell.FLAG_ALIGN_LEFT;
		flags &= ~Cell.FLAG_ALIGN_CENTRE;
		flags &= ~Cell.FLAG_ALIGN_RIGHT;
		// Bits 0x100, 0x200 and 0x400 are cleared first so only one alignment remains. The
		// argument is ORed in unmasked, so any other bits in it are set too. Example: flags 0x105
		// with 0x200 gives 0x205.
		flags |= textalignment;
	}

	/**
	 * @param textcolour the textcolour to set
	 */
	public void setTextcolour(int textcolour)
	{
		this.textcolour = textcolour;
	}

	/**
	 * @param textsize the textsize to set
	 */
	public void setTextsize(int textsize)
	{
		this.textsize = textsize;
	}

	/**
	 * Get an empty default row object
	 * 
	 * @param r row position
	 * @return default row
	 */
	public static Row getDefaultRow(int r)
	{
		return new Row(r);
	}
}
