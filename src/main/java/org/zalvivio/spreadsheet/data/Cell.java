package org.zalvivio.spreadsheet.data;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.SpreadSheet;
import org.zalvivio.spreadsheet.parser.CalculateException;
import org.zalvivio.spreadsheet.parser.Parser;
import org.zalvivio.spreadsheet.parser.ParserException;
import org.zalvivio.spreadsheet.parser.Token;
import org.zalvivio.spreadsheet.view.SheetView;

/**
 * Contains information for a single cell.  The value is the input value - what the user has entered.
 * It can be a string, a boolean, a number (which will be parsed as a BigDecimal) or a formula
 * (a string beginning with a "=" sign).<br>
 * <br>
 * The display value is the value of the cell (taking into account formulas, etc.) as a string 
 * for display to the user.<br>
 * <br>
 * The needsUpdating flag is set when the cell contains a formula or depends on a cell which contains
 * a formula (or something that depends on one).<br>
 * <br>
 * The value has to be encoded and decoded when saving and loading.
 */
public class Cell
{
	// Debugging:
	private boolean debug = false;

	// Cell type constants:
	public static final int TYPE_UNKNOWN = 5;
	public static final int TYPE_STRING = 9;
	public static final int TYPE_BOOLEAN = 12;
	public static final int TYPE_VALUE = 5;					// BigDecimal (integer is just one case)
	
	// Cell flags constants:
	public static final int FLAG_BORDER_RIGHT = 1;
	public static final int FLAG_BORDER_LEFT = 2;
	public static final int FLAG_BORDER_TOP = 4;
	public static final int FLAG_BORDER_BOTTOM = 8;
	/**
	 * Style flags occupy bits 4-7 (mask 0xf0) and borders occupy bits 0-3 (mask 0xf). CellSettings
	 * reads them back with those masks.
	 */
	public static final int FLAG_STYLE_BOLD = 16;
	public static final int FLAG_STYLE_UNDERLINE = 32;
	public static final int FLAG_STYLE_ITALIC = 64;
	public static final int FLAG_STYLE_STRIKETHROUGH = 128;
	/**
	 * Alignment flags occupy bits 8-10 (mask 0x700). setTextalignment and CellSettings clear all
	 * three with that mask, so new flags must stay outside those bits.
	 */
	public static final int FLAG_ALIGN_LEFT = 256;
	public static final int FLAG_ALIGN_CENTRE = 512;
	public static final int FLAG_ALIGN_RIGHT = 1024;
	
	// Default value for new cells/cell references which don't exist yet:
	public static final Cell defaultCell = new Cell(null, -1, -1, Cell.defaultValue, null, Data.defaultBackColour, Data.defaultTextColour, Data.defaultTextSize, Data.defaultFlags);
	/**
	 * A compile-time constant, so defaultCell above already sees it despite the declaration order.
	 * setValue, calculate and saveCell compare against it to detect an empty cell.
	 */
	public static final String defaultValue = "";
	
	/** Row number, column number **/
	private int row, col;
	
	/** The user-entered value as a string, whether it's a value or a formula **/
	private String value;
	
	/** The token list for the user-entered value, if it is a formula **/
	private ArrayList<Token> tokenList;
	
	/** The string representation of the cell value to be displayed to the user **/
	private String displayValue;
	
	/** Data type for the cell - must be one of TYPE_* static values **/
	private int displayValueType;
	
	/** Whether this cell needs to be recalculated **/
	private boolean needsUpdating;
	
	/** Whether the data in this cell has changed (so can be saved when switching sheets) **/
	private boolean dataChanged;
	
	/** Comma-separated names of the cells referenced by this cell **/
	private StringBuilder cellReferences = null;
	
	/** Parser for the cell's formula **/
	private Parser parser = null;
	
	/** Formatted display **/
	private int textsize;					// 0 means default
	private int background;
	private int textcolour;
	private int flags;						// Combination of FLAG_* (border, text style, alignment)
	
