package org.zalvivio.spreadsheet.data;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.SpreadSheet;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.parser.CalculateException;
import org.zalvivio.spreadsheet.parser.Parser;
import org.zalvivio.spreadsheet.parser.ParserException;
import org.zalvivio.spreadsheet.parser.Token;
import org.zalvivio.spreadsheet.settings.Settings;
import org.zalvivio.spreadsheet.view.Multiplier;
import org.zalvivio.spreadsheet.view.SheetView;

/**
 * Holds the grid of one sheet. A cell, row or column equal to the defaults is stored as null, and
 * used lists the positions of the non-null cells. The formatting defaults are static and shared by
 * all instances.
 */
public class Data {
	
	// the default column size
	public static final int defaultNumCols = 104;
	
	// the default row size
	public static final int defaultNumRows = 500;
	
	// the error text if the cell has a formula which leads to an error outside of #REF
	public static final String generalError = "@ERROR";
	
	// the error text if the cell references a deleted cell
	public static final String refError = "#REF";
	
	// the error text for date errors
	public static final String dateError = "#DATE";
	
	// the text that the cell will display when calculating
	public static final String calculating = "{calculating}";
	
	// the height, in pixels, of the column header
	public static final int col_header_height = 30;
	
	// the width, in pixels, of the row header
	public static final int row_header_width = 40;
	
	// the height, in pixels, of the edit text
	public static final int editText_Height = 60;
	
	// identifies a column line in the save file
	private static final String colIdentifier = "c:";
	
	// identifies the default background colour in the save file
	private static final String defaultBackgroundColourIdentifier = "B:";
	
	// identifies the default flags in the save file
	private static final String defaultFlagsIdentifier = "F:";
	
	// identifies the default text size in the save file
	private static final String defaultSizeIdentifier = "S:";
	
	// identifies the default text colour in the save file
	private static final String defaultTextColourIdentifier = "T:";
	
	// identifies the amount of multiplication in the save file (used for zooming in and out)
	private static final String multiplierIdentifier = "m:";
	
	// identifies the number of columns in the save file
	private static final String numColsIdentifier = "C:";
	
	// identifies the number of rows in the save file
	private static final String numRowsIdentifier = "R:";
	
	// identifies a row in the save file
	private static final String rowIdentifier = "r:";
	
	// the boolean which determines whether to print debugging information or not
	private static final boolean debug = false;
	
	// the 2D array which holds the Cells
	private Cell[][] cell;
	
	// the array which keeps track of which Columns are used
	private Column[] columns;
	
	// the SheetView which holds this Data
	private SheetView sheetview = null;

	// indicates if column one is frozen
	public boolean freezeFirstColumn = false;
	
	// indicates if row one is frozen
	public boolean freezeFirstRow = false;
	
	// the default text colour which new cells will default back to after clearing the text colour
	public static int defaultTextColour = 0;
	
	// the default background colour which new cells will default back to after clearing the background colour
	public static int defaultBackColour = 0;
	
	// the default flags which new cells will default back to after clearing the flags
	public static int defaultFlags = 0;
	
	// the default text size which new cells will default back to after clearing the text size
	public static int defaultTextSize = 16;
	
	// the name of the file
	private String filename = "";
	
	// the name of the file's folder
	private String folder = "";
	
	// the number of rows in this spreadsheet
	private int numRows = 0;
	
	// the number of columns in this spreadsheet
	private int numCols = 0;
	
	// the array which keeps track of which Rows are used (or altered from their default size)
	private Row[] rows;
	
	
	// the ArrayList which keeps track of which Cells are used 
	private ArrayList<int[]> used;
	
	// indicates that the data has been altered
	public boolean dataChanged = false;
	
	// the maximum displayable height in the spreadsheet at the current zoom's multiplier
	public int max_height = 0;
	
	// the maximum displayable width in the spreadsheet at the current zoom's multiplier
	public int max_width = 0;
	
	// the time when this file was last loaded
	public Date loadTime;
	
	/**
	 * Allocates the full grid of references up front. With the defaults that is 500 × 104 = 52,000
	 * slots, all null.
	 */
	public Data( int numRows, int numCols, SheetView sheetview ) {
		this.numRows = numRows;
		this.numCols = numCols;
		this.sheetview = sheetview;
		cell = new Cell[numRows][numCols];
		rows = new Row[numRows];
		columns = new Column[numCols];
		used = new ArrayList<int[]>();
		loadTime = new Date();
	}
	
	// adds the given border to the cell at ( r, c ) and adds the cell to "used"
	public void addBorder( int r, int c, int border, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.addBorder( border );
		// A cell that ends up equal to the defaults is stored as null, so it leaves used and is
		// not saved.
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// adds the given border to the column at c and all the cells in that column
	public void addColumnBorder( int c, int border ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		col.addBorder( border );
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		// Cells not created yet are left alone; a new Cell is built with its row and column passed
		// in.
		for( int r = 0; r < numRows; r ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				cell.addBorder( border );
		}
	}
	
	// adds the given text style to the column at c and all the cells in that column
	public void addColumnTextStyle( int c, int style ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		col.addTextStyle( style );
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		for( int r = 0; r < numRows; r ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				cell.addTextStyle( style );
		}
	}
	
	// adds the given border to the row at r and all the cells in that row
	public void addRowBorder( int r, int border ) {
		Row row = getRow( r );
		if( row == null ) {
			row = new Row( r );
			setRow( r, row );
		}
		row.addBorder( border );
		if( row.isDefaults( this ) )
			setRow( r, null );
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				cell.addBorder( border );
		}
	}
	
