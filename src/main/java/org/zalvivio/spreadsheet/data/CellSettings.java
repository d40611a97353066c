package org.zalvivio.spreadsheet.data;

import java.io.Serializable;

import org.zalvivio.spreadsheet.view.SheetView;

/**
 * Formatting settings for the current selection, recording which of them
 * have been changed.
 */
public class CellSettings implements Serializable
{
	private static final long serialVersionUID = -3167486321702131592L;
	
	public boolean changedBackground = false;
	public boolean changedTextcolour = false;
	public boolean changedTextsize = false;
	public boolean changedTextStyle = false;
	public boolean changedTextAlignment = false;
	public boolean changedBorders = false;
	private int background;
	private int textcolour;
	private int textsize;
	private int flags;
	
	/**
	 * Constructor from the given data and selection
	 * @param data has actual cell data
	 * @param selection is the current selection
	 */
	public CellSettings(Data data, SheetView.Selection selection)
	{
		// Only the whole sheet, a row, a column and a cell are read. Any other type leaves every
		// setting at 0.
		switch(selection.type)
		{
		case SheetView.Selection.TYPE_ALL:
			// Defaults:
			background = Data.defaultBackColour;
			textcolour = Data.defaultTextColour;
			textsize = Data.defaultTextSize;
			flags = Data.defaultFlags;
			break;
		case SheetView.Selection.TYPE_ROW:
			// Row
			background = data.getRowBackColour(selection.row);
			textcolour = data.getRowTextColour(selection.row);
			// Rows and columns carry no size here, so the default size is always shown for them.
			textsize = Data.defaultTextSize;
			flags = data.getRowFlags(selection.row);
			break;
		case SheetView.Selection.TYPE_COL:
			// Column
			background = data.getColumnBackColour(selection.col);
			textcolour = data.getColumnTextColour(selection.col);
			textsize = Data.defaultTextSize;
			flags = data.getColumnFlags(selection.col);
			break;
		case SheetView.Selection.TYPE_CELL:
			// Cell
			background = data.getBackground(selection.row, selection.col);
			textcolour = data.getTextColour(selection.row, selection.col);
			textsize = data.getTextSize(selection.row, selection.col);
			flags = data.getFlags(selection.row, selection.col);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the given border(s) to the cell
	 * @param border
	 */
	public void addBorder(int border)
	{
		// A change is recorded when any of the given bits was not set yet.
		if ((flags & border) != border)
		{
			changedBorders = true;
		}
		flags |= border;
	}

	/**
	 * Adds the given text style to the cell
	 * @param style Constants for style are in Cell.java
	 */
	public void addTextStyle(int style)
	{
		// Same rule as addBorder.
		if ((flags & style) != style)
		{
			changedTextStyle = true;
		}
		flags |= style;
	}

	/**
	 * @return the current background colour (default if default)
	 */
	public int getBackground()
	{
		return background;
	}
	
	/**
	 * Gets the Borders for the cell if any
	 * @return the border flags
	 */
	public int getBorders()
	{
		// Bits 0-3 hold the four borders.
		return flags & 0x0000000f;
	}

	/**
	 * @return the flags
	 */
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Gets the Text Alignment for the cell if any
	 * @return the alignment flags
	 */
	public int getTextAlignment()
	{
		// Bits 8-10 hold left, centre and right alignment.
		return flags & 0x00000700;
	}

	/**
	 * @return the current textcolour (default if not set)
	 */
	public int getTextcolour()
	{
		return textcolour;
	}

	/**
	 * @return the textsize
	 */
	public int getTextsize()
	{
		return textsize;
	}

	/**
	 * Gets the Text Style for the cell if any
	 * @return the style flags
	 */
	public int getTextStyle()
	{
		// Bits 4-7 hold bold, underline, italic and strikethrough.
		return flags & 0x000000f0;
	}

	/**
	 * Removes the given border(s) from the cell
	 * @param border
	 */
	public void removeBorder(int border)
	{
		// A change is recorded if any of the given bits was set.
		if ((flags & border) != 0)
		{
			changedBorders = true;
		}
		flags &= (~border);
	}

	/**
	 * Removes the given text style from the cell
	 * @param style Constants for style are in Cell.java
	 */
	public void removeTextStyle(int style)
	{
		if ((flags & style) != 0)
		{
			changedTextStyle = true;
		}
		flags &= (~style);
	}

	/**
	 * @param background the background to set
	 */
	public void setBackground(int background)
	{
		this.background = background;
		// Counted as changed even when the value is the same.
		changedBackground = true;
	}

	/**
	 * Sets the given text alignment:  FLAG_ALIGN_LEFT, FLAG_ALIGN_CENTRE or FLAG_ALIGN_RIGHT,
	 * 0 for default
	 * @param textalignment constant listed above
	 */
	public void setTextalignment(int textalignment)
	{
		if (textalignment == 0)
		{
			// Clearing counts as a change only if some alignment was set.
			if ((flags & 0x00000700) != 0)
			{
				changedTextAlignment = true;
			}
		}
		else
		{
			if ((flags & textalignment) == 0)
			{
				changedTextAlignment = true;
			}
		}
		// 0xFFFFF8FF clears bits 8-10 before the new alignment is ORed in.
		flags &= 0xFFFFF8FF;				// Clear existing alignment
		flags |= textalignment;
	}

	/**
	 * @param textcolour the textcolour to set
	 */
	public void setTextcolour(int textcolour)
	{
		this.textcolour = textcolour;
		changedTextcolour = true;
	}

	/** 
	 * Sets textsize to the given value in points, 0 for default
	 * @param textsize the textsize in points to set
	 */
	public void setTextsize(int textsize)
	{
		this.textsize = textsize;
		changedTextsize = true;
	}

}