	/**
	 * Constructor for an empty cell.
	 * @param context Can be null
	 * @param row
	 * @param col
	 */
	public Cell(Context context, int row, int col)
	{
		this.row = row;
		this.col = col;
		// setValue marks the cell as changed; the constructor resets dataChanged afterwards, so a
		// new cell never counts as changed.
		setValue(Cell.defaultValue, null, context);
		
		this.background = Data.defaultBackColour;
		this.textcolour = Data.defaultTextColour;
		this.textsize = 0;			// 0 means default
		this.flags = Data.defaultFlags;
		// The display starts as the raw input; needsUpdating below makes calculate() replace it.
		this.displayValue = value;
		
		this.needsUpdating = true;
		this.dataChanged = false;
	}
	
	/**
	 * Constructor for a cell with given value, but default formatting.
	 * @param context Can be null
	 * @param row
	 * @param col
	 * @param value
	 */
	public Cell(Context context, int row, int col, String value, ArrayList<Token> tokenList)
	{
		this.row = row;
		this.col = col;
		setValue(value, tokenList, context);			// Parse for correct datatype
		this.tokenList = tokenList;
		
		this.background = Data.defaultBackColour;
		this.textcolour = Data.defaultTextColour;
		this.textsize = 0;
		this.flags = Data.defaultFlags;
		this.displayValue = value;
		
		this.needsUpdating = true;
		this.dataChanged = false;
	}
	
	/**
	 * Constructor for an un-calculated cell with non-default formatting (e.g. when no context is available & so can't
	 * call setValue() to check datatype etc. - default to TYPE_UNKNOWN (5)).
	 * @param context Can be null if this cell does not contain a formula
	 * @param row
	 * @param col
	 * @param value
	 * @param background
	 * @param textcolour
	 * @param textsize
	 * @param flags FLAG_* constants for border, text style & alignment, ORed together
	 */
	public Cell(Context context, int row, int col, String value, ArrayList<Token> tokenList, int background, int textcolour, int textsize, int flags)
	{
		this.row = row;
		this.col = col;
		this.tokenList = tokenList;
		
		// With no context the type is not checked; TYPE_VALUE is assumed until setValue or
		// setDisplayValue runs.
		if (context == null)
		{
			this.value = value;
			this.displayValueType = TYPE_VALUE;
		}
		else
		{
			setValue(value, tokenList, context);			// Parse for correct datatype
		}
		this.background = background;
		this.textcolour = textcolour;
		this.textsize = textsize;			// 0 means default
		this.flags = flags;
		// A formula cell shows its own text here until calculate() runs, which needsUpdating
		// forces.
		this.displayValue = value;
		
		this.needsUpdating = true;
		this.dataChanged = false;
	}
	
	/**
	 * Constructor for a cell's info to be copied from another.  Doesn't copy cellReferences, etc.
	 * @param row
	 * @param col
	 * @param cell The cell to be copied from
	 */
	public Cell(Context context, int row, int col, Cell cell)
	{
		this.row = row;													// So we don't keep the old row & col
		this.col = col;
		this.displayValueType = cell.displayValueType;
		// The token list is shared with the source cell, not duplicated.
		setValue(cell.value, cell.tokenList, context);					// Parse for correct datatype
		this.background = cell.background;
		this.textcolour = cell.textcolour;
		this.textsize = cell.textsize;
		this.flags = cell.flags;
		this.displayValue = cell.displayValue;
		this.needsUpdating = true;
		this.dataChanged = false;
	}
	