	// adds the given text style to the row at r and all the cells in that row
	public void addRowTextStyle( int r, int style ) {
		Row row = getRow( r );
		if( row == null ) {
			row = new Row( r );
			setRow( r, row );
		}
		row.addTextStyle( style );
		if( row.isDefaults( this ) )
			setRow( r, null );
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null ) {
				cell.addTextStyle( style );
			}
		}
	}
	
	// adds the given text style to the cell at ( r, c ) and adds the cell to "used"
	public void addTextStyle( int r, int c, int style, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.addTextStyle( style );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// adds the given cell into "used"
	private void addUsed( int r, int c ) {
		used.add( new int[] { r, c } );
	}
	
	// calculates the display values of all used cells which need updating
	public void calculateDisplayValues( Context context ) {
		ArrayList<String> cells = new ArrayList<String>();
		ArrayList<Parser> parsers = new ArrayList<Parser>();
		ArrayList<int[]> unused = new ArrayList<int[]>();
		// A copy is walked because setValue and setDisplayValue go through setCell, which may add
		// to or remove from used.
		ArrayList<int[]> localused = new ArrayList<int[]>( used );
		// now calculate them
		for( int[] rc: localused ) {
			int r = rc[ 0 ];
			int c = rc[ 1 ];
			Cell thisCell = getCell( r, c );
			if( thisCell == null ) {
				unused.add( new int[] { r, c } );
				continue;
			}
			if( thisCell.needsUpdating() ) {
				String val = thisCell.getValue();
				ArrayList<Token> tokenList = thisCell.getTokenList();
				if( val == null ) {
					continue;
				}
				// A value starting with a space is trimmed and stored again with isFinal false, so
				// the cells referring to it are not marked again. The formula check below sees the
				// trimmed value.
				if( val.length() > 0 && val.charAt( 0 ) == ' ' ) {
					val = val.trim();
					setValue( context, r, c, val, tokenList, false );
				}
				if( val.startsWith( "=" ) ) { // display the result of the formula
					try {
						Parser p;
						try {
							// the following will throw a CellReferenceException if one of the cells being referenced has been deleted
							p = new Parser( context, getCell( r, c ), this );
						}
						catch( CellReferenceException cre ) {
							// throw it as a parser exception
							throw new ParserException( cre.getMessage(), cre );
						}
						parsers.add( p );
						cells.add( SheetView.cellName( r, c ) );
						// Every formula cell is first set to show calculating and collected. No
						// formula is calculated until all parsers exist and checkDependencies has
						// passed.
						setDisplayValue( context, r, c, calculating, Cell.TYPE_VALUE, true );
					}
					// a ParserException only occurs when there is something wrong with the formula, like a syntax problem
					catch( ParserException e ) {
						log( e.getMessage(), e );
						// If the parser exception is due to a CellReferenceException, then the cell reference (or one which is used for calculation)
						// cell has been deleted, so we set the display value as #REF (refError)
						if( e.getCause() instanceof CellReferenceException ) {
							setDisplayValue( context, r, c, refError, Cell.TYPE_VALUE, false );
						}
						// otherwise set the cell to display the general error
						else {
							setDisplayValue( context, r, c, generalError, Cell.TYPE_VALUE, false );
						}
					}
				}
				else { // display the value itself
					setDisplayValue( context, r, c, val, getDisplayValueType( r, c ), false );
				}
			}
		}
		for( int[] rc: unused )
			used.remove( rc );
		try {
			// If this throws, the method returns before any parser calculates, so the collected
			// cells keep showing calculating.
			checkDependencies( context, cells );
		}
		catch( ParserException pe ) {
			sheetview.selection.errormessage = pe.getMessage();
			sheetview.selection.errorposition = -1;
			sheetview.context.showDialog( Sheet.DIALOG_ERRORMESSAGE );
			sheetview.selection.canInsertCellName = false;
			return;
		}
		for( Parser p: parsers ) {
			try {
				// Calculation stops at the first failing formula; the parsers after it are not
				// run.
				p.calculate( context );
			}
			catch( CalculateException e ) {
				Log.d( SpreadSheet.app_tag, e.getMessage(), e );
				sheetview.selection.selectCell( p.getCell() );
				sheetview.context.displayAlert( e.getMessage() );
				break;
			}
		}
	}
	
	// checks the cell references for the given cells (in the list) and adds them to those in the list if necessary
	public void checkDependencies( Context context, ArrayList<String> cells ) throws ParserException {
		if( cells != null ) {
			boolean added = true;
			log( "checkDependencies()" );
			while( added ) {
				added = false;
				for( String cellname: cells ) {
					try {
						// A name that does not decode is rethrown as a ParserException with the
						// CellReferenceException as its cause, which calculateDisplayValues turns
						// into #REF or an error dialog.
						int r = decodeRow( context, cellname );
						int c = decodeCol( context, cellname );
						Cell cell = getCell( r, c );
						// getCell without reg gives the default cell for an empty position, so
						// cell is not null here. The references of each referenced cell are merged
						// into this cell's own list.
						String referencedCells = cell.getCellReferences();
						if( referencedCells != null ) {
							StringTokenizer st = new StringTokenizer( referencedCells, "," );
							while( st.hasMoreTokens() ) {
								String ref = st.nextToken();
								int r1 = decodeRow( context, ref );
								int c1 = decodeCol( context, ref );
								Cell cell1 = getCell( r1, c1 );
								String temp = cell1.getCellReferences();
								if( temp != null )
									cell.addCellReferences( context, temp, this );
							}
						}
						else
							continue;
					}
					catch( CellReferenceException cre ) {
						// now throw a ParserException with the CellReferenceException as the cause
						throw new ParserException( cre.getMessage(), cre );
					}
				}
			}
			log( "checkDependencies() finished" );
		}
	}
	
	// removes any background that is given in the cell at ( row, col ) and adds the cell to "used"
	public void clearBackground( int r, int c, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setBackground( 0 );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// removes any text colour that is given in the cell at ( row, col ) and adds the cell to "used"
	public void clearTextColour( int r, int c, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setTextcolour( 0 );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// removes all text styles from the cell at ( r, c ) and adds the cell to "used"
	public void clearTextStyles( int r, int c, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		// 240 is 0xf0, all four text style bits, so every style is removed.
		cell.removeTextStyle( 240 );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// converts a cell name [e.g. cc34 or CC34] into a column number
	public int decodeCol( Context context, String ref ) throws CellReferenceException {
		// Dollar signs are dropped so that $A$1, $A1 and A$1 decode to the same column as A1.
		String s = ref.trim().toUpperCase().replaceAll( "\\$", "" );
		if( !s.matches( "[A-Z]+[0-9]+" ) ) {
			throw new CellReferenceException( context, R.string.notACellReference, s );
		}
		String decode = "";
		int i;
		for( i = 0; i < s.length(); i++ ) {
			char c = s.toUpperCase().charAt( i );
			if( c >= 'A' && c <= 'Z' )
				decode += c;
			else
				break;
		}
		// Letters are read in base 26 with A as 0, and a name of two or more letters starts from
		// 26 raised to one less than its length. Examples: "A" gives 0, "Z" 25, "AA" 26, "CC" 26 +
		// 2*26 + 2 = 80, and "CZ" 103, the last column when numCols is defaultNumCols.
		BigInteger ret = BigInteger.ZERO;
		int pow = decode.length() - 1;
		if( pow > 0 )
			ret = BigInteger.valueOf( (long)Math.pow( 26, pow ) );
		for( i = 0; i < decode.length(); i++ ) {
			char c = decode.charAt( i );
			if( c >= 'A' && c <= 'Z' ) {
				int val = ( c - 'A' ) * (int)Math.pow( 26, pow );
				pow--;
				ret = ret.add( BigInteger.valueOf( val ) );
			}
			else
				break;
		}
		if( ret.compareTo( BigInteger.valueOf( numCols ) ) >= 0 || ret.compareTo( BigInteger.ZERO ) < 0 ) {
			throw new CellReferenceException( context, R.string.columnReferenceTooHigh, s );
		}
		return ret.intValue();
	}
	
	// converts a cell name [e.g. cc34 or CC34] into a row number
	public int decodeRow( Context context, String ref ) throws CellReferenceException {
		// Unlike decodeCol the text is not trimmed, so a reference with leading or trailing spaces
		// fails the pattern.
		String s = ref.toUpperCase().replaceAll( "\\$", "" );
		if( !s.matches( "[A-Z]+[0-9]+" ) ) {
			throw new CellReferenceException( context, R.string.notACellReference, s );
		}
		StringBuilder decode = new StringBuilder();
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			if( c >= '0' && c <= '9' )
				decode.append( c );
		}
		try {
			// Rows in a name count from 1, so "A1" is row 0. BigInteger keeps a very long digit
			// run from overflowing, so it is reported as too high instead of wrapping. Row 0 or
			// anything past numRows throws rowReferenceTooHigh.
			BigInteger bi = new BigInteger( decode.toString() ).subtract( BigInteger.ONE );
			if( bi.compareTo( BigInteger.valueOf( numRows ) ) >= 0 || bi.compareTo( BigInteger.ZERO ) < 0 ) {
				throw new CellReferenceException( context, R.string.rowReferenceTooHigh, s );
			}
			return bi.intValue();
		}
		catch( NumberFormatException e ) {
			throw new CellReferenceException( context, R.string.invalidCellReference, s );
		}
	}
	
	// deletes the contents of the cell at ( row, col ) and removes the cell from "used"
	public void deleteCell( int r, int c ) {
		setCell( r, c, null );
		setNeedsUpdatingForCellsReferencing( null, r, c );
	}
	
	// deletes the columns between ancor and ( ancor + numToDelete - 1 ) from the spreadsheet
	public void deleteCols( Context context, int subtype, int ancor, int numToDelete ) {
		ArrayList<int[]> localused = sortUsedByCol();
		// delete the columns
		for( int[] rc: localused ) {
			if( rc[ 1 ] >= ancor && rc[ 1 ] < ( ancor + numToDelete ) )
				setCell( rc[ 0 ], rc[ 1 ], null );
			else if( rc[ 1 ] >= ( ancor + numToDelete ) )
				moveCell( rc[ 0 ], rc[ 1 ], rc[ 0 ], rc[ 1 ] - numToDelete, context );
		}
		// Columns shift left in ascending order, so column c + numToDelete is read before it is
		// overwritten. The last numToDelete columns are then cleared.
		for( int c = ancor; c < ( numCols - numToDelete ); c++ )
			setColumn( c, getColumn( c + numToDelete ) );
		for( int c = numCols - numToDelete; c < numCols; c++ )
			setColumn( c, null );
		// now update the formulae
		updateFormulae( context, subtype, ancor, numToDelete, false );
		// now notify that we need to update
		sheetview.shouldUpdate = true;
		sheetview.postInvalidate();
	}
	
	// deletes the rows between ancor and ( ancor + numToDelete - 1 ) from the spreadsheet
	public void deleteRows( Context context, int subtype, int ancor, int numToDelete ) {
		// Same ordering as deleteCols, by row: a cell moving up lands where the cell has already
		// been deleted or moved.
		ArrayList<int[]> localused = sortUsedByRow();
		// delete the rows
		for( int[] rc: localused ) {
			if( rc[ 0 ] >= ancor && rc[ 0 ] < ( ancor + numToDelete ) )
				setCell( rc[ 0 ], rc[ 1 ], null );
			else if( rc[ 0 ] >= ( ancor + numToDelete ) )
				moveCell( rc[ 0 ], rc[ 1 ], rc[ 0 ] - numToDelete, rc[ 1 ], context );
		}
		for( int r = ancor; r < ( numRows - numToDelete ); r++ ) {
			setRow( r, getRow( r + numToDelete ) );
		}
		for( int r = numRows - numToDelete; r < numRows; r++ ) {
			setRow( r, null );
		}
		// now update the formulae
		updateFormulae( context, subtype, ancor, numToDelete, false );
		// now notify that we need to update
		sheetview.shouldUpdate = true;
		sheetview.postInvalidate();
	}
	
	// gets the background colour of the cell at ( row, col )
	public int getBackground( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.getBackground();
		}
		else {
			return cell.getBackground();
		}
	}
	
	// returns the cell at col, row
	public Cell getCell( Context context, String cellRef ) throws CellReferenceException {
		int r = decodeRow( context, cellRef );
		int c = decodeCol( context, cellRef );
		Cell cell = getCell( r, c, true );
		if( cell == null )
			return Cell.defaultCell;
		else
			return cell;
	}
	
	// gets the cell at ( r, c ), or the default cell if there is none
	public Cell getCell( int r, int c ) {
		return getCell( r, c, false );
	}
	
	// returns the cell at col, row. if reg is true, null is returned instead of the default cell for empty or unknown cells
	public Cell getCell( int r, int c, boolean reg ) {
		// With reg false, empty and out-of-range positions all yield the one shared
		// Cell.defaultCell. The setters in this class ask with reg true and build a new Cell on
		// null, so their changes go to a cell of their own.
		Cell ret = null;
		if( r < 0 || c < 0 || r >= numRows || c >= numCols ) {
			if( !reg ) {
				log( "Access to an unknown cell: " + r + ", " + c );
				ret = Cell.defaultCell;
			}
		}
		else if( cell[ r ][ c ] == null ) {
			if( !reg )
				ret = Cell.defaultCell;
		}
		else {
			ret = cell[ r ][ c ];
		}
		return ret;
	}
	
	// gets the given column
	public Column getColumn( int c ) {
		// Out of range gives the default column, never null. In range, null means the column is at
		// its defaults.
		if( c < 0 || c >= numCols ) {
			return Column.getDefaultColumn( c );
		}
		else
			return columns[ c ];
	}
	
	// calculates the size at which the given column needs to be in order to display all of its cells' values
	public int getColumnAutoWidth( int c ) {
		// The same minimum width setColumnWidth allows.
		int ret = Column.min_width;
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null ) {
				Paint p = new Paint();
				p.setStyle( Paint.Style.FILL );
				// A cell text size of 0 means none is set, and row and column sizes of -1 mean
				// unset. When both are set their average is used, e.g. 20 and 14 give 17.
				if( cell.getTextsize() != 0 )
					p.setTextSize( cell.getTextsize() );
				else {
					int s1 = getRowTextSize( r );
					int s2 = getColumnTextSize( c );
					int size = -1;
					if( s1 == -1 && s2 == -1 )
						size = Data.defaultTextSize;
					else if( s1 == -1 )
						size = s2;
					else if( s2 == -1 )
						size = s1;
					else
						size = ( s1 + s2 ) / 2;
					p.setTextSize( size );
				}
				int r1 = getRowFlags( r );
				int c1 = getColumnFlags( c );
				// Cell, row and column flags are combined, and bits 0x10 to 0x80 pick the Paint
				// styles used to measure the text.
				int flags = cell.getFlags() | r1 | c1;
				p.setAntiAlias( true );
				if( ( flags & Cell.FLAG_STYLE_BOLD ) != 0 ) {
					p.setFakeBoldText( true );
				}
				if( ( flags & Cell.FLAG_STYLE_ITALIC ) != 0 ) {
					p.setTextSkewX( -0.25F );
				}
				if( ( flags & Cell.FLAG_STYLE_STRIKETHROUGH ) != 0 ) {
					p.setStrikeThruText( true );
				}
				if( ( flags & Cell.FLAG_STYLE_UNDERLINE ) != 0 ) {
					p.setUnderlineText( true );
				}
				String value = cell.getDisplayValue();
				float[] width = new float[ 1 ];
				// breakText measures no further than max_width, so long text does not widen the
				// column past max_width + 1.
				p.breakText( value, true, max_width, width );
				if( width[ 0 ] > ret )
					ret = (int)width[ 0 ] + 1; // +1 because casting changes a float value [e.g. 50.2 is changed to 50]
			}
		}
		return ret;
	}
	
	// returns the background colour of the given column
	public int getColumnBackColour( int c ) {
		Column col = getColumn( c );
		if( col == null )
			return Column.getDefaultColumn( c ).getBackcolour();
		else
			return col.getBackcolour();
	}
	
	// returns the flags of the given column
	public int getColumnFlags( int c ) {
		Column col = getColumn( c );
		if( col == null )
			return Column.getDefaultColumn( c ).getFlags();
		else
			return col.getFlags();
	}
	
	// returns the columns array
	public Column[] getColumns() {
		return columns;
	}
	
	public int getColumnTextColour( int c ) {
		Column col = getColumn( c );
		if( col == null )
			return Column.getDefaultColumn( c ).getTextcolour();
		else
			return col.getTextcolour();
	}
	public int getColumnTextSize( int c ) {
		Column col = getColumn( c );
		if( col == null )
			return Column.getDefaultColumn( c ).getTextsize();
		else
			return col.getTextsize();
	}
	// just a helper method. simply calls getColumn( c ).getWidth()
	public int getColumnWidth( int c ) {
		Column col = getColumn( c );
		if( col == null )
			return Column.getDefaultColumn( c ).getWidth();
		else
			return col.getWidth();
	}
	public int getCount() {
		return numRows * numCols;
	}
	public String getDisplayValue( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.getDisplayValue();
		}
		else {
			return cell.getDisplayValue();
		}
	}
	public int getDisplayValueType( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.getDisplayValueType();
		}
		else {
			return cell.getDisplayValueType();
		}
	}
	
	// gets the filename
	public String getFilename() {
		return filename;
	}
	
	public int getFlags( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.getFlags();
		}
		else {
			return cell.getFlags();
		}
	}
	
	// gets the folder
	public String getFolder() {
		return folder;
	}
	
	// gets the maximum column where data has been set
	public int getMaxUsedCol() {
		// -1 when no cell is used.
		int ret = -1;
		for( int[] rc: used ) {
			if( rc[ 1 ] > ret )
				ret = rc[ 1 ];
		}
		return ret;
	}
	
	// gets the maximum row where data has been set
	public int getMaxUsedRow() {
		int ret = -1;
		for( int[] rc: used ) {
			if( rc[ 0 ] > ret )
				ret = rc[ 0 ];
		}
		return ret;
	}
	
	// gets the number of columns in this Data
	public int getNumCols() {
		return numCols;
	}
	
	// gets the number of rows in this Data
	public int getNumRows() {
		return numRows;
	}
	
	// returns the row at r
	public Row getRow( int r ) {
		if( r < 0 || r >= numRows ) {
			return Row.getDefaultRow( r );
		}
		else
			return rows[ r ];
	}
	
	// returns the background colour of the given row
	public int getRowBackColour( int r ) {
		Row row = getRow( r );
		if( row == null )
			return Row.getDefaultRow( r ).getBackcolour();
		else
			return row.getBackcolour();
	}
	
	// returns the flags of the given row
	public int getRowFlags( int r ) {
		Row row = getRow( r );
		if( row == null )
			return Row.getDefaultRow( r ).getFlags();
		else
			return row.getFlags();
	}
	
	// just a helper method. simply calls getRow( r ).getHeight()
	public int getRowHeight( int r ) {
		Row row = getRow( r );
		if( row == null )
			return Row.getDefaultRow( r ).getHeight();
		else
			return row.getHeight();
	}
	
	// returns the rows array
	public Row[] getRows() {
		return rows;
	}
	
	// returns the text colour of the given row
	public int getRowTextColour( int r ) {
		Row row = getRow( r );
		if( row == null )
			return Row.getDefaultRow( r ).getTextcolour();
		else
			return row.getTextcolour();
	}
	
	// returns the text size of the given row
	public int getRowTextSize( int r ) {
		Row row = getRow( r );
		if( row == null )
			return Row.getDefaultRow( r ).getTextsize();
		else
			return row.getTextsize();
	}
	
	// gets the text colour of the cell at ( row, col )
	public int getTextColour( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.getTextcolour();
		}
		else {
			return cell.getTextcolour();
		}
	}
	
	// gets the text size of the cell at ( row, col )
	public int getTextSize( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.getTextsize();
		}
		else {
			return cell.getTextsize();
		}
	}
	
	// calculates the height required for the entire spreadsheet to be displayed
	public int getTotalHeight() {
		int ret = 0;
		for( int r = 0; r < numRows; r++ ) {
			ret += getRowHeight( r );
		}
		return ret + Data.col_header_height;
	}
	
	// calculates the width required for the entire spreadsheet to be displayed
	public int getTotalWidth() {
		int ret = 0;
		for( int c = 0; c < numCols; c++ ) {
			ret += getColumnWidth( c );
		}
		return ret + Data.row_header_width;
	}
	
	// gets the token list of a given cell
	public ArrayList<Token> getTokenList( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return null;
		}
		else {
			return cell.getTokenList();
		}
	}
	
	// gets the list of used cells
	public ArrayList<int[]> getUsed() {
		return used;
	}
	
	public int getUsedSize() {
		return used.size();
	}
	
	// gets the value of the cell at ( row, col )
	public String getValue( Context context, int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.getValue();
		}
		else {
			return cell.getValue();
		}
	}
	
	// inserts the right number of blank columns (numToInsert) at ancor. It automatically moves cells that currently exist
	// to the right. If there are any non-blank cells that would be lost off the right-hand side of the grid, then an
	// InsertException is raised and the columns are not inserted. This must be caught and handled.
	public void insertCols( Context context, int subtype, int ancor, int numToInsert ) throws InsertException {
		// This local list shadows the field and is a sorted copy. So moveCell adding and removing
		// entries of the field during the loops below does not disturb them.
		ArrayList<int[]> used = sortUsedByCol();
		// check the cells to make sure none will be lost off the right-hand side
		for( int i = used.size() - 1; i >= 0; i-- ) {
			int[] rc = used.get( i );
			if( rc[ 1 ] >= numCols - numToInsert )
			{
				if( !getValue( context, rc[ 0 ], rc[ 1 ] ).equals( Cell.defaultCell.getValue() ) )
					throw new InsertException( context, R.string.cannotInsertColumn );
			}
		}
		// now move the cells
		for( int i = used.size() - 1; i >= 0; i-- ) {
			int[] rc = used.get( i );
			if( rc[ 1 ] < numCols - numToInsert ) {
				if( rc[ 1 ] < ancor )
					break;
				moveCell( rc[ 0 ], rc[ 1 ], rc[ 0 ], rc[ 1 ] + numToInsert, context );
			}
		}
		// now move the columns
		for( int c = numCols - 1; c >= ancor + numToInsert; c-- ) {
			setColumn( c, getColumn( c - numToInsert ) );
		}
		// nullify the unused columns
		for( int c = ancor; c < ( ancor + numToInsert ); c++ ) {
			setColumn( c, null );
		}
		// now update the formulae
		updateFormulae( context, subtype, ancor, numToInsert, true );
		// now notify that we need to update
		sheetview.shouldUpdate = true;
		sheetview.postInvalidate();
	}
	
	// inserts the right number of blank rows (numToInsert) at ancor. It automatically moves cells that currently exist
	// down. If there are any non-blank cells that would be lost off the bottom of the grid, then an InsertException
	// is raised and the rows are not inserted. This must be caught and handled.
	public void insertRows( Context context, int subtype, int ancor, int numToInsert ) throws InsertException {
		ArrayList<int[]> used = sortUsedByRow();
		// check the cells to make sure none will be lost off the bottom
		for( int i = used.size() - 1; i >= 0; i-- ) {
			int[] rc = used.get( i );
			if( rc[ 0 ] >= numRows - numToInsert )
			{
				if( !getValue( context, rc[ 0 ], rc[ 1 ] ).equals( Cell.defaultCell.getValue() ) )
					throw new InsertException( context, R.string.cannotInsertRow );
			}
		}
		// now move the cells
		for( int i = used.size() - 1; i >= 0; i-- ) {
			int[] rc = used.get( i );
			if( rc[ 0 ] < numRows - numToInsert ) {
				if( rc[ 0 ] < ancor )
					break;
				moveCell( rc[ 0 ], rc[ 1 ], rc[ 0 ] + numToInsert, rc[ 1 ], context );
			}
		}
		// now move the rows
		for( int r = numRows - 1; r >= ( ancor + numToInsert ); r-- )
			setRow( r, getRow( r - numToInsert ) );
		// nullify the unused rows
		for( int r = ancor; r < ( ancor + numToInsert ); r++ )
			setRow( r, null );
		// now update the formulae
		updateFormulae( context, subtype, ancor, numToInsert, true );
		// now notify that we need to update
		sheetview.shouldUpdate = true;
		sheetview.postInvalidate();
	}
	
	// tells us if the cell's data has been changed
	public boolean isDataChanged( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return false;
		}
		else {
			return cell.isDataChanged();
		}
	}
	
	// loads the Data from the given String. this String is created by the method saveData in order to save the
	// spreadsheet, so if you change saveData, remember to change loadLine too :-)
	public void loadLine( String line, int version, Context context ) {
		try {
			// Prefixes are case sensitive: "R:" and "C:" are the sizes, "r:" and "c:" a single row
			// or column. A line with none of the prefixes is read as a cell line "row,col=text".
			if( line.startsWith( Data.numRowsIdentifier ) ) {
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past R: identifier
				if( version == 1 ) {
					numRows = Integer.parseInt( st.nextToken() ); // reads in numRows
					freezeFirstRow = false;
				}
				else if( version == 2 ) {
					String str = st.nextToken();
					StringTokenizer st2 = new StringTokenizer( str, "," );
					numRows = Integer.parseInt( st2.nextToken() ); // reads in numRows
					freezeFirstRow = Integer.parseInt( st2.nextToken() ) == 1;
				}
			}
			else if( line.startsWith( Data.numColsIdentifier ) ) {
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past C: identifier
				if( version == 1 ) {
					numCols = Integer.parseInt( st.nextToken() ); // reads in numCols
					freezeFirstColumn = false;
				}
				else if( version == 2 ) {
					String str = st.nextToken();
					StringTokenizer st2 = new StringTokenizer( str, "," );
					numCols = Integer.parseInt( st2.nextToken() ); // reads in numCols
					freezeFirstColumn = Integer.parseInt( st2.nextToken() ) == 1;
				}
			}
			else if( line.startsWith( Data.defaultTextColourIdentifier ) ) { // if we start with an T:, it's the default text colour
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past T: identifier
				// The defaults are static, so loading a file changes them for every Data instance.
				defaultTextColour = Integer.parseInt( st.nextToken() );
			}
			else if( line.startsWith( Data.defaultBackgroundColourIdentifier ) ) { // if we start with "B:", it's the default back colour
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past B: identifier
				defaultBackColour = Integer.parseInt( st.nextToken() );
			}
			else if( line.startsWith( Data.defaultFlagsIdentifier ) ) { // if we start with "F:", it's the default flags
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past F: identifier
				defaultFlags = Integer.parseInt( st.nextToken() );
			}
			else if( line.startsWith( Data.defaultSizeIdentifier ) ) { // if we start with "S:", it's the default size of text
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past S: identifier
				defaultTextSize = Integer.parseInt( st.nextToken() );
			}
			// if we start with "r:", then it's a row line
			else if( line.startsWith( Data.rowIdentifier ) ) {
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past r: identifier
				int rownum = Integer.parseInt( st.nextToken() );
				// The Row is stored first so that getRow returns it for loadRow.
				setRow( rownum, new Row( rownum ) );
				getRow( rownum ).loadRow( st.nextToken(), version, context );
			}
			// if we start with "c:", then it's a column line
			else if( line.startsWith( Data.colIdentifier ) ) {
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past c: identifier
				int colnum = Integer.parseInt( st.nextToken() );
				setColumn( colnum, new Column( colnum ) );
				getColumn( colnum ).loadColumn( st.nextToken(), version, context );
			}
			// if we start with "m:", then it's a multiplier line
			else if( line.startsWith( Data.multiplierIdentifier ) ) {
				StringTokenizer st = new StringTokenizer( line, ":" );
				st.nextToken(); // token past "m:"
				Multiplier.setMultiplier( Float.parseFloat( st.nextToken() ) );
			}
			// otherwise it must be a cell line [and if it isn't, we'll just get an exception later on, which we catch]
			else {
				StringTokenizer st = new StringTokenizer( line, "=" );
				StringTokenizer st2 = new StringTokenizer( st.nextToken(), "," );
				int r = Integer.parseInt( st2.nextToken() );
				int c = Integer.parseInt( st2.nextToken() );
				Cell cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
				// The cell is put in the grid before loadCell and taken out again if it ends up
				// equal to the defaults.
				setCell( r, c, cell );
				cell.loadCell( context, st.nextToken(), version );
				if( cell.isDefaults( this ) )
					setCell( r, c, null );
			}
		}
		catch( NoSuchElementException nsee ) {
			// Only this line is dropped. The method returns normally, so the rest of the file can
			// still be read.
			Toast.makeText( context, R.string.fileCorrupt, Toast.LENGTH_SHORT ).show();
		}
		catch( NumberFormatException nfe ) {
			Toast.makeText( context, R.string.fileCorrupt, Toast.LENGTH_SHORT ).show();
		}
	}
	
	private static void log( String message ) {
		// debug is a constant false, so these calls log nothing.
		if( debug ) {
			Log.d( SpreadSheet.app_tag, "Data: " + message );
		}
	}
	
	private void log( String message, Exception e ) {
		if( debug ) {
			Log.d( SpreadSheet.app_tag, "Data: " + message, e );
		}
	}
	
	// sets every cell in "used" to needsUpdating()
	public boolean markAllForRecalculate() {
		for( int[] rc: used ) {
			int r = rc[ 0 ];
			int c = rc[ 1 ];
			Cell cell = getCell( r, c, true );
			if( cell != null ) {
				cell.setNeedsUpdating();
			}
		}
		sheetview.shouldUpdate = true;
		sheetview.postInvalidate();
		return true;
	}
	
	// moves the cell at ( oldr, oldc ) to ( newr, newc )
	public void moveCell( int oldr, int oldc, int newr, int newc, Context context ) {
		// The new cell is stored before the old one is cleared, so equal old and new positions
		// leave the cell deleted. The source is read without reg, so an empty source copies the
		// default cell.
		setCell( newr, newc, new Cell( context, newr, newc, getCell( oldr, oldc ) ) );
		setCell( oldr, oldc, null );
	}
	
	// returns whether this cell needs updating or not
	public boolean needsUpdating( int r, int c ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			return Cell.defaultCell.needsUpdating();
		}
		else {
			return cell.needsUpdating();
		}
	}
	
	// removes the given border from the cell at ( r, c )
	public void removeBorder( int r, int c, int border, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.removeBorder( border );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// removes all borders from the cell at ( r, c )
	public void removeBorders( int r, int c, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		// 15 is 0x0f, all four border bits.
		cell.removeBorder( 15 );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// removes the given border from the column at c and all the cells in that column
	public void removeColumnBorder( int c, int border ) {
		Column col = getColumn( c );
		if( col != null ) {
			col.removeBorder( border );
			if( col.isDefaults( this ) ) {
				setColumn( c, null );
			}
		}
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null ) {
				cell.removeBorder( border );
				if( cell.isDefaults( this ) ) {
					setCell( r, c, null );
				}
			}
		}
	}
	
	// removes the given text style from the column at c and all the cells in that column
	public void removeColumnTextStyle( int c, int style ) {
		Column col = getColumn( c );
		if( col != null ) {
			col.removeTextStyle( style );
			if( col.isDefaults( this ) ) {
				setColumn( c, null );
			}
		}
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null ) {
				cell.removeTextStyle( style );
				if( cell.isDefaults( this ) ) {
					setCell( r, c, null );
				}
			}
		}
	}
	
	// removes any text styles from the column at c and all the cells in that column
	public void removeColumnTextStyles( int c ) {
		removeColumnTextStyle( c, 240 );
	}
	
	// removes the given border from the row at r and all the cells in that row
	public void removeRowBorder( int r, int border ) {
		Row row = getRow( r );
		if( row != null ) {
			row.removeBorder( border );
			if( row.isDefaults( this ) ) {
				setRow( r, null );
			}
		}
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null ) {
				cell.removeBorder( border );
				if( cell.isDefaults( this ) )
					setCell( r, c, null );
			}
		}
	}
	
	// removes the given text style from the row at r and all the cells in that row
	public void removeRowTextStyle( int r, int style ) {
		Row row = getRow( r );
		if( row != null ) {
			row.removeTextStyle( style );
			if( row.isDefaults( this ) ) {
				setRow( r, null );
			}
		}
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null ) {
				cell.removeTextStyle( style );
				if( cell.isDefaults( this ) ) {
					setCell( r, c, null );
				}
			}
		}
	}
	
	// removes any text styles from the row at r and all the cells in that row
	public void removeRowTextStyles( int row ) {
		removeRowTextStyle( row, 240 );
	}
	
	// remove the given text style from the cell at ( r, c )
	public void removeTextStyle( int r, int c, int style, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.removeTextStyle( style );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// remove any text styles from the cell at ( r, c )
	public void removeTextStyles( int r, int c, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.removeTextStyle( 240 );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// removes the cell from "used"
	private void removeUsed( int r, int c ) {
		// Returning right after the removal is what keeps this for-each from throwing
		// ConcurrentModificationException. Only the first matching entry is removed.
		for( int[] rc: used ) {
			if( rc[ 0 ] == r && rc[ 1 ] == c ) {
				used.remove( rc );
				return;
			}
		}
	}
	
	// saves all the data in the spreadsheet to a CSV file
	public void saveCSV( Context context, PrintWriter pw ) {
		// Both maxima are -1 when no cell is used, and then nothing is written.
		int maxr = getMaxUsedRow();
		int maxc = getMaxUsedCol();
		for( int r = 0; r <= maxr; r++ ) {
			for( int c = 0; c <= maxc; c++ ) {
				String val = getValue( context, r, c );
				String disp = getDisplayValue( r, c );
				// Formulas export what they display, unquoted. Plain values are quoted with inner
				// quotes doubled, so say "hi" is written as "say ""hi""".
				if( val.startsWith( "=" ) )
					pw.print( disp );
				else {
					pw.print( "\"" );
					pw.print( val.replaceAll( "\"", "\"\"" ) );
					pw.print( "\"" );
				}
				if( c != maxc )
					pw.print( Settings.csvSeperator( context ) );
			}
			pw.println();
		}
	}
	
	// saves all the data in the spreadsheet to the given writer
	public void saveData( PrintWriter pw, Context context ) {
		// Always written in the version 2 form, e.g. "R:500,1" for 500 rows with the first row
		// frozen. loadLine also reads the version 1 form "R:500".
		pw.println( Data.numRowsIdentifier + numRows + ( freezeFirstRow ? ",1" : ",0" ) );
		pw.println( Data.numColsIdentifier + numCols + ( freezeFirstColumn ? ",1" : ",0" ) );
		pw.println( Data.defaultTextColourIdentifier + defaultTextColour );
		pw.println( Data.defaultBackgroundColourIdentifier + defaultBackColour );
		pw.println( Data.defaultFlagsIdentifier + defaultFlags );
		pw.println( Data.defaultSizeIdentifier + defaultTextSize );
		pw.println( Data.multiplierIdentifier + Multiplier.getMultiplierNoScale() );
		// Rows and columns are written before cells because loadLine builds each Cell with getRow
		// and getColumn of its position, which must already be loaded by then.
		for( int r = 0; r < numRows; r++ ) {
			Row row = getRow( r );
			if( row != null ) {
				pw.println( Data.rowIdentifier + r + ":" + row.saveRow() );
			}
		}
		for( int c = 0; c < numCols; c++ ) {
			Column col = getColumn( c );
			if( col != null ) {
				pw.println( Data.colIdentifier + c + ":" + col.saveColumn() );
			}
		}
		for( int r = 0; r < numRows; r++ ) {
			for( int c = 0; c < numCols; c++ ) {
				Cell cell = getCell( r, c, true );
				if( cell != null && !cell.isDefaults( this ) ) {
					pw.println( r + "," + c + "=" + cell.saveCell( context ) );
				}
			}
		}
	}
	
	// takes a CellSettings and sets defaults for all aspects of the data that have been set
	public void setAllBackgroundTextcolourSizeAndFlags( CellSettings sc, Context context ) {
		if( sc.changedBackground )
			defaultBackColour = sc.getBackground();
		if( sc.changedTextcolour )
			defaultTextColour = sc.getTextcolour();
		if( sc.changedTextAlignment ) {
			// defaultFlags packs borders in 0x0f, text styles in 0xf0 and alignment in 0x700. Only
			// the groups marked as changed are replaced.
			defaultFlags &= ~0x700;
			defaultFlags |= sc.getTextAlignment();
		}
		if( sc.changedTextStyle ) {
			defaultFlags &= ~0xf0;
			defaultFlags |= sc.getTextStyle();
		}
		if( sc.changedBorders ) {
			defaultFlags &= ~0xf;
			defaultFlags |= sc.getBorders();
		}
		if( sc.changedTextsize ) {
			defaultTextSize = sc.getTextsize();
		}
		// now set rows and columns
		for( int r = 0; r < numRows; r++ ) {
			setRowBackColour( r, 0, context );
			setRowTextColour( r, 0, context );
			setRowFlags( r, defaultFlags, context );
			setRowTextSize( r, defaultTextSize, context );
		}
		for( int c = 0; c < numCols; c++ ) {
			setColumnBackColour( c, 0, context );
			setColumnTextColour( c, 0, context );
			setColumnFlags( c, defaultFlags, context );
			setColumnTextSize( c, defaultTextSize, context );
		}
		// now reset the settings of any cells which are used (only cells which have been used have settings other than the defaults!)
		for( int[] rc: new ArrayList<int[]>( used ) ) {
			int r = rc[ 0 ];
			int c = rc[ 1 ];
			setBackground( r, c, 0, context );
			setTextColour( r, c, 0, context );
			setFlags( r, c, defaultFlags, context );
			setTextSize( r, c, defaultTextSize, context );
		}
	}
	
	// sets the background colour of the cell at ( row, col ). adds the cell to "used" when necessary
	public void setBackground( int r, int c, int colour, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setBackground( colour );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// sets the cell at ( r, c ) to cell
	public void setCell( int r, int c, Cell newCell ) {
		// Positions outside the grid are ignored without any change.
		if( r < 0 || c < 0 || r >= numRows || c >= numCols )
			return;
		dataChanged = true;
		// This keeps used in step with the array. An entry is added only when a slot goes from
		// null to a cell, and removed only when it goes back to null, so replacing a cell never
		// duplicates its entry.
		if( newCell != null ) {
			if( cell[ r ][ c ] == null )
				addUsed( r, c );
			cell[ r ][ c ] = newCell;
		}
		else if( cell[ r ][ c ] != null ) {
			cell[ r ][ c ] = null;
			removeUsed( r, c );
		}
	}
	
	// sets the given column to col
	public void setColumn( int c, Column col ) {
		if( c < 0 || c >= numCols )
			return;
		columns[ c ] = col;
		dataChanged = true;
	}
	
	// sets the background colour of the given column
	public void setColumnBackColour( int c, int colour, Context context ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		col.setBackcolour( colour );
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setBackground( r, c, colour, context );
		}
	}
	
	// sets the flags of the given column
	public void setColumnFlags( int c, int flags, Context context ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		col.setFlags( flags );
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setFlags( r, c, flags, context );
		}
	}
	
	// sets the text alignment of the given column
	public void setColumnTextAlignment( int c, int align, Context context ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		col.setTextalignment( align );
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setTextAlignment( r, c, align, context );
		}
	}
	
	// sets the text colour of the given column
	public void setColumnTextColour( int c, int colour, Context context ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		col.setTextcolour( colour );
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setTextColour( r, c, colour, context );
		}
	}
	
	// sets the text size of the given column
	public void setColumnTextSize( int c, int size, Context context ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		col.setTextsize( size );
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		for( int r = 0; r < numRows; r++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setTextSize( r, c, size, context );
		}
	}
	
	// sets the width of the given column && returns whether it was set to the
	// requested width (or just to the minimum or maximum possible) or not
	public boolean setColumnWidth( int c, int width ) {
		Column col = getColumn( c );
		if( col == null )
			col = new Column( c );
		boolean ret;
		// Widths are clamped to 40..max_width, and false tells the caller a clamp was applied.
		// Example: 30 sets 40 and returns false.
		if( width < Column.min_width ) {
			col.setWidth( Column.min_width );
			ret = false;
		}
		else if( width > max_width ) {
			col.setWidth( max_width );
			ret = false;
		}
		else {
			col.setWidth( width );
			ret = true;
		}
		if( col.isDefaults( this ) )
			col = null;
		setColumn( c, col );
		return ret;
	}
	
	// sets the width of the given column to the width requested (whether over the max width or not)
	// && returns whether it was set to the requested width or not
	public boolean setColumnWidth( int c, int width, boolean ignoreMax ) {
		boolean ret;
		// ignoreMax skips the minimum of 40 as well as the maximum.
		if( ignoreMax ) {
			Column col = getColumn( c );
			if( col == null )
				col = new Column( c );
			col.setWidth( width );
			if( col.isDefaults( this ) )
				col = null;
			setColumn( c, col );
			ret = true;
		}
		else {
			ret = setColumnWidth( c, width );
		}
		return ret;
	}
	
	private void setDisplayValue( Context context, int r, int c, String value, int displayValueType, boolean needsUpdating ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setDisplayValue( context, value, displayValueType, needsUpdating );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// sets the filename and folder
	public void setFilename( String filename, String folder ) {
		this.filename = filename;
		this.folder = folder;
	}
	
	// sets the flags of the given cell
	public void setFlags( int r, int c, int flags, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setFlags( flags );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// for any cells in "used" which have a reference to the given cell, it marks them as needUpdating()
	public void setNeedsUpdatingForCellsReferencing( Context context, int r, int c ) {
		String cellname = SheetView.cellName( r, c );
		ArrayList<int[]> localused = new ArrayList<int[]>( used );
		// markForRecalculate every Cell that refers to the Cell at ( r, c ) [the selected Cell]
		nextCell:
		for( int[] rc: localused ) {
			Cell thisCell = getCell( rc[ 0 ], rc[ 1 ] );
			// Cells already marked are skipped, and a cell is marked before the recursive call. So
			// a circular reference ends on the second visit instead of recursing forever. Example:
			// the changed cell is referred to by X, and X is referred to by Y. X is marked here,
			// and the call for X then marks Y.
			if( !thisCell.needsUpdating() ) {
				String refs = thisCell.getCellReferences();
				if( refs != null ) {
					StringTokenizer strefs = new StringTokenizer( refs, "," );
					while( strefs.hasMoreTokens() )
					{
						String s = strefs.nextToken();
						if( s.contains( ":" ) )
						{
							StringTokenizer st = new StringTokenizer( s, ":" );
							String start = st.nextToken();
							String end = st.nextToken();
							try
							{
								int r1 = decodeRow( context, start );
								int c1 = decodeCol( context, start );
								int r2 = decodeRow( context, end );
								int c2 = decodeCol( context, end );
								// Ranges may be written either way round, so B3:A1 is normalised
								// to rows 0..2 and columns 0..1 before the test.
								if( r1 > r2 )
								{
									int temp = r1;
									r1 = r2;
									r2 = temp;
								}
								if( c1 > c2 )
								{
									int temp = c1;
									c1 = c2;
									c2 = temp;
								}
								for( int r3 = r1; r3 <= r2; r3++ )
								{
									for( int c3 = c1; c3 <= c2; c3++ )
									{
										if( r == r3 && c == c3 )
										{
											thisCell.setNeedsUpdating();
											// [call itself recursively so that all the cells that reference this cell, as a reference themselves, then become set as calculate again]
											setNeedsUpdatingForCellsReferencing( context, rc[ 0 ], rc[ 1 ] );
											sheetview.shouldUpdate = true;
											// Once this cell is marked, its remaining references
											// need no check.
											continue nextCell;
										}
									}
								}
							}
							catch( CellReferenceException cre ) {}
						}
						else if( s.equals( cellname ) ) {
							thisCell.setNeedsUpdating();
							// [call itself recursively so that all the cells that reference this cell, as a reference themselves, then become set as calculate again]
							setNeedsUpdatingForCellsReferencing( context, rc[ 0 ], rc[ 1 ] );
							sheetview.shouldUpdate = true;
							break;
						}
					}
				}
			}
		}
	}
	
	// sets the given row to row
	public void setRow( int r, Row row ) {
		if( r < 0 || r >= numRows )
			return;
		rows[ r ] = row;
		dataChanged = true;
	}
	
	// sets the background colour of the given row
	public void setRowBackColour( int r, int colour, Context context ) {
		Row row = getRow( r );
		if( row == null ) {
			row = new Row( r );
		}
		row.setBackcolour( colour );
		if( row.isDefaults( this ) )
			row = null;
		setRow( r, row );
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setBackground( r, c, colour, context );
		}
	}
	
	// sets the flags of the given row
	public void setRowFlags( int r, int flags, Context context ) {
		Row row = getRow( r );
		if( row == null ) {
			row = new Row( r );
		}
		row.setFlags( flags );
		if( row.isDefaults( this ) )
			row = null;
		setRow( r, row );
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setFlags( r, c, flags, context );
		}
	}
	
	// sets the height of the given row && returns whether it was set to the
	// requested height (or just to the minimum or maximum possible) or not
	public boolean setRowHeight( int r, int height ) {
		Row row = getRow( r );
		if( row == null )
			row = new Row( r );
		boolean ret;
		// Heights are clamped to 30..max_height, returning false when clamped.
		if( height < Row.min_height ) {
			row.setHeight( Row.min_height );
			ret = false;
		}
		else if( height > max_height ) {
			row.setHeight( max_height );
			ret = false;
		}
		else {
			row.setHeight( height );
			ret = true;
		}
		if( row.isDefaults( this ) )
			row = null;
		setRow( r, row );
		return ret;
	}
	
	// sets the height of the given row to the height requested (whether over the max height or not)
	// && returns whether it was set to the requested height or not
	public boolean setRowHeight( int r, int height, boolean ignoreMax ) {
		boolean ret;
		if( ignoreMax ) {
			Row row = getRow( r );
			if( row == null )
				row = new Row( r );
			row.setHeight( height );
			if( row.isDefaults( this ) )
				row = null;
			setRow( r, row );
			ret = true;
		}
		else {
			ret = setRowHeight( r, height );
		}
		return ret;
	}
	
	// sets the text alignment of the given row
	public void setRowTextAlignment( int r, int align, Context context ) {
		Row row = getRow( r );
		if( row == null )
			row = new Row( r );
		row.setTextalignment( align );
		if( row.isDefaults( this ) )
			row = null;
		setRow( r, row );
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setTextAlignment( r, c, align, context );
		}
	}
	
	// sets the text colour of the given row
	public void setRowTextColour( int r, int colour, Context context ) {
		Row row = getRow( r );
		if( row == null )
			row = new Row( r );
		row.setTextcolour( colour );
		if( row.isDefaults( this ) )
			row = null;
		setRow( r, row );
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setTextColour( r, c, colour, context );
		}
	}
	
	// sets the text size of the given row
	public void setRowTextSize( int r, int size, Context context ) {
		for( int c = 0; c < numCols; c ++ ) {
			Cell cell = getCell( r, c, true );
			if( cell != null )
				setTextSize( r, c, size, context );
		}
		Row row = getRow( r );
		if( row == null )
			row = new Row( r );
		row.setTextsize( size );
		if( row.isDefaults( this ) )
			row = null;
		setRow( r, row );
	}
	
	// sets the text alignment of the given cell
	public void setTextAlignment( int r, int c, int align, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setTextalignment( align );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// sets the text colour of the cell at ( row, col ). adds the cell to "used" when necessary
	public void setTextColour( int r, int c, int colour, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setTextcolour( colour );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// sets the text size of the cell at ( row, col ). adds the cell to "used" when necessary
	public void setTextSize( int r, int c, int size, Context context ) {
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setTextsize( size );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
	}
	
	// sets the value of the given cell to value
	public void setValue( Context context, int r, int c, String value, ArrayList<Token> tokenList ) {
		setValue( context, r, c, value, tokenList, true );
	}
	
	public void setValue( Context context, int r, int c, String value, ArrayList<Token> tokenList, boolean isFinal ) {
		// Only negative indices stop here. Indices past the grid reach setCell, which ignores
		// them.
		if( r < 0 || c < 0 )
			return;
		Cell cell = getCell( r, c, true );
		if( cell == null ) {
			cell = new Cell( context, r, c, getRow( r ), getColumn( c ) );
		}
		cell.setValue( value, tokenList, context );
		if( cell.isDefaults( this ) )
			cell = null;
		setCell( r, c, cell );
		// now, if isFinal, then we need to markForRecalculate every cell that refers to this cell
		if( isFinal ) {
			// With isFinal false dependents are not marked, as when calculateDisplayValues stores
			// a trimmed value.
			setNeedsUpdatingForCellsReferencing( context, r, c );
		}
	}
	
	// sorts used in order of column
	public ArrayList<int[]> sortUsedByCol() {
		// Insertion sort into a new list, quadratic in the number of used cells. The int[] entries
		// are shared with used; only the list is new.
		ArrayList<int[]> ret = new ArrayList<int[]>();
		for( int[] rc: used ) {
			int j;
			for( j = 0; j < ret.size(); j++ ) {
				int[] comp = ret.get( j );
				if( rc[ 1 ] <= comp[ 1 ] )
					break;
			}
			ret.add( j, rc );
		}
		return ret;
	}
	
	// sorts used in order of row
	public ArrayList<int[]> sortUsedByRow() {
		ArrayList<int[]> ret = new ArrayList<int[]>();
		for( int[] rc: used ) {
			int j;
			for( j = 0; j < ret.size(); j++ ) {
				int[] comp = ret.get( j );
				if( rc[ 0 ] <= comp[ 0 ] )
					break;
			}
			ret.add( j, rc );
		}
		return ret;
	}
	
	public String updateFormula( Context context, String formula, int origR, int origC, int newR, int newC ) {
		// no need to update anything - it's a cell with a value - moving is ok
		if( !formula.startsWith( "=" ) )
			return formula;
		// otherwise, update the references in the formula
		StringBuilder newFormula = new StringBuilder();
		newFormula.append( "=" );
		try {
			// parse returns an array whose first element is the token list.
			ArrayList<Token> tokens = Parser.parse( context, formula )[ 0 ];
			for( Token token: tokens ) {
				if( token.getType() == Token.TYPE_REFERENCE ) // a single reference
					newFormula.append( updateReference( context, token.getValue( context ), origR, origC, newR, newC ) );
				else if( token.getType() == Token.TYPE_RANGE ) { // a range
					String ref = token.getValue( context );
					StringTokenizer st = new StringTokenizer( ref, ":" );
					String ref1 = updateReference( context, st.nextToken(), origR, origC, newR, newC );
					String ref2 = updateReference( context, st.nextToken(), origR, origC, newR, newC );
					ref = ref1 + ":" + ref2;
					newFormula.append( ref );
				}
				else if( token.getType() == Token.TYPE_STRING ) { // a string
					// The token value is wrapped in quotes again so the rebuilt formula keeps it
					// as a string literal.
					newFormula.append( '"' ).append( token.getValue( context ) ).append( '"' );
				}
				else
					newFormula.append( token.getValue( context ) );
			}
		}
		catch( ParserException e ) { // leave the formula alone
			// On a parse error the formula is returned unchanged.
			return formula;
		}
		formula = newFormula.toString();
		return formula;
	}
	
	// updates all cells' formulae after any change. especially after inserting or deleting rows or columns
	public void updateFormulae( Context context, int subtype, int ancor, int moveBy, boolean isInsert ) {
		ArrayList<Token> tokens = null;
		for( int[] rc: used ) {
			String formula = getValue( context, rc[ 0 ], rc[ 1 ] );
			if( !formula.startsWith( "=" ) ) {
				continue;
			}
			// otherwise, update the references in the formula
			StringBuilder newFormula = new StringBuilder(); // need to update it
			newFormula.append( "=" );
			try {
				tokens = Parser.parse( context, formula )[ 0 ];
				for( Token token: tokens ) {
					if( token.getType() == Token.TYPE_REFERENCE ) // a single reference
						newFormula.append( updateReference( context, token.getValue( context ), subtype, ancor, moveBy, isInsert ) );
					else if( token.getType() == Token.TYPE_RANGE ) { // a range
						String ref = token.getValue( context );
						StringTokenizer st = new StringTokenizer( ref, ":" );
						String ref1 = updateReference( context, st.nextToken(), subtype, ancor, moveBy, isInsert );
						String ref2 = updateReference( context, st.nextToken(), subtype, ancor, moveBy, isInsert );
						ref = ref1 + ":" + ref2;
						newFormula.append( ref );
					}
					else if( token.getType() == Token.TYPE_STRING ) { // a string
						newFormula.append( '"' ).append( token.getValue( context ) ).append( '"' );
					}
					else
						newFormula.append( token.getValue( context ) );
				}
			}
			catch( ParserException e ) { // leave a formula that does not parse alone, as updateFormula does
				log( "moveCell() - error: " + e.getMessage() );
				continue;
			}
			// This loop walks used itself, so setValue here has to keep the cell in its slot. A
			// cell added or removed would break the iteration.
			setValue( context, rc[ 0 ], rc[ 1 ], newFormula.toString(), tokens );
		}
	}
	
	private String updateReference( Context context, String ref, int subtype, int ancor, int moveBy, boolean isInsert ) {
		try {
			int r = decodeRow( context, ref );
			int c = decodeCol( context, ref );
			if( subtype == SheetView.Selection.TYPE_ROW ) {
				if( isInsert ) {
					// Rows in names count from 1, so row index r appears as r + 1. Example:
					// inserting 3 rows at ancor 5 turns B12 (r 11) into B15, while B5 (r 4) is
					// left alone.
					if( r >= ancor ) {
						int oldr = r + 1;
						int newr = r + moveBy + 1;
						ref = ref.replace( oldr + "", newr + "" );
					}
				}
				else {
					// Example, deleting 3 rows at ancor 5 (rows 6 to 8 as shown): B7 becomes
					// B#REF, which later fails to decode, and B10 becomes B7.
					int oldr = r + 1;
					if( r >= ancor && r < ancor + moveBy )
						ref = ref.replace( oldr + "", refError );
					else if( r >= ancor + moveBy ) {
						int newr = r + 1 - moveBy;
						ref = ref.replace( oldr + "", newr + "" );
					}
				}
			}
			else if( subtype == SheetView.Selection.TYPE_COL ) {
				if( isInsert ) {
					if( c >= ancor ) {
						String oldcs = SheetView.colName( c );
						int newc = c + moveBy;
						String newcs = SheetView.colName( newc );
						ref = ref.replace( oldcs, newcs );
					}
				}
				else {
					String oldcs = SheetView.colName( c );
					if( c >= ancor && c < ancor + moveBy )
						ref = ref.replace( oldcs, refError );
					else if( c >= ancor + moveBy ) {
						int newc = c - moveBy;
						String newcs = SheetView.colName( newc );
						ref = ref.replace( oldcs, newcs );
					}
				}
			}
			else {
				log( "    wrong subtype: " + subtype );
			}
		}
		catch( CellReferenceException cre ) { // it shouldn't have been possible for this to have occurred in the first place so it shouldn't occur now
			log( "updateReference() - error [which shouldn't have happened!]: " + cre.getMessage() );
		}
		return ref;
	}
	
	private String updateReference( Context context, String ref, int origR, int origC, int newR, int newC ) {
		try {
			int r = decodeRow( context, ref );
			int c = decodeCol( context, ref );
			// check whether the column or the row is fixed with a $ (e.g. $A4 or A$4)
			boolean staticCol = ref.trim().startsWith( "$" );
			boolean staticRow = false;
			for( int i = 1; i < ref.length(); i++ )
			{
				if( ref.charAt( i ) == '$' )
				{
					staticRow = true;
					break;
				}
				else if( ref.charAt( i ) >= '0' && ref.charAt( i ) <= '9' )
				{
					staticRow = false;
					break;
				}
			}
			if( !staticRow )
				ref = ref.replace( "" + ( r + 1 ), "" + ( r + 1 + newR - origR ) );
			if( !staticCol )
				ref = ref.replace( SheetView.colName( c ), SheetView.colName( c + newC - origC ) );
		}
		catch( CellReferenceException cre ) {}
		// now check to make sure that the new reference is still valid
		try {
			decodeRow( context, ref );
			decodeCol( context, ref );
		}
		// if it is not, make the reference refError (#REF)
		catch( CellReferenceException cre ) {
			ref = refError;
		}
		return ref;
	}
}
