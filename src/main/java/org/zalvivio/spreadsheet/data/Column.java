package org.zalvivio.spreadsheet.data;

import android.content.Context;
import android.widget.Toast;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.zalvivio.spreadsheet.R;

/**
 * Class to handle data about a specific column
 */
public class Column
{
	/**
	 * column position
	 */
	private int c;

	/**
	 * Column Width
	 */
	private int width;

	/**
	 * text colour
	 */
	private int textcolour;

	/**
	 * background colour
	 */
	private int backcolour;

	/**
	 * meta data about this column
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
	 * Minimum column width
	 */
	public final static int min_width = 40;

	/**
	 * Default Column width
	 */
	public final static int defaultColumnWidth = 100;

	/**
	 * Create a new Column definition for a spreadsheet
	 * 
	 * @param c The column position
	 */
	public Column(int c)
	{
		// Starts at defaultColumnWidth and at Data's default colours and flags, which are the same
		// width, colours and flags isDefaults compares against.
		this.width = defaultColumnWidth;
		this.textcolour = Data.defaultTextColour;
		this.backcolour = Data.defaultBackColour;
		this.flags = Data.defaultFlags;
		this.textsize = -1;
		this.c = c;
	}

	public Column(int c, int width)
	{
		// The width is stored as given. Nothing here holds it at or above min_width.
		this.width = width;
		this.textcolour = Data.defaultTextColour;
		this.backcolour = Data.defaultBackColour;
		this.flags = Data.defaultFlags;
		this.textsize = -1;
		this.c = c;
	}

	public Column(int c, int width, int flags, int textcolour, int backcolour, int textsize)
	{
		this.width = width;
		this.flags = flags;
		this.textcolour = textcolour;
		this.backcolour = backcolour;
		this.textsize = textsize;
		this.c = c;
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
	 * @return the width
	 */
	public int getWidth()
	{
		return this.width;
	}

	/**
	 * check if this is a default definition
	 * 
	 * @return true if out of range or all values are the defaults
	 */
	public boolean isDefaults(Data data)
	{
		// A position below zero, or at or past data.getNumCols(), counts as default whatever the
		// values are. Otherwise the width must be exactly 100, which equals defaultColumnWidth,
		// and the colours, flags and text size must all match Data's defaults.
		return (c < 0 || c >= data.getNumCols() || (width == defaultColumnWidth && flags == Data.defaultFlags
				&& textcolour == Data.defaultTextColour && backcolour == Data.defaultBackColour && textsize == Data.defaultTextSize));
	}

	/**
	 * Load a string of Column data into this column
	 * 
	 * @param colData Formatted string of comma separated Column data
	 * @param version version of saved data
	 * @param context context to access string resources
	 * 
	 * @throws NoSuchElementException
	 */
	public void loadColumn(String colData, int version, Context context)
			throws NoSuchElementException
	{
		try
		{
			// With a version below 1 no token is read and every field keeps its current value.
			StringTokenizer st = new StringTokenizer(colData, ",");

			// if versioned file
			if (version >= 1)
			{
				// Fields are read in the order saveColumn writes them: width, backcolour,
				// textcolour, flags, text size. A file written without the text size keeps the
				// current one.
				width = Integer.parseInt(st.nextToken());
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
		// Clears only the bits given. For example, flags 0xF minus FLAG_BORDER_LEFT (2) leaves
		// 0xD.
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
	 * Save column data
	 * 
	 * @return comma separated list of Column data
	 */
	public String saveColumn()
	{
		String ret = "";
		// Example: width 120, backcolour 0, textcolour 1, flags 5 and text size 20 give
		// "120,0,1,5,20". The position is not written.
		ret += width + ",";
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
	 * @param width the width to set
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Get an empty default column object
	 * 
	 * @param c column position
	 * @return default column
	 */
	public static Column getDefaultColumn(int c)
	{
		return new Column(c);
	}
}