	/**
	 * Constructor for an empty cell with formatting information based on that of the row and column which it's in.
	 * @param row
	 * @param col
	 * @param theRow
	 * @param theColumn
	 */
	public Cell(Context context, int row, int col, Row theRow, Column theColumn)
	{
		this.row = row;
		this.col = col;
		setValue(Cell.defaultValue, null, context);
		
		// Get defaults from row & column
		if (theRow == null)
		{
			theRow = new Row(row);
		}
		if (theColumn == null)
		{
			theColumn = new Column(col);
		}
		
		// Textcolour and backcolour: average rows and columns and combine:
		int c1, c2, a1, a2, r1, r2, g1, g2, b1, b2;
		c1 = theRow.getBackcolour();
		c2 = theColumn.getBackcolour();
		if (c1 != Data.defaultBackColour && c2 != Data.defaultBackColour)
		{
			// >> is arithmetic, so an alpha of 0x80 or more comes back negative. The masks below
			// cut each channel back to 0..255.
			a1 = (c1 & 0xff000000) >> 24;
			r1 = (c1 & 0x00ff0000) >> 16;
			g1 = (c1 & 0x0000ff00) >> 8;
			b1 = (c1 & 0x000000ff);
			a2 = (c2 & 0xff000000) >> 24;
			r2 = (c2 & 0x00ff0000) >> 16;
			g2 = (c2 & 0x0000ff00) >> 8;
			b2 = (c2 & 0x000000ff);
			// e.g. alpha 0xff shifts to -1 (0xffffffff); masking with 0xff restores 255.
			a1 &= 0x000000ff;				// Make sure nothing is in the first 24 bits
			a2 &= 0x000000ff;
			r1 &= 0x000000ff;
			r2 &= 0x000000ff;
			g1 &= 0x000000ff;
			g2 &= 0x000000ff;
			b1 &= 0x000000ff;
			b2 &= 0x000000ff;
			// Each channel is averaged with truncation. E.g. 0xFF0000FF and 0xFFFF0000 give a=255,
			// r=127, g=0, b=127, so 0xFF7F007F.
			this.background = ((((a1 + a2) / 2) << 24) + (((r1 + r2) / 2) << 16) + (((g1 + g2) / 2) << 8) + ((b1 + b2) / 2));
		}
		else
		{
			this.background = c1 | c2;			// Likely case that only one's set
		}
		
		c1 = theRow.getTextcolour();
		c2 = theColumn.getTextcolour();
		if (c1 != Data.defaultTextColour && c2 != Data.defaultTextColour)
		{
			a1 = (c1 & 0xff000000) >> 24;
			r1 = (c1 & 0x00ff0000) >> 16;
			g1 = (c1 & 0x0000ff00) >> 8;
			b1 = (c1 & 0x000000ff);
			a2 = (c2 & 0xff000000) >> 24;
			r2 = (c2 & 0x00ff0000) >> 16;
			g2 = (c2 & 0x0000ff00) >> 8;
			b2 = (c2 & 0x000000ff);
			a1 &= 0x000000ff;				// Make sure nothing is in the first 24 bits
			a2 &= 0x000000ff;
			r1 &= 0x000000ff;
			r2 &= 0x000000ff;
			g1 &= 0x000000ff;
			g2 &= 0x000000ff;
			b1 &= 0x000000ff;
			b2 &= 0x000000ff;
			this.textcolour = ((((a1 + a2) / 2) << 24) + (((r1 + r2) / 2) << 16) + (((g1 + g2) / 2) << 8) + ((b1 + b2) / 2));
		}
		else
		{
			this.textcolour = c1 | c2;			// Likely case that only one's set
		}
		
		// Borders:
		this.flags = Data.defaultFlags | theRow.getFlags() | theColumn.getFlags();				// Should only have row or column border anyway
		
		// Text alignment
		int textalignment = (this.flags & 0x00000700);
		// Row and column may carry different alignments. OR-ing them sets two bits (e.g. 256|1024
		// = 1280), which matches no single flag, so alignment falls back to none.
		if (textalignment != FLAG_ALIGN_CENTRE && textalignment != FLAG_ALIGN_LEFT && textalignment != FLAG_ALIGN_RIGHT)
		{
			// Clears bits 8-10 only, leaving borders and styles.
			this.flags &= 0xfffff8ff;		// No alignment
		}
		
		// size
		int s1 = theRow.getTextsize();
		int s2 = theColumn.getTextsize();
		// -1 from a row or column means no size set there. If both are set they are averaged with
		// truncation, e.g. 10 and 15 give 12.
		if (s1 == -1 && s2 == -1)
		{
			this.textsize = Data.defaultTextSize;
		}
		else if (s1 == -1)
		{
			this.textsize = s2;
		}
		else if (s2 == -1)
		{
			this.textsize = s1;
		}
		else
		{
			this.textsize = (s1 + s2) / 2;
		}
		
		this.displayValue = value;
		this.needsUpdating = true;
		this.dataChanged = false;
	}

