package org.zalvivio.spreadsheet.data;

import android.content.Context;

/**
 * A 2-D array of cells representing the clipboard contents: cell, row, column or range.  Only a single
 * instance can be used.<br>
 * There is one persistent clipboard array to cut down on memory usage.
 */
public class Clipboard
{
	
	// Debugging:
	public static boolean debug = false;
	
	// Type static values:
	public static int TYPE_NONE = -1;
	public static int TYPE_CELL = 1;
	public static int TYPE_RANGE = 2;
	
	/**
	 * All state is static, so each copy replaces the whole clipboard, including its type, origin
	 * and size.
	 */
	private static int type = TYPE_NONE;
	
	private static int row = -1, col = -1;
	private static Cell[][] cells;
	private static int numrows = -1, numcols = -1;
	
	/**
	 * Stores information about a cell in the clipboard.
	 * @param context
	 * @param row
	 * @param col
	 * @param data
	 */
	public static void copy(Context context, int row, int col, Data data)
	{
		// A single cell is stored as a 1x1 range.
		copy(context, row, col, row, col, data);
	}
	
	/**
	 * Stores information about a cell in the clipboard.
	 * @param context
	 * @param row
	 * @param col
	 * @param data
	 * @param valuesOnly just copies the value but not formulas etc.
	 */
	public static void copy(Context context, int row, int col, Data data, boolean valuesOnly)
	{
		copy(context, row, col, row, col, data, valuesOnly);
	}

	/**
	 * Stores information about a range of cells in the clipboard.
	 * @param context
	 * @param startRow
	 * @param startCol
	 * @param endRow
	 * @param endCol
	 * @param data
	 */
	public static void copy(Context context, int startRow, int startCol, int endRow, int endCol, Data data)
	{
		copy(context, startRow, startCol, endRow, endCol, data, false);
	}

	/**
	 * Stores information about a range of cells in the clipboard.
	 * @param context
	 * @param startR
	 * @param startC
	 * @param endR
	 * @param endC
	 * @param data
	 * @param valuesOnly just copies the value but not formulas etc.
	 */
	public static void copy(Context context, int startR, int startC, int endR, int endC, Data data, boolean valuesOnly)
	{
		// Set the type:
		if (startR == endR && startC == endC)
		{
			// Single cell
			type = TYPE_CELL;
		}
		else
		{
			// Could be column or row even
			type = TYPE_RANGE;
		}
		
		// Initial row and column:
		row = startR;
		col = startC;
		
		// Number of rows and columns:
		numrows = endR - startR + 1;
		numcols = endC - startC + 1;
		
		// Create array:
		cells = new Cell[numrows][numcols];
		
		// Copy it across.
		for (int r=startR; r<=endR; r++)
		{
			for (int c=startC; c<=endC; c++)
			{
				Cell cell = data.getCell(r, c, true);
				if (cell != null)
				{
					// Copies keep their source row and column; getRow()/getCol() give the origin
					// for paste offsets.
					cells[r-startR][c-startC] = new Cell(context, r, c, cell);
					if (valuesOnly)
					{
						// Replaces the formula text with its last computed display value, which
						// setValue then re-types.
						cells[r-startR][c-startC].setValue(cell.getDisplayValue(), cell.getTokenList(), context);
					}
				}
				else
				{
					// Array slots start as null; set explicitly for positions with no cell.
					cells[r-startR][c-startC] = null;
				}
			}
		}
	}
	
	/**
	 * Stores information about an entire column in the clipboard.
	 * @param context
	 * @param col
	 * @param data
	 */
	public static void copyColumn(Context context, int col, Data data)
	{
		// Covers rows 0 to getNumRows()-1 of the column.
		copy(context, 0, col, data.getNumRows()-1, col, data);
	}
	
	/**
	 * Stores information about an entire column in the clipboard.
	 * @param context
	 * @param col
	 * @param data
	 * @param valuesOnly just copies the value but not formulas etc.
	 */
	public static void copyColumn(Context context, int col, Data data, boolean valuesOnly)
	{
		copy(context, 0, col, data.getNumRows()-1, col, data, valuesOnly);
	}

	/**
	 * Stores information about an entire row in the clipboard.
	 * @param context
	 * @param row
	 * @param data
	 */
	public static void copyRow(Context context, int row, Data data)
	{
		copy(context, row, 0, row, data.getNumCols()-1, data);
	}
	
	/**
	 * Stores information about an entire row in the clipboard.
	 * @param context
	 * @param row
	 * @param data
	 * @param valuesOnly just copies the value but not formulas etc.
	 */
	public static void copyRow(Context context, int row, Data data, boolean valuesOnly)
	{
		copy(context, row, 0, row, data.getNumCols()-1, data, valuesOnly);
	}
	
	/**
	 * Gets the cell at the given r,c in the clipboard array
	 * @param r
	 * @param c
	 * @return the cell at r,c in the clipboard. null if the cell did not exist in the original array
	 */
	public static Cell getCell(int r, int c)
	{
		// Indices are relative to the copied block, 0..numrows-1 and 0..numcols-1. Before any copy
		// the array is null.
		return cells[r][c];
	}
	
	/**
	 * @return the column
	 */
	public static int getCol()
	{
		return col;
	}
	
	/**
	 * @return the number of columns
	 */
	public static int getNumCols()
	{
		return numcols;
	}
	
	/**
	 * @return the number of rows
	 */
	public static int getNumRows()
	{
		return numrows;
	}

	/**
	 * @return the row
	 */
	public static int getRow()
	{
		return row;
	}

	/**
	 * @return the type
	 */
	public static int getType()
	{
		return type;
	}
	
}