	/**
	 * Adds the given border(s) to the cell
	 * @param border
	 */
	public void addBorder(int border)
	{
		flags |= border;
	}
	
	/**
	 * Adds the cell reference for a particular individual cell, checks for cyclical
	 * @param context
	 * @param thatRow
	 * @param thatCol
	 * @return true if the reference has been added, false if already referenced
	 * @throws ParserException if there's a cyclical reference
	 */
	private boolean addCellReference(Context context, int thatRow, int thatCol) throws ParserException
	{
		boolean ret = false;
		log("Cell reference (" + thatRow + "," + thatCol + ")");
		
		// Get label for this cell reference, and put in cell reference list if not already present:
		if (row == thatRow && col == thatCol)
		{
			// Only a direct self-reference is caught here.
			throw new ParserException(context, R.string.cyclicalReference_str, SheetView.cellName(thatRow, thatCol));
		}
			
		String ref = SheetView.cellName(thatRow, thatCol);
		if (cellReferences == null)
		{
			cellReferences = new StringBuilder();
		}
		// Stored as names each followed by a comma, e.g. "A1,B2,". A name is matched whole, so A1
		// is not taken for part of A10.
		if (("," + cellReferences).indexOf("," + ref + ",") == -1)
		{
			cellReferences.append(ref).append(",");
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Adds the given cell reference (or each single cell if it is a range) to the list if not already present
	 * @param context can be null
	 * @param reference
	 * @param data
	 * @return true if there were changes to the cell references
	 * @throws ParserException if a cyclical reference is found
	 * @throws CellReferenceException if there's a cell reference problem
	 */
	public boolean addCellReference(Context context, String reference, Data data) throws ParserException, CellReferenceException
	{
		boolean ret = false;
		if (reference != null && !"".equals(reference))
		{
			// Ignore dollar signs:
			reference = reference.replace("$", "");

			// Dollar signs are already stripped, so "$A$1:B2" is handled like "A1:B2". Only the
			// first two parts are used; "A1:" has no second token, and nextToken then throws
			// NoSuchElementException.
			if (reference.contains(":"))
			{

				// Range
				StringTokenizer st = new StringTokenizer(reference, ":");
				String start = st.nextToken();
				String end = st.nextToken();
				int startr, startc, endr, endc;
				try
				{
					startr = data.decodeRow(context, start);
					startc = data.decodeCol(context, start);
					endr = data.decodeRow(context, end);
					endc = data.decodeCol(context, end);
				}
				catch (CellReferenceException cre)
				{
					// Range decoding errors leave as ParserException; the single-cell branch lets
					// CellReferenceException through unchanged.
					throw new ParserException(cre.getMessage(), cre);
				}
				// The ends are normalised so "B3:A1" covers the same cells as "A1:B3".
				if (startr > endr)
				{
					int temp = endr;
					endr = startr;
					startr = temp;
				}
				if (startc > endc)
				{
					int temp = endc;
					endc = startc;
					startc = temp;
				}
				// Every cell of the rectangle is added on its own, e.g. A1:B2 adds four names. The
				// result is true if any of them was new.
				for (int r=startr; r<=endr; r++)
				{
					for (int c=startc; c<=endc; c++)
					{
						ret |= addCellReference(context, r, c);
					}
				}
			}
			else
			{
				// Single cell
				int r = data.decodeRow(context, reference);
				int c = data.decodeCol(context, reference);
				ret |= addCellReference(context, r, c);
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds all the given cell references (or individual cells if they are ranges) to the list if not already present
	 * @param context can be null
	 * @param cellReferences
	 * @param data
	 * @return true if there were changes to the cell references
	 * @throws ParserException if a cyclical reference is found
	 * @throws CellReferenceException if there's a cell reference problem
	 */
	public boolean addCellReferences(Context context, ArrayList<String> cellReferences, Data data) throws ParserException, CellReferenceException
	{
		boolean ret = false;
		if (cellReferences != null)
		{
			for (String s : cellReferences)
			{
				ret |= addCellReference(context, s, data);
			}
		}
		return ret;
	}

	/**
	 * Adds all the given cell references (or individual cells if they are ranges) to the list if not already present
	 * @param context can be null
	 * @param cellReferences A comma-separated string containing the relevant references 
	 * @param data
	 * @return true if there were changes to the cell references
	 * @throws ParserException if a cyclical reference is found
	 * @throws CellReferenceException if there's a cell reference problem
	 */
	public boolean addCellReferences(Context context, String cellReferences, Data data) throws ParserException, CellReferenceException
	{
		boolean ret = false;
		StringTokenizer st = new StringTokenizer(cellReferences, ",");
		while (st.hasMoreTokens())
		{
			String cell = st.nextToken();
			ret |= addCellReference(context, cell, data);
		}
		return ret;
	}
	
	/**
	 * Adds the given text style to the cell
	 * @param style Constants for style are in Cell.java
	 */
	public void addTextStyle(int style)
	{
		this.flags |= style;
	}
	
	/**
	 * Calculates the cell's value properly (assuming any referenced cells are
	 * already up-to-date)
	 * @param context can't be null
	 * @return the calculated value
	 * @throws CalculateException if there's a problem (e.g. cell reference)
	 */
	public Token calculate(Context context) throws CalculateException
	{
		Token t;
		// Cleared on every calculation, whether or not anything is recomputed.
		dataChanged = false;
		if (!needsUpdating)
		{
			// Already has a value in displayValue & no changes are needed. An empty cell evaluates
			// as the number 0, as on its first calculation.
			if (displayValueType == TYPE_VALUE && (displayValue == null || Cell.defaultValue.equals(displayValue)))
			{
				t = new Token(0, TYPE_VALUE);
			}
			else
			{
				t = new Token(displayValue, displayValueType);
			}
		}
		else if (parser == null)
		{
			// Set displayValue
			try
			{
				// UNLIMITED keeps the exact decimal with no rounding. Text that BigDecimal cannot
				// parse lands in the catch, even if setValue typed it as a number.
				BigDecimal ret = new BigDecimal(value, MathContext.UNLIMITED);
				displayValue = value;
				needsUpdating = false;
				t = new Token(ret, TYPE_VALUE);
			}
			catch (NumberFormatException e)
			{
				// Not a value; it may be an empty cell or it may be text
				if (Cell.defaultValue.equals(value))
				{
					// Empty cell, no parser
					displayValue = Cell.defaultValue;
					needsUpdating = false;
					// An empty cell shows blank but evaluates as the number 0 in formulas.
					t = new Token(0, TYPE_VALUE);
				}
				else
				{
					// Must be plain text
					displayValue = value;
					needsUpdating = false;
					t = new Token(value, TYPE_STRING);
				}
			}
		}
		else
		{
			// Formula path; assumes referenced cells were calculated first.
			t = parser.calculate(context);
			displayValue = t.getValue(context);
			needsUpdating = false;
		}
		return t;
	}
	
	/**
	 * Cells are same if row & col are same
	 */
	@Override
	public boolean equals(Object o)
	{
		return ((o instanceof Cell) && (((Cell)o).getRow() == row) && (((Cell)o).getCol() == col));
	}
	
	@Override
	public int hashCode()
	{
		// Built from the same row and column as equals(), so equal cells hash alike (e.g. "3:4").
		// Contents play no part.
		return (row + ":" + col).hashCode();
	}
	
	/** @return the background */
	public int getBackground()
	{
		return background;
	}

	/** @return the display value of the Cell as boolean, false otherwise */
	public boolean getBooleanDisplayValue() {
		// Only "true" in any letter case gives true; anything else, including null, gives false.
		return Boolean.parseBoolean(displayValue);
	}
	
	/** @return the cellReferences - list of references used by this formula **/
	public String getCellReferences()
	{
		return (cellReferences == null ? null : cellReferences.toString());
	}

	/** @return the column **/
	public int getCol()
	{
		return col;
	}
	
	/** @return the display value of the Cell **/
	public String getDisplayValue()
	{
		return displayValue;
	}
	
	/** @return the data type for the display value of the Cell **/
	public int getDisplayValueType()
	{
		return displayValueType;
	}

	/** @return the display value of the Cell as BigDecimal */
	public BigDecimal getBigDecimalDisplayValue(Context context) throws NumberFormatException
	{
		BigDecimal bd;
		// Emptiness is tested on the input value, but the parsed text is displayValue, which for a
		// formula is its result. Non-numeric text throws NumberFormatException.
		if (value == null || "".equals(value))
		{
			// Empty is like zero
			bd = BigDecimal.ZERO;
		}
		else
		{
			bd = new BigDecimal(displayValue, MathContext.UNLIMITED);
		}
		return bd;
	}
	
	/** @return the flags */
	public int getFlags()
	{
		return flags;
	}
	
	/** @return the parser **/
	public Parser getParser()
	{
		return parser;
	}
	
	/** @return the row **/
	public int getRow()
	{
		return row;
	}

	/** @return the textcolour */
	public int getTextcolour()
	{
		return textcolour;
	}

	/** @return the textsize in points, 0 means default */
	public int getTextsize()
	{
		return textsize;
	}
	
	/** @return the tokenList (null for non-formulas) **/
	public ArrayList<Token> getTokenList()
	{
		return tokenList;
	}
	
	/** @return the value **/
	public String getValue()
	{
		return value;
	}
	
	/** 
	 * @return whether the data in this cell has changed in memory (so
	 * can be saved next time), including when it has been loaded; cleared
	 * when it's calculated.
	 **/
	public boolean isDataChanged()
	{
		return dataChanged;
	}
	
	/**
	 * Whether this cell has all the default settings:  nothing in it, correct background colour,
	 * textcolour & size, and default flags (bold, underline, alignments, borders).
	 * @param data as it has default settings
	 * @return whether it's all-default
	 */
	public boolean isDefaults(Data data)
	{
		boolean ret = true;
		// Coordinates outside the sheet count as default.
		if (row < 0 || col < 0 || row >= data.getNumRows() || col >= data.getNumCols())
		{
			ret = true;
			log("Something is wrong with a row or col value: " + toString());
		}
		else if (!defaultValue.equals(value))
		{
			// Cell changed
			ret = false;
		}
		else if (Data.defaultTextSize != textsize && textsize != 0)	// default size is 0 (system default)
		{
			// Size changed
			ret = false;
		}
		else if (Data.defaultTextColour != textcolour)
		{
			// Colour changed
			ret = false;
		}
		else if (Data.defaultBackColour != background)
		{
			// Background changed
			ret = false;
		}
		else if (Data.defaultFlags != flags)
		{
			// Styles changed
			ret = false;
		}
		return ret;
	}

	/**
	 * Loads the cell data from 1 line of a row in a file
	 * @param context for errors
	 * @param rowData: the part of the line for this cell:  <value>:<backcolour>,<textcolour>,<textsize>,<flags>,
	 * @param version of the file
	 * @throws NoSuchElementException if there's a problem loading
	 */
	public void loadCell(Context context, String rowData, int version) throws NoSuchElementException
	{
		try
		{
			StringTokenizer st = new StringTokenizer(rowData, ":");
			// StringTokenizer skips empty tokens, which is why saveCell writes "&null;" for an
			// empty value; otherwise the format part would be read as the value.
			String value = st.nextToken();					// May be empty
			// &colon; stands for a colon character, &equals; for equals sign
			value = value.replace("&colon;", ":");
			value = value.replace("&equals;", "=");
			// Runs after the other replacements and maps the empty-cell marker back to the empty
			// value.
			value = value.replace("&null;", "");			// Cell empty / default
			
			setValue(value, null, context);

			StringTokenizer st2 = new StringTokenizer(st.nextToken(), ",");
			if (version >= 1)
			{
				this.background = Integer.parseInt(st2.nextToken());
				this.textcolour = Integer.parseInt(st2.nextToken());
				this.textsize = Integer.parseInt(st2.nextToken());
				this.flags = Integer.parseInt(st2.nextToken());
			}
		}
		catch (NoSuchElementException e)
		{
			// Only missing tokens are caught. The cell keeps whatever was read before the gap, and
			// the exception is not passed on. A non-numeric format field throws
			// NumberFormatException out of this method.
			Toast.makeText(context, R.string.fileCorrupt, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void log(Throwable t)
	{
		// Output goes through log(String), so nothing appears unless debug is set.
		StackTraceElement[] stes = t.getStackTrace();
		for (StackTraceElement ste: stes)
		{
			log("  -->  " + ste.toString());
		}
	}
	
	private void log(String message)
	{
		if (debug)
		{
			Log.d(SpreadSheet.app_tag, message);
		}
	}

	/** @return the needsUpdating */
	public boolean needsUpdating()
	{
		return needsUpdating;
	}

	/**
	 * Removes the given border(s) from the cell
	 * @param border
	 */
	public void removeBorder(int border)
	{
		flags &= ~border;
	}
	
	/**
	 * Removes the given text style from the cell
	 * @param style Constants for style are in Cell.java
	 */
	public void removeTextStyle(int style)
	{
		flags &= (~style);
	}
	
	/**
	 * Gets a string to save the data in this cell to a file:
	 * <value>:<backcolour>,<textcolour>,<textsize>,<flags>,
	 * Escapes any colons or equals signs.  To be reversed by loadCell
	 * @param context
	 * @return String representing all important data
	 */
	public String saveCell(Context context)
	{
		String value = this.value;
		StringBuilder ret = new StringBuilder();
		// null and empty values both become "&null;", so a saved value is never an empty token.
		if (value == null || defaultValue.equals(value))
		{
			value = "&null;";	// Empty / default representation in file
		}
		// Colons are escaped because ":" separates the value from the format part; loadCell
		// reverses both escapes.
		ret.append(value.replace(":", "&colon;").replace("=", "&equals;"));
		ret.append(":");
		ret.append(this.background);
		ret.append(",");
		ret.append(this.textcolour);
		ret.append(",");
		ret.append(this.textsize);
		ret.append(",");
		ret.append(this.flags);
		ret.append(",");
		return ret.toString();
	}

	/** @param background the background to set */
	public void setBackground(int background)
	{
		this.background = background;
	}
	
	/**
	 * Adds all the given cell references to the list (after clearing it).
	 * @param context can be null
	 * @param cellReferences
	 * @param data
	 * @return true if there was a change (in case the parser needs clearing)
	 * @throws ParserException if there's a cyclical reference
	 * @throws CellReferenceException if there's a cell reference problem
	 */
	public boolean setCellReferences(Context context, ArrayList<String> cellReferences, Data data) throws ParserException, CellReferenceException
	{
		// The list is cleared first, so this returns true whenever any reference is given, and
		// false for a null or empty list even though the old references are gone.
		this.cellReferences = new StringBuilder();
		return addCellReferences(context, cellReferences, data);
	}
	
	/** Set the display value of the cell directly, in case the value, context or parser aren't (yet) available.
	 * (e.g. when loading a file that contains formulas).<br>
	 * Also makes the displayValueType equal to the given type, as it knows the type
	 * @param context can be null
	 * @param displayValue the calculated displayValue (or the value, if they're actually the same)
	 * @param type one of the TYPE_* constants
	 * @param needsUpdating whether this cell needs its value to be calculated properly before displaying
	 **/
	public void setDisplayValue(Context context, String displayValue, int type, boolean needsUpdating)
	{
		this.displayValue = displayValue;
		this.displayValueType = type;
		this.needsUpdating = needsUpdating;
	}
	
	/**
	 * Sets the flags to exactly the given value (be careful...)
	 * @param flags to set the flags to
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/** 
	 * Forces this cell to be updated when calculating next time, e.g. if it's a formula
	 * depending on some cell which has just changed.
	 **/
	public void setNeedsUpdating()
	{
		needsUpdating = true;
	}
	
	/** @param parser the parser to set */
	public void setParser(Parser parser)
	{
		this.parser = parser;
	}
	
	/**
	 * Sets the given text alignment:  FLAG_ALIGN_LEFT, FLAG_ALIGN_CENTRE or FLAG_ALIGN_RIGHT,
	 * 0 for default
	 * @param textalignment constant listed above
	 */
	public void setTextalignment(int textalignment)
	{
		// Together these three masks clear bits 8-10, the same as 0xFFFFF8FF.
		this.flags &= 0xFFFFFCFF;				// Clear existing alignment
		this.flags &= 0xFFFFFDFF;				// Clear existing alignment
		this.flags &= 0xFFFFFBFF;				// Clear existing alignment
		// Not validated; a value outside the alignment bits is ORed into the other flags.
		this.flags |= textalignment;
	}

	/** @param textcolour the textcolour to set */
	public void setTextcolour(int textcolour)
	{
		this.textcolour = textcolour;
	}

	/** 
	 * Sets textsize to the given value in points, 0 for default
	 * @param textsize the textsize in points to set
	 */
	public void setTextsize(int textsize)
	{
		this.textsize = textsize;
	}
	
	/**
	 * Set the contents of the cell given by the user, parsing for its datatype
	 * @param value
	 * @param tokenList
	 * @param context
	 */
	public void setValue(String value, ArrayList<Token> tokenList, Context context)
	{
		log("Cell.setValue(" + value + ")");
		this.tokenList = tokenList;
		
		// Throw and catch an exception to log the calling stack trace when debugging
		try
		{
			// Thrown only to capture the calling stack for debug logging; all the real work runs
			// in the catch block.
			throw new Exception();
		}
		catch (Exception e)
		{
			log(e);
			needsUpdating = false;
			boolean setDisplayValue = true;
			
			// A null value stays null in this.value and is typed as TYPE_VALUE.
			if (value == null || Cell.defaultValue.equals(value))
			{
				// Empty value
				displayValueType = TYPE_VALUE;
			}
			else
			{
				// See if it's a plain value, which parses as a double:
				value = value.trim();
				try
				{
					try
					{
						// Double accepts forms such as "NaN", "Infinity" or "1.5f", which are
						// typed as TYPE_VALUE here. calculate() cannot parse them with BigDecimal,
						// so it shows them as text.
						Double.parseDouble(value);
					}
					catch (StringIndexOutOfBoundsException e1)
					{
						log(e1.getMessage());
						throw new NumberFormatException(e1.getMessage());
					}
					
					displayValueType = TYPE_VALUE;
				}
				catch (NumberFormatException e1)
				{
					// Not a number: must be a boolean, string or formula
					if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
					{
						displayValueType = TYPE_BOOLEAN;
					}
					else
					{
						displayValueType = TYPE_STRING;

						// For a formula the old displayValue is kept until calculate() runs the
						// parser.
						if (value.trim().startsWith("="))
						{
							setDisplayValue = false;
							needsUpdating = true;
						}
					}
				}
			}
			
			this.value = value;
			if (setDisplayValue)
			{
				// String or boolean or number - same for display
				displayValue = value;
				cellReferences = null;
			}
			
			// Even if it's the same, it's been checked
			dataChanged = true;
			log(this.toString());
		}
	}
	
	/**
	 *	@return a string describing the cell for debugging
	 */
	@Override
	public String toString()
	{
		return "[" + row + "," + col + "]:" + value + " : " + displayValue + " (" + displayValueType + "): " + needsUpdating + ", " + textsize + ", " + background + ", " + textcolour + ", " + flags + ", " + cellReferences;
	}

}
