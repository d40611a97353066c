/*
 * Draws a scrollable, zoomable spreadsheet grid onto a canvas and turns touches, keys and edit-box
 * text into selection changes and edits of a Data model. Drawing, hit-testing and cell-to-pixel
 * mapping all walk rows and columns from firstRow and firstCol (or from 0 when the first row or
 * column is frozen), adding scaled heights and widths to a running position. The inner Selection
 * holds what is selected, binds the edit box, numpad and buttons, and re-parses formulas as they
 * are typed to colour references. FlingRunnable replays Scroller positions through onScroll, and
 * FunctionArrayAdapter lists functions to insert.
 */
package org.zalvivio.spreadsheet.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.SpreadSheet;
import org.zalvivio.spreadsheet.SpreadSheetException;
import org.zalvivio.spreadsheet.activity.CellSettingsMenu;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.data.Cell;
import org.zalvivio.spreadsheet.data.CellReferenceException;
import org.zalvivio.spreadsheet.data.CellSettings;
import org.zalvivio.spreadsheet.data.Column;
import org.zalvivio.spreadsheet.data.Data;
import org.zalvivio.spreadsheet.data.InsertException;
import org.zalvivio.spreadsheet.data.Row;
import org.zalvivio.spreadsheet.parser.Function;
import org.zalvivio.spreadsheet.parser.Parser;
import org.zalvivio.spreadsheet.parser.ParserException;
import org.zalvivio.spreadsheet.parser.Token;
import org.zalvivio.spreadsheet.settings.Settings;

/**
 * One object is its own gesture, focus and key listener, so the GestureDetector built in the
 * constructor calls back into the on* methods below, and each new instance replaces the one
 * returned by getInstance.
 */
public class SheetView extends View implements GestureDetector.OnGestureListener, View.OnFocusChangeListener,
	View.OnKeyListener {

	private static final boolean debug = false;

	/**
	 * Overwritten by every constructor call, so getInstance returns the most recently built view,
	 * or null before any.
	 */
	private static SheetView instance;

	/**
	 * Rebuilt at the start of each setSettings call with the selection fields and the version
	 * string, then extended with one line per row, column or cell that call touches; public and
	 * static so it can be read after an exception.
	 */
	public static String onExceptionHandledGetExtraInfo;

	// colours used to highlight the cells referenced by a formula
	public static int[] cellhighlights = { -65536, -11698945, -16711936, -16711681, -65281, -256, -30584, -7798904,
		-7829249, -120, -30465, -7798785 };

	/**
	 * Set to true by onDown and to false when a fling starts; FlingRunnable.run checks it after
	 * every step, so any new touch ends a running fling at its next frame.
	 */
	private boolean shouldStopFling;

	/**
	 * These five setters pass the views on to the Selection. They must all be called before a
	 * cell, row or column is selected, because Selection methods use cellvalue, numpad and the
	 * buttons directly.
	 */
	public void setEditText(MyEditText cellvalue) {
		selection.setEditText(cellvalue);
	}

	public void setNumPad(NumPad numpad) {
		this.selection.setNumPad(numpad);
	}

	public void setFunctionButton(ImageView iv) {
		selection.setFunctionButton(iv);
	}

	public void setLeftButton(ImageView iv) {
		selection.setLeftButton(iv);
	}

	public void setRightButton(ImageView iv) {
		selection.setRightButton(iv);
	}

	/**
	 * Reference to the main activity (initially null!)
	 */
	public Sheet context = null;

	/**
	 * Built in the constructor with the row and column counts from the layout attributes and a
	 * reference back to this view.
	 */
	private Data data = null;
	// rows over which we display
	private int rows = 0;
	// columns over which we display
	private int cols = 0;
	// first one to show
	private int firstRow = 0;
	// first one to show
	private int firstCol = 0;
	// Paint for the background
	private Paint sheet_background = new Paint();
	// Paint for drawing the lines
	private Paint line_colour = new Paint();
	// Paint for drawing the column headings
	private Paint column_header_line_colour = new Paint();

	/**
	 * Reused by onDraw for the selection rectangle; it is reset to zero at each draw and then set
	 * from pixel coordinates, so no Rect is allocated per frame.
	 */
	private Rect selectRect = null;

	private GestureDetector gestureScanner = null;

	private FlingRunnable flingrunnable = null;

	public Selection selection = null;
	// used for dragging to scroll the table
	private float scrollX = 0;
	/**
	 * Together with scrollX, holds drag distance in scaled pixels that has not yet moved the view;
	 * onScroll steps firstRow or firstCol by one and resets the matching value to 0 once it passes
	 * the height or width of the edge row or column.
	 */
	private float scrollY = 0;
	// Whether the data needs to be updated - eg. because a formula was changed
	// so that values of dependent formulas need to be updated
	public boolean shouldUpdate = false;
	// While resizing, the cell contents and the selection are not drawn
	public boolean isResizing = false;

	/**
	 * Created by openFunctionList and dismissed by FunctionArrayAdapter.onClick once a function is
	 * inserted.
	 */
	private Dialog functionDialog = null;

	/**
	 * Created at the end of insertDelete; each click handler in that dialog dismisses it after its
	 * work.
	 */
	private Dialog insertdeleteDialog = null;

	/**
	 * The paints are fields reset or recoloured inside onDraw, so a frame allocates no Paint
	 * objects; header is reset at the start of each draw and its colour follows
	 * Data.defaultTextColour.
	 */
	private Paint header = new Paint();

	/**
	 * Sized with the largest entry of R.array.sizes so its font metrics give one baseline offset
	 * used for every cell's text.
	 */
	private Paint extraLarge = new Paint();

	/**
	 * Fill paint for cell backgrounds; only its colour changes between cells.
	 */
	private Paint p = new Paint();

	/**
	 * Text paint for cell values; reset for each cell because bold, skew, strike-through and
	 * underline flags would otherwise carry over to the next cell.
	 */
	private Paint textTile = new Paint();

	/**
	 * Paint for the selection rectangle, coloured from R.color.select_colour at each draw.
	 */
	private Paint selected = new Paint();

	/**
	 * Outline paint for cells referenced by the formula being edited; its colour is set per
	 * reference from cellhighlights.
	 */
	private Paint colour = new Paint();

	/**
	 * The context must be the Sheet activity, or the cast fails. "rows" and "cols" are read as
	 * un-prefixed layout attributes, defaulting to 500 and 104. The intent extra
	 * "org.zalvivio.spreadsheet.action" chooses between loading a file, a CSV, a URI or
	 * starting a new sheet.
	 */
	public SheetView(Context context, AttributeSet attributes) {
		super(context, attributes);
		// Set first, so getInstance already returns this view while the loading code below runs.
		instance = this;
		Resources res = this.getResources();
		this.context = (Sheet) context;

		// Read with a null namespace, so the layout must carry plain "rows" and "cols" attributes
		// for the defaults to be overridden.
		rows = attributes.getAttributeIntValue(null, "rows", Data.defaultNumRows);
		cols = attributes.getAttributeIntValue(null, "cols", Data.defaultNumCols);

		data = new Data(rows, cols, this);

		// The zoom level from settings is applied before anything is measured or drawn, since
		// every pixel position in this class is multiplied by it.
		Multiplier.setMultiplier(Settings.getZoomLevel(context));

		selectRect = new Rect();
		// The inner Selection needs this view as its enclosing instance; its views stay null until
		// the setters run.
		selection = this.new Selection();
		// Makes the first onDraw recalculate display values if any used cell reports that it needs
		// updating.
		shouldUpdate = true;

		gestureScanner = new GestureDetector(context, this);
		flingrunnable = new FlingRunnable(context);

		setOnKeyListener(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The view asks for focus and listens for focus changes so onFocusChange can pass focus on
		// to the cell edit box when a cell is selected.
		requestFocus();

		this.setOnFocusChangeListener(this);

		// Do we want to load a file, or create a new one?
		String action = this.context.getIntent().getStringExtra(Sheet.actionKey);
		// The intent extra chooses a branch: native file, CSV file, a URI, or otherwise a new
		// sheet. A SpreadSheetException in any load is reported through throwError and the
		// constructor returns at once, which also skips registering the pinch-zoom listener at the
		// end.
		if (Sheet.actionLoad.equals(action)) {
			// Load a file
			String filename = this.context.getIntent().getStringExtra(Sheet.fileNameKey);
			String folder = this.context.getIntent().getStringExtra(Sheet.folderKey);
			// With no filename the load dialog is shown instead, and the action extra is removed
			// so that a later construction from the same intent takes the new-sheet branch.
			if (filename == null || "".equals(filename)) {
				this.context.showDialog(Sheet.DIALOG_LOADFILE);
				// Remove the loading action...
				this.context.getIntent().removeExtra(Sheet.actionKey);
			} else {
				try {
					// The filename is stored on the data before loading, so the loaded sheet keeps
					// its name and folder.
					this.data.setFilename(filename, folder);
					this.context.loadFile(filename, folder, this.data);
					shouldUpdate = true;
				} catch (SpreadSheetException e) {
					this.context.throwError(e.getMessage());
					return;
				}
			}
		} else if (Sheet.actionLoadCSV.equals(action)) {
			// Load a CSV file
			String filename = this.context.getIntent().getStringExtra(Sheet.fileNameKey);
			String folder = this.context.getIntent().getStringExtra(Sheet.folderKey);
			// Same pattern as the native load, but the dialog shown is the import dialog.
			if (filename == null || "".equals(filename)) {
				this.context.showDialog(Sheet.DIALOG_IMPORT);
				// Remove the loading action...
				this.context.getIntent().removeExtra(Sheet.actionKey);
			} else {
				try {
					// The CSV extension string is removed only at the end of the name (the "$"
					// anchor), so the sheet takes the base name; the extension string is used as a
					// regular expression, so any regex characters in it act as such.
					this.data.setFilename(filename.replaceAll(res.getString(R.string.fileExtCSV) + "$", ""), folder);
					this.context.loadCSVFile(filename, "", this.data, context);
					shouldUpdate = true;
				} catch (SpreadSheetException e) {
					this.context.throwError(e.getMessage());
					return;
				}
			}
		} else if (Sheet.actionLoadURI.equals(action)) {
			// Load a URI
			Uri uri = this.context.getIntent().getParcelableExtra(Sheet.uriKey);
			if (uri.getScheme().equals("file")) {
				// Grab the folder and filename
				List<String> paths = uri.getPathSegments();
				StringBuilder foldersb = new StringBuilder();
				for (int i = 0; i < paths.size() - 1; i++) {
					foldersb.append("/");
					foldersb.append(paths.get(i));
				}
				String folder = foldersb.toString();
				String filename = uri.getLastPathSegment();

				if (filename == null || "".equals(filename)) {
					String error = res.getString(R.string.unableToLoadCSV);
					this.context.throwError(error);
					return;
				} else {
					// Load the file now
					try {
						// The file's ending picks the loader: the CSV extension first, then the
						// native extension; any other ending is reported as an unknown file type.
						if (filename.endsWith(res.getString(R.string.fileExtCSV))) {
							this.data.setFilename(filename.replaceAll(res.getString(R.string.fileExtCSV) + "$", ""), folder);
							this.context.loadCSVFile(filename, folder, this.data, context);
							shouldUpdate = true;
						} else if (filename.endsWith(res.getString(R.string.fileExt))) {
							this.data.setFilename(filename.replaceAll(res.getString(R.string.fileExt) + "$", ""), folder);
							this.context.loadFile(filename, folder, this.data);
							shouldUpdate = true;
						} else {
							String error = res.getString(R.string.unknownFileType);
							this.context.throwError(error);
							return;
						}
					} catch (SpreadSheetException e) {
						this.context.throwError(e.getMessage());
						return;
					}
				}
			} else if (uri.getScheme().equals("content")) {
				// The stream is closed on every path.
				try (InputStream is = context.getContentResolver().openInputStream(uri)) {
					StringBuilder sb = new StringBuilder();
					while (true) {
						try {
							// Each pass reads as many bytes as available() reports and stops when
							// it reports 0; the bytes are decoded with the platform default
							// charset.
							int i = is.available();
							if (i == 0)
								break;
							byte[] bytes = new byte[i];
							for (int b = 0; b < bytes.length; b++)
								bytes[b] = 0;
							is.read(bytes);
							sb.append(new String(bytes));
						} catch (IOException ioe) {
							this.context.throwError(ioe.getMessage());
							return;
						}
					}
					try {
						// The text is first tried as the native format and only if that throws as
						// CSV; the CSV error is the one reported when both fail.
						this.context.loadFile(new StringReader(sb.toString()), this.data);
					} catch (SpreadSheetException e1) {
						try {
							this.context.loadCSVFile(new StringReader(sb.toString()), this.data, context);
						} catch (SpreadSheetException e2) {
							this.context.throwError(e2.getMessage());
							return;
						}
					}
					// No filename is taken from a content URI, so the filename dialog follows a
					// successful load.
					this.context.showDialog(Sheet.DIALOG_FILENAME);
				} catch (IOException e1) {
					this.context.throwError(e1.getMessage());
					return;
				}
			}
		} else {
			// Create a new spreadsheet
			String filename = data.getFilename();
			if (filename == null || "".equals(filename)) {
				this.context.showDialog(Sheet.DIALOG_FILENAME);
			}
		}

		// Pinch zoom uses multi-pointer MotionEvent calls, so the listener is only installed from
		// the ECLAIR API level on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			OnTouchListener gestureListener = new OnTouchListener() {
				static final int NONE = 0;
				static final int ZOOM = 1;
				// mode becomes ZOOM only while a second finger is down more than 10 px from the
				// first; multiplier and oldDist are the zoom level and finger spacing captured
				// when the pinch starts.
				int mode = NONE;
				float multiplier = 1;
				float oldDist = 1f;

				@SuppressLint("InlinedApi")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// Lifting a finger ends the zoom and clears isResizing; the redraw brings back
					// the cell contents and selection that onDraw skips while resizing.
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;
						isResizing = false;
						invalidate();
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						oldDist = spacing(event);
						// Spacings of 10 px or less are ignored, so the later ratio newDist /
						// oldDist never divides by a tiny start distance.
						if (oldDist > 10) {
							mode = ZOOM;
							multiplier = Multiplier.getMultiplierNoScale();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (mode == ZOOM) {
							float newDist = spacing(event);
							if (newDist > 10f) {
								// The scale is relative to the start of the pinch, not the last
								// move: with a starting multiplier of 1.2 and fingers going from
								// 100 px to 150 px apart, scale is 1.5 and the new multiplier 1.8.
								float scale = newDist / oldDist;
								Multiplier.setMultiplier(multiplier * scale);
								// shouldUpdate is cleared so no recalculation runs mid-pinch, and
								// isResizing makes onDraw draw only the grid lines and headers.
								shouldUpdate = false;
								isResizing = true;
								invalidate();
							}
						}
						break;
					}
					// Returning false passes every event on to onTouchEvent and so to the gesture
					// detector, which keeps taps and scrolling working alongside the pinch.
					return false; // indicate event was not handled
				}
			};

			setOnTouchListener(gestureListener);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// no flinging while a row or column is being resized
		if (selection.type == Selection.TYPE_COL || selection.type == Selection.TYPE_ROW)
			return false;

		// The detector's float velocities are truncated to ints; FlingRunnable ignores a fling
		// with both velocities at zero.
		flingrunnable.startUsingVelocity((int) velocityX, (int) velocityY);
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Whenever the sheet view gains or loses focus while a single cell is selected, focus is
		// pushed to the cell edit box.
		if (selection.type == Selection.TYPE_CELL) {
			selection.cellvalue.requestFocus();
		}
	}

	public void haptic() {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A 30 ms vibration, used as feedback for long presses, function opening and cursor-button
		// moves.
		v.vibrate(30);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Any new touch stops a running fling; returning true is needed so the GestureDetector
		// goes on to report scrolls, taps and long presses for this gesture.
		shouldStopFling = true;
		return true;
	}

	/**
	 * Row numbers shown are 1-based: (0, 0) gives "A1" and row 4, column 27 gives "AB5".
	 */
	public static String cellName(int row, int col) {
		return colName(col) + (row + 1);
	}

	/**
	 * Produces one or two letters: col 0 gives "A" (the blank first char is trimmed), 25 gives
	 * "Z", 26 gives "AA", 27 "AB", and 52 gives (52 - 26) / 26 = 1 for "B" plus 52 % 26 = 0 for
	 * "A", so "BA".
	 */
	public static String colName(int col) {
		char lastChar = (char) (col % 26);
		lastChar = (char) (lastChar + 'A');

		char firstChar = ' ';
		if (col > 25) {
			firstChar = (char) ((col - 26) / 26 % 26);
			firstChar = (char) (firstChar + 'A');
		}
		return ("" + firstChar + lastChar).trim();
	}

	/**
	 * The body is empty, so every log message in this class is discarded.
	 */
	private void log(String message) {
	}

	public static int min(int a, int b) {
		// On equal inputs b is returned, which gives the same value.
		return (a >= b) ? b : a;
	}

	/**
	 * Repeats onDraw's walk: rows start below the column header and each adds its scaled height.
	 * With the first row frozen the loop visits row 0 and then jumps to firstRow (by setting r to
	 * firstRow - 1 before r++), so with firstRow 5 the rows tried are 0, 5, 6 and so on.
	 */
	private int[] findCellFromXY(int tapx, int tapy) {
		// finds the [row, column] of the point tapx, tapy
		// -1 is returned for a row or column past the edge of the screen
		float multiplier = Multiplier.getMultiplier(context);

		int lastY = (int) (Data.col_header_height * multiplier);
		int r;

		int height = this.getHeight();
		boolean frozenRowHandled = false;
		for (r = (data.freezeFirstRow ? 0 : firstRow); r < data.getNumRows(); r++) {
			int y = (int) (lastY + (data.getRowHeight(r) * multiplier));
			// The containment test comes before the edge test, so a tap in a row cut off by the
			// bottom edge still finds that row; -1 is only returned once a row starting past the
			// tap ends below the view.
			if (lastY <= tapy && tapy < y) {
				break;
			}
			if (y > height) {
				r = -1;
				break;
			}
			lastY = y;
			// The jump happens only once, after row 0; when firstRow is 0 nothing is skipped.
			if (data.freezeFirstRow && !frozenRowHandled) {
				frozenRowHandled = true;
				if (firstRow != 0) {
					r = firstRow - 1;
				}
			}
		}

		int lastX = (int) (Data.row_header_width * multiplier);
		int c;
		int width = this.getWidth();
		boolean frozenColumnHandled = false;
		for (c = (data.freezeFirstColumn ? 0 : firstCol); c < data.getNumCols(); c++) {
			int x = (int) (lastX + (data.getColumnWidth(c) * multiplier));
			if (lastX <= tapx && tapx < x) {
				break;
			}
			if (x > width) {
				c = -1;
				break;
			}
			lastX = x;
			if (data.freezeFirstColumn && !frozenColumnHandled) {
				frozenColumnHandled = true;
				if (firstCol != 0) {
					c = firstCol - 1;
				}
			}
		}

		// If the walk runs out of rows or columns before reaching the tap, r or c ends equal to
		// the row or column count rather than -1.
		return new int[] { r, c };
	}

	/**
	 * Returns left, top, right and bottom pixels of a cell by the same walk as onDraw. Right and
	 * bottom are clamped to the view, so a cell further down than the screen collapses onto the
	 * bottom or right edge.
	 */
	private int[] findxyXYFromRC(int row, int col) {
		// x, y, X, Y
		// x,y = the top left of a cell
		// X,Y = the bottom right of a cell
		int[] xyXY = new int[4];
		xyXY[0] = 0;
		xyXY[1] = 0;
		xyXY[2] = 0;
		xyXY[3] = 0;

		int x, X, y, Y;
		float multiplier = Multiplier.getMultiplier(context);

		// For example, with a 30 px header, multiplier 1, rows of 20 px and firstRow 0, row 2
		// gives y = 70 and Y = 90, because rows 0 and 1 end at 50 and 70.
		if (row >= firstRow) {
			int height = this.getHeight();
			y = (int) (Data.col_header_height * multiplier);
			Y = (int) (Data.col_header_height * multiplier);
			boolean frozenRowHandled = false;
			for (int r = (data.freezeFirstRow ? 0 : firstRow); r <= row; r++) {
				Y = (int) (Y + (data.getRowHeight(r) * multiplier));
				if (Y > height) {
					Y = height;
				}
				if (r == row) {
					break;
				}
				y = Y;
				if (data.freezeFirstRow && !frozenRowHandled) {
					frozenRowHandled = true;
					if (firstRow != 0) {
						r = firstRow - 1;
					}
				}
			}
		} else {
			// A row scrolled above firstRow gets zero height at the top of the data area, or just
			// below row 0 when that row is frozen; row 0's height is added here without the
			// multiplier.
			if (this.data.freezeFirstRow && row != 0) {
				y = (int) (Data.col_header_height * multiplier) + this.data.getRowHeight(0);
				Y = (int) (Data.col_header_height * multiplier) + this.data.getRowHeight(0);
			} else {
				y = (int) (Data.col_header_height * multiplier);
				Y = (int) (Data.col_header_height * multiplier);
			}
		}

		if (col >= firstCol) {
			int width = this.getWidth();
			x = (int) (Data.row_header_width * multiplier);
			X = (int) (Data.row_header_width * multiplier);
			boolean frozenColumnHandled = false;
			// Row headers are 40 pixels wide
			for (int c = (data.freezeFirstColumn ? 0 : firstCol); c <= col; c++) {
				X = (int) (X + (data.getColumnWidth(c) * multiplier));
				if (X > width) {
					X = width;
				}
				if (c == col) {
					break;
				}
				// In this loop the frozen jump comes before x = X, which leaves the same left edge
				// as the row loop's order.
				if (data.freezeFirstColumn && !frozenColumnHandled) {
					frozenColumnHandled = true;
					if (firstCol != 0) {
						c = firstCol - 1;
					}
				}
				x = X;
			}
		} else {
			// Columns left of firstCol collapse the same way as rows above firstRow, to the right
			// of the row header or of a frozen column 0.
			if (this.data.freezeFirstColumn && col != 0) {
				x = (int) (Data.row_header_width * multiplier) + this.data.getColumnWidth(0);
				X = (int) (Data.row_header_width * multiplier) + this.data.getColumnWidth(0);
			} else {
				x = (int) (Data.row_header_width * multiplier);
				X = (int) (Data.row_header_width * multiplier);
			}
		}

		xyXY[0] = x;
		xyXY[1] = y;
		xyXY[2] = X;
		xyXY[3] = Y;

		return xyXY;
	}

	public Data getData() {
		return this.data;
	}

	/**
	 * Scrolling moves firstRow and firstCol instead of the View's own scroll position, so nothing
	 * is done here.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Both limits get the shorter side of the view: a 480 x 800 view sets each to 480.
		data.max_height = min(w, h);
		data.max_width = min(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int screenWidth = this.getWidth();
		int screenHeight = this.getHeight();
		int lastY, x, y;
		int lastRow = -1;
		int lastCol = -1;
		int lastX;
		int c, r;

		header.reset();
		float multiplier = Multiplier.getMultiplier(context);
		// The scan of used cells in shouldUpdate() only runs while the flag is set, and the flag
		// is cleared after a recalculation, so later frames draw stored display values.
		if (shouldUpdate && shouldUpdate()) {
			data.calculateDisplayValues(context);
			shouldUpdate = false;
		}
		// Now correct the colours...

		if (Data.defaultBackColour == 0) {
			sheet_background.setColor(getResources().getColor(R.color.sheet_background));
		} else {
			sheet_background.setColor(Data.defaultBackColour);
		}

		if (Data.defaultTextColour == 0) {
			line_colour.setColor(getResources().getColor(R.color.line_colour));
			header.setColor(getResources().getColor(R.color.column_header_colour));
			column_header_line_colour.setColor(getResources().getColor(R.color.column_header_line_colour));
		} else {
			line_colour.setColor(Data.defaultTextColour);
			header.setColor(Data.defaultTextColour);
			column_header_line_colour.setColor(Data.defaultTextColour);
		}

		// Fill the sheet with the default background colour;
		canvas.drawRect(0, 0, screenWidth, screenHeight, sheet_background);

		// Use the largest text size to find how far below the baseline characters can go
		int[] sizes = getResources().getIntArray(R.array.sizes);
		extraLarge.reset();
		// Taking the bottom metric of the largest size means every cell's baseline sits the same
		// distance above its bottom line, whatever its own text size.
		extraLarge.setTextSize(sizes[sizes.length - 1] * multiplier);
		Paint.FontMetrics fm = extraLarge.getFontMetrics();

		// Draw the horizontal lines
		boolean frozenRowHandled = false;
		lastY = (int) (Data.col_header_height * multiplier);
		x = (int) (Data.row_header_width * multiplier);
		// Horizontal lines are drawn from the row header to the right edge. lastRow records the
		// row whose line first passes the bottom; if every row ends on screen it stays -1, and the
		// cell and row-header loops below draw nothing.
		for (r = (data.freezeFirstRow ? 0 : firstRow); r < data.getNumRows(); r++) {
			y = (int) (lastY + (data.getRowHeight(r) * multiplier));
			canvas.drawLine(x, y, screenWidth, y, line_colour);
			if (data.freezeFirstRow && !frozenRowHandled) {
				frozenRowHandled = true;
				if (firstRow != 0) {
					r = firstRow - 1;
				}
			}
			lastY = y;
			if (lastY > screenHeight) {
				lastRow = r;
				break;
			}
		}

		// Draw the vertical lines
		boolean frozenColumnHandled = false;
		lastX = (int) (Data.row_header_width * multiplier);
		y = (int) (Data.col_header_height * multiplier);
		// Vertical lines are drawn the same way from below the column header, and lastCol is the
		// column whose line first passes the right edge.
		for (c = (data.freezeFirstColumn ? 0 : firstCol); c < data.getNumCols(); c++) {
			x = (int) (lastX + data.getColumnWidth(c) * multiplier);
			canvas.drawLine(x, y, x, screenHeight, line_colour);
			if (data.freezeFirstColumn && !frozenColumnHandled) {
				frozenColumnHandled = true;
				if (firstCol != 0) {
					c = firstCol - 1;
				}
			}
			lastX = x;
			if (lastX > screenWidth) {
				lastCol = c;
				break;
			}
		}

		// While a pinch is in progress only the grid is drawn; text measuring per cell is skipped.
		if (!isResizing) {
			// Draw the cells: background, text and borders
			frozenRowHandled = false;
			lastY = (int) (Data.col_header_height * multiplier);
			x = (int) (Data.row_header_width * multiplier);
			for (r = (data.freezeFirstRow ? 0 : firstRow); r <= lastRow; r++) {
				y = (int) (lastY + (data.getRowHeight(r) * multiplier));
				lastX = (int) (Data.row_header_width * multiplier);
				frozenColumnHandled = false;
				for (c = (data.freezeFirstColumn ? 0 : firstCol); c <= lastCol; c++) {
					x = (int) (lastX + data.getColumnWidth(c) * multiplier);
					// A cell's own background wins; only when it equals the default are its row
					// and column colours considered.
					if (data.getBackground(r, c) != Data.defaultBackColour) {
						p.setColor(data.getBackground(r, c));
						canvas.drawRect(lastX, lastY, x, y, p);
					} else {
						// no cell background, so use the one of the row and column it appears in
						int c1 = data.getRowBackColour(r);
						int c2 = data.getColumnBackColour(c);

						int colour;
						// When both row and column have a colour, each channel is averaged: a row
						// of 0xFF2040FF and a column of 0xFF6080FF give 0xFF4060FF. The alpha is
						// masked with 0xff after the shift because shifting 0xFF000000 right by 24
						// gives -1.
						if (c1 != Data.defaultBackColour && c2 != Data.defaultBackColour) {
							// average the row and column colours
							int a1 = (c1 & 0xFF000000) >> 24 & 0xff;
							int r1 = (c1 & 0x00FF0000) >> 16;
							int g1 = (c1 & 0x0000FF00) >> 8;
							int b1 = c1 & 0x000000FF;

							int a2 = (c2 & 0xFF000000) >> 24 & 0xff;
							int r2 = (c2 & 0x00FF0000) >> 16;
							int g2 = (c2 & 0x0000FF00) >> 8;
							int b2 = c2 & 0x000000FF;

							colour = (((a1 + a2) / 2) << 24) + (((r1 + r2) / 2) << 16) + (((g1 + g2) / 2) << 8)
								+ ((b1 + b2) / 2);
						} else {
							// OR-ing the two colours yields the one that is set only when the
							// other is 0.
							colour = c1 | c2;
						}

						if (colour != Data.defaultBackColour) {
							p.setColor(colour);
							log("drawing other coloured background cell");
							canvas.drawRect(lastX, lastY, x, y, p);
						}
					}

					textTile.reset();
					textTile.setTypeface(Typeface.SERIF);
					// Text colour precedence: the cell's colour, then row and column colours OR-ed
					// together, then the sheet default, then opaque black.
					if (data.getTextColour(r, c) != 0) {
						textTile.setColor(data.getTextColour(r, c));
					} else {
						int colour = data.getRowTextColour(r) | data.getColumnTextColour(c);
						if (colour != 0) {
							textTile.setColor(data.getRowTextColour(r) | data.getColumnTextColour(c));
						} else if (Data.defaultTextColour != 0) {
							textTile.setColor(Data.defaultTextColour);
						} else {
							textTile.setColor(0xFF000000);
						}
					}
					textTile.setStyle(Paint.Style.FILL);
					// A cell size of 0 means unset; rows and columns use -1 for unset. When both
					// are set they are averaged, so 12 and 18 give 15, before the multiplier is
					// applied.
					if (data.getTextSize(r, c) != 0) {
						textTile.setTextSize(data.getTextSize(r, c) * multiplier);
					} else {
						int s1 = data.getRowTextSize(r);
						int s2 = data.getColumnTextSize(c);
						int size;
						if (s1 == -1 && s2 == -1) {
							size = Data.defaultTextSize;
						} else if (s1 == -1) {
							size = s2;
						} else if (s2 == -1) {
							size = s1;
						} else {
							size = (s1 + s2) / 2;
						}
						textTile.setTextSize(size * multiplier);
					}
					// Borders take 0xf of the flags, text styles 0xf0 and the alignment 0x700. All
					// of the cell's own bits are used, but only the four border bits of the row and
					// column flags are merged in.
					int flags = data.getFlags(r, c) | (data.getRowFlags(r) & 0xf) | (data.getColumnFlags(c) & 0xf);
					textTile.setAntiAlias(true);
					// bold
					if ((flags & Cell.FLAG_STYLE_BOLD) != 0)
						textTile.setFakeBoldText(true);
					// italic
					if ((flags & Cell.FLAG_STYLE_ITALIC) != 0)
						textTile.setTextSkewX(-0.25f);
					// strike through
					if ((flags & Cell.FLAG_STYLE_STRIKETHROUGH) != 0)
						textTile.setStrikeThruText(true);
					// underline
					if ((flags & Cell.FLAG_STYLE_UNDERLINE) != 0)
						textTile.setUnderlineText(true);

					// Text is drawn on a baseline lifted from the cell's bottom line by the
					// largest font's bottom metric.
					float textY = y - fm.bottom;

					// draw the cell value
					String value = data.getDisplayValue(r, c);
					value = Settings.addDecimalComma(context, value);
					int alignment = (flags & 0x700);
					int displayType = data.getDisplayValueType(r, c);
					// Booleans and values default to right alignment and are cut to the leading
					// characters that fit. All other types default to left alignment.
					if (displayType != Cell.TYPE_BOOLEAN && displayType != Cell.TYPE_VALUE) {
						if (alignment == 0) {
							// left
							alignment = Cell.FLAG_ALIGN_LEFT;
						}
					} else {
						if (alignment == 0) {
							// right
							alignment = Cell.FLAG_ALIGN_RIGHT;
						}
						// cut the value down to what fits in the cell
						int val = textTile.breakText(value, true, (x - lastX), null);
						if (val < value.length()) {
							value = value.substring(0, val);
						}
					}

					if (((alignment & Cell.FLAG_ALIGN_LEFT) != 0) || (alignment == 0)) {
						textTile.setTextAlign(Paint.Align.LEFT);
						// Left-aligned text draws only the leading characters that fit, starting
						// at the cell's left edge.
						int val = textTile.breakText(value, true, (x - lastX), null);
						canvas.drawText(value, 0, val, lastX, textY, textTile);
					} else {
						if ((alignment & Cell.FLAG_ALIGN_CENTRE) != 0) {
							textTile.setTextAlign(Paint.Align.CENTER);
							int val = textTile.breakText(value, true, (x - lastX), null);
							// When centred text is too wide, the middle is shown: a 10-character
							// value with room for 4 characters draws characters 3 to 6, centred on
							// the cell.
							if (val != value.length()) {
								// show the middle part of the text
								int start = (value.length() / 2) - (val / 2);
								int mid = value.length() / 2;
								canvas.drawText(value, start, mid + (val / 2), (lastX + x) / 2, textY, textTile);
							} else {
								// aligning in the center with a full text
								canvas.drawText(value, (lastX + x) / 2, textY, textTile);
							}
						} else {
							// the remaining alignment is right
							textTile.setTextAlign(Paint.Align.RIGHT);
							// Right-aligned text measures backwards, so the trailing characters
							// that fit are drawn, ending at the cell's right edge.
							int val = textTile.breakText(value, false, (x - lastX), null);
							canvas.drawText(value, value.length() - val, value.length(), x, textY, textTile);
						}
					}

					// draw borders: top, bottom, left, right
					if ((flags & Cell.FLAG_BORDER_TOP) != 0)
						canvas.drawLine(lastX, lastY, x, lastY, column_header_line_colour);
					if ((flags & Cell.FLAG_BORDER_BOTTOM) != 0)
						canvas.drawLine(lastX, y, x, y, column_header_line_colour);
					if ((flags & Cell.FLAG_BORDER_LEFT) != 0)
						canvas.drawLine(lastX, lastY, lastX, y, column_header_line_colour);
					if ((flags & Cell.FLAG_BORDER_RIGHT) != 0)
						canvas.drawLine(x, lastY, x, y, column_header_line_colour);
					// Column 0 is drawn first when frozen, then the loop jumps to firstCol, the
					// same as the grid line loop.
					if (data.freezeFirstColumn && !frozenColumnHandled) {
						frozenColumnHandled = true;
						if (firstCol != 0) {
							c = firstCol - 1;
						}
					}
					lastX = x;
				}
				if (data.freezeFirstRow && !frozenRowHandled) {
					frozenRowHandled = true;
					if (firstRow != 0) {
						r = firstRow - 1;
					}
				}
				lastY = y;
			}
		}

		// now draw the row and column labels
		header.setStyle(Paint.Style.FILL);
		// Headers are bold, anti-aliased and drawn at the default text size times the multiplier,
		// centred in their boxes.
		header.setFakeBoldText(true);
		header.setAntiAlias(true);
		header.setTextSize(Data.defaultTextSize * multiplier);
		Paint.FontMetrics headerFm = header.getFontMetrics();

		lastY = (int) (Data.col_header_height * multiplier);
		header.setTextAlign(Paint.Align.CENTER);
		// draw the row headers one by one
		frozenRowHandled = false;
		for (r = (data.freezeFirstRow ? 0 : firstRow); r <= lastRow; r++) {
			y = (int) (lastY + data.getRowHeight(r) * multiplier);
			// The baseline is the row's centre minus half of ascent plus descent; with ascent
			// negative, a row from 40 to 60 with ascent -10 and descent 3 gets a baseline of 50 +
			// 3.5 = 53.5.
			float headerY = ((lastY + y) / 2) - ((headerFm.ascent + headerFm.descent) / 2);

			canvas.drawLine(0, y, Data.row_header_width * multiplier, y, column_header_line_colour);

			canvas.drawText("" + (r + 1), (Data.row_header_width * multiplier) / 2, headerY, header);

			if (data.freezeFirstRow && !frozenRowHandled) {
				frozenRowHandled = true;
				if (firstRow != 0) {
					r = firstRow - 1;
				}
			}
			lastY = y;
		}

		lastX = (int) (Data.row_header_width * multiplier);
		header.setTextAlign(Paint.Align.CENTER);
		boolean frozenColumnHeaderHandled = false;
		for (c = (data.freezeFirstColumn ? 0 : firstCol); c <= lastCol; c++) {
			x = (int) (lastX + data.getColumnWidth(c) * multiplier);
			canvas.drawLine(x, 0, x, Data.col_header_height * multiplier, column_header_line_colour);
			// Each column label is centred between its two grid lines and labelled with colName.
			float headerX = ((x - lastX) / 2) + lastX;
			float headerY = (Data.col_header_height * multiplier) / 2 - ((headerFm.ascent + headerFm.descent) / 2);
			canvas.drawText(colName(c), headerX, headerY, header);
			lastX = x;
			if (data.freezeFirstColumn && !frozenColumnHeaderHandled) {
				frozenColumnHeaderHandled = true;
				if (firstCol != 0) {
					c = firstCol - 1;
				}
			}
		}

		// Lines under the column header, right of the row header, and along the top close off the
		// header area.
		canvas.drawLine(0, Data.col_header_height * multiplier, screenWidth, Data.col_header_height * multiplier, column_header_line_colour);
		canvas.drawLine(Data.row_header_width * multiplier, 0, Data.row_header_width * multiplier, screenHeight, column_header_line_colour);
		canvas.drawLine(0, 0, screenWidth, 0, column_header_line_colour);

		// A frozen row or column gets two lines one pixel apart along its far edge, starting after
		// the other frozen band when both are frozen.
		int frozenX = data.getColumnWidth(0);
		int frozenY = data.getRowHeight(0);
		// Draw in the shadow for the frozen rows/columns
		if (data.freezeFirstRow) {
			canvas.drawLine((data.freezeFirstColumn ? frozenX + Data.row_header_width : Data.row_header_width) * multiplier, (frozenY + Data.col_header_height)
				* multiplier, screenWidth, (frozenY + Data.col_header_height) * multiplier, column_header_line_colour);
			canvas.drawLine((data.freezeFirstColumn ? frozenX + Data.row_header_width : Data.row_header_width) * multiplier, (frozenY + Data.col_header_height)
				* multiplier - 1, screenWidth, (frozenY + Data.col_header_height) * multiplier - 1, column_header_line_colour);
		}
		if (data.freezeFirstColumn) {
			canvas.drawLine((frozenX + Data.row_header_width) * multiplier, (data.freezeFirstRow ? frozenY + Data.col_header_height : Data.col_header_height) * multiplier, (frozenX + Data.row_header_width)
				* multiplier, screenHeight, column_header_line_colour);
			canvas.drawLine((frozenX + Data.row_header_width) * multiplier - 1, (data.freezeFirstRow ? frozenY + Data.col_header_height : Data.col_header_height)
				* multiplier, (frozenX + Data.row_header_width) * multiplier - 1, screenHeight, column_header_line_colour);
		}

		// The selection and reference outlines are left out while zooming.
		if (isResizing)
			return;

		// Draws the current selection...
		if (selection.type != Selection.TYPE_NOTHING) {
			selected.reset();
			selected.setColor(getResources().getColor(R.color.select_colour));
			selectRect.set(0, 0, 0, 0);

			boolean selectionFound = false;

			switch (selection.type) {
			case Selection.TYPE_CELL:
				// One cell is drawn as the rectangle found for its row and column.
				int[] coords = findxyXYFromRC(selection.row, selection.col);
				selectRect.set(coords[0], coords[1], coords[2], coords[3]);
				selectionFound = true;
				break;
			case Selection.TYPE_COL:
				// starting below the column header
				coords = findxyXYFromRC(firstRow, selection.col);
				selectRect.set(coords[0], (int) (Data.col_header_height * multiplier), coords[2], this.getHeight());
				selectionFound = true;
				break;
			case Selection.TYPE_ROW:
				// starting right of the row header
				coords = findxyXYFromRC(selection.row, firstCol);
				// A whole row runs from the row header to the right edge, using firstCol only to
				// get the row's top and bottom.
				selectRect.set((int) (Data.row_header_width * multiplier), coords[1], this.getWidth(), coords[3]);
				selectionFound = true;
				break;
			case Selection.TYPE_ALL:
				selectRect.set((int) (Data.row_header_width * multiplier), (int) (Data.col_header_height * multiplier), this.getWidth(), this.getHeight());
				selectionFound = true;
				break;
			case Selection.TYPE_RANGE:
				// A range runs from the top-left of its start cell to the bottom-right of its end
				// cell; selectRangeEnd keeps rowstart and colstart no greater than the ends.
				int[] tl = findxyXYFromRC(selection.rowstart, selection.colstart);
				int[] br = findxyXYFromRC(selection.rowend, selection.colend);
				selectRect.set(tl[0], tl[1], br[2], br[3]);
				selectionFound = true;
				break;
			}
			if (selectionFound)
				canvas.drawRect(selectRect, selected);
		}

		// outline the cells referenced by the formula being edited
		if (selection.referencedCells != null) {
			Iterator<String> i = selection.referencedCells.iterator();
			this.colour.reset();
			int colourcounter = 0;
			while (i.hasNext()) {
				this.colour.setColor(cellhighlights[colourcounter]);
				colourcounter++;
				colourcounter = colourcounter % cellhighlights.length;
				String ref = i.next();

				// strip all $ since absolute references are drawn the same
				ref = ref.replaceAll("\\$", "");

				if (ref.contains(":")) {
					StringTokenizer st = new StringTokenizer(ref, ":");
					String ref1 = st.nextToken();
					String ref2 = st.nextToken();

					try {
						int r1 = data.decodeRow(context, ref1);
						int c1 = data.decodeCol(context, ref1);
						int r2 = data.decodeRow(context, ref2);
						int c2 = data.decodeCol(context, ref2);

						// Ends are ordered first, so B5:A2 is drawn as rows 1 to 4 and columns 0
						// to 1.
						if (r1 > r2) {
							int tmp = r1;
							r1 = r2;
							r2 = tmp;
						}
						if (c1 > c2) {
							int tmp = c1;
							c1 = c2;
							c2 = tmp;
						}

						int[] coords1 = findxyXYFromRC(r1, c1);
						int[] coords2 = findxyXYFromRC(r2, c2);

						// draw the rectangle 1px inside the cells so it doesn't overlap the grid lines
						int x1 = coords1[0] + 1;
						int y1 = coords1[1] + 1;
						int x2 = coords2[2] - 1;
						int y2 = coords2[3] - 1;
						canvas.drawLine(x1, y1, x1, y2, this.colour);
						canvas.drawLine(x1, y1, x2, y1, this.colour);
						canvas.drawLine(x2, y2, x1, y2, this.colour);
						canvas.drawLine(x2, y2, x2, y1, this.colour);
					} catch (CellReferenceException cre) {
						// not a valid reference, nothing to draw
					}
				} else {
					try {
						// The loop variables r and c are reused here, after the cell loops are
						// finished.
						r = data.decodeRow(context, ref);
						c = data.decodeCol(context, ref);

						// A single reference is only outlined when it lies between the first shown
						// and the last drawn row and column.
						if (r >= firstRow && r <= lastRow && c >= firstCol && c <= lastCol) {
							int[] coords = findxyXYFromRC(r, c);

							// draw the rectangle 1px inside the cell so it doesn't overlap the grid lines
							int x1 = coords[0] + 1;
							int y1 = coords[1] + 1;
							int x2 = coords[2] - 1;
							int y2 = coords[3] - 1;
							canvas.drawLine(x1, y1, x1, y2, this.colour);
							canvas.drawLine(x1, y1, x2, y1, this.colour);
							canvas.drawLine(x2, y2, x1, y2, this.colour);
							canvas.drawLine(x2, y2, x2, y1, this.colour);
						}
					} catch (CellReferenceException cre) {
						// not a valid reference, nothing to draw
					}
				}
			}
		}
	}

	/**
	 * Mainly for multi-touch to determine the spacing between the fingers so we know how much to zoom in/out
	 */
	@SuppressLint("NewApi")
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers: a dx of 30 and a dy of 40 give 50. On older
		// versions 1 is returned, below the 10 px threshold, so zoom never starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			double x = event.getX(0) - event.getX(1);
			double y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} else {
			return 1;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent ke) {
		boolean consumed = true;
		// Keys are handled only when both row and col are set, which holds for a cell, a range and
		// the whole sheet but not after selecting a whole row or column alone, where one of them
		// stays -1.
		if (selection.row != -1 && selection.col != -1) {
			if (ke.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// Arrow keys move the cell or the free end of a range; centre turns the
					// selection into a range start. Any other key, or any key-up, is left
					// unconsumed for other listeners.
					selection.shouldCloseKeyboard = false;
					selection.selectLeft();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					selection.shouldCloseKeyboard = false;
					selection.selectRight();
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					selection.shouldCloseKeyboard = false;
					selection.selectUp();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					selection.shouldCloseKeyboard = false;
					selection.selectDown();
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					selection.shouldCloseKeyboard = false;
					selection.selectRangeStart();
					break;
				default:
					consumed = false;
					break;
				}
			} else {
				consumed = false;
			}
		} else {
			consumed = false;
		}
		return consumed;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		this.haptic();
		int tapx = (int) e.getX();
		int tapy = (int) e.getY();

		int[] coords, rc;

		float multiplier = Multiplier.getMultiplier(context);
		boolean isContextLongPress = false;
		boolean isInsertDelete = false;
		int sx, sy, ex, ey;

		// A long press is read against the current selection: inside it opens cell settings, on a
		// header of the selected rows or columns it opens insert/delete, and elsewhere it starts
		// or extends a range.
		switch (selection.type) {
		case Selection.TYPE_NOTHING:
			selection.shouldCloseKeyboard = true;
			// With nothing selected, the long-pressed cell becomes both ends of a new range.
			selection.selectRangeStart(findCellFromXY(tapx, tapy));
			break;
		case Selection.TYPE_ALL:
			// For the whole sheet, a press in the column header band opens insert/delete and
			// anywhere else opens cell settings.
			if ((tapx > Data.row_header_width) && (tapy <= Data.col_header_height * multiplier)) {
				isInsertDelete = true;
			} else {
				isContextLongPress = true;
			}
			break;
		case Selection.TYPE_COL:
			coords = findxyXYFromRC(firstRow, selection.col);
			sx = coords[0];
			ex = coords[2];

			// The column's horizontal span is checked against the tap; below the header means cell
			// settings, on its own header means insert/delete.
			if ((sx <= tapx) && (tapx <= ex) && (tapy > Data.col_header_height * multiplier)) {
				isContextLongPress = true;
			} else if ((sx <= tapx) && (tapx <= ex) && (tapy <= Data.col_header_height * multiplier)) {
				// The user long pressed the header of the selected column. Thus popup the insert/delete dialog
				selection.selectRangeStart();
				isInsertDelete = true;
			} else if (tapy <= Data.col_header_height * multiplier) {
				// This is a range select
				selection.selectRangeStart();
				// extend it to this column
				rc = findCellFromXY(tapx, (int) (Data.col_header_height * multiplier + 1));
				selection.selectRangeEnd(rows - 1, rc[1], Selection.TYPE_COL);
			}
			break;
		case Selection.TYPE_ROW:
			coords = findxyXYFromRC(selection.row, firstCol);
			sy = coords[1];
			ey = coords[3];

			// Rows mirror the column case, with the row header band and tapx in place of the
			// column header and tapy.
			if ((sy <= tapy) && (tapy <= ey) && (tapx > Data.row_header_width * multiplier)) {
				isContextLongPress = true;
			} else if ((sy <= tapy) && (tapy <= ey) && (tapx <= Data.row_header_width * multiplier)) {
				// The user long pressed the header of the selected row. Thus popup the insert/delete dialog
				selection.selectRangeStart();
				isInsertDelete = true;
			} else if (tapx <= Data.row_header_width * multiplier) {
				// this is a range select
				selection.selectRangeStart();
				rc = findCellFromXY((int) (Data.row_header_width * multiplier + 1), tapy);
				selection.selectRangeEnd(rc[0], cols - 1, Selection.TYPE_ROW);
			}
			break;
		case Selection.TYPE_CELL:
			coords = findxyXYFromRC(selection.row, selection.col);
			sx = coords[0];
			sy = coords[1];
			ex = coords[2];
			ey = coords[3];

			// A long press inside the selected cell opens its settings; a press on any other cell
			// selects the range between the two.
			if ((sx <= tapx) && (tapx <= ex) && (sy <= tapy) && (tapy <= ey)) {
				isContextLongPress = true;
			} else {
				// Long press on a different cell: select the range up to it
				selection.shouldCloseKeyboard = true;
				selection.selectRangeStart();
				selection.selectRangeEnd(findCellFromXY(tapx, tapy));
			}
			break;
		case Selection.TYPE_RANGE:
			coords = findxyXYFromRC(selection.rowstart, selection.colstart);
			int[] coords2 = findxyXYFromRC(selection.rowend, selection.colend);
			sx = coords[0];
			sy = coords[1];
			ex = coords2[2];
			ey = coords2[3];

			// A press inside the range opens settings; on the header of a selected row or column
			// range it opens insert/delete; otherwise the range is extended to the pressed column,
			// row or cell.
			if ((sx <= tapx) && (tapx <= ex) && (sy <= tapy) && (tapy <= ey)) {
				isContextLongPress = true;
			} else if ((sx <= tapx) && (tapx <= ex) && tapy <= Data.col_header_height * multiplier && selection.subtype == Selection.TYPE_COL) {
				// long press on the header of one of the selected columns
				isInsertDelete = true;
				break;
			} else if ((sy <= tapy) && (tapy <= ey) && tapx <= Data.row_header_width * multiplier && selection.subtype == Selection.TYPE_ROW) {
				// long press on the header of one of the selected rows
				isInsertDelete = true;
				break;
			} else if (tapy <= Data.col_header_height * multiplier && selection.subtype == Selection.TYPE_COL) {
				// extend to include the column we just long pressed
				int[] loc = findCellFromXY(tapx, Data.col_header_height);
				selection.selectRangeEnd(rows - 1, loc[1], Selection.TYPE_COL);
			} else if (tapx <= Data.row_header_width * multiplier && selection.subtype == Selection.TYPE_ROW) {
				// extend to include the row we just long pressed
				int[] loc = findCellFromXY(Data.row_header_width, tapy);
				selection.selectRangeEnd(loc[0], cols - 1, Selection.TYPE_ROW);
			} else {
				// extend the range to the cell that was long pressed
				selection.selectRangeEnd(findCellFromXY(tapx, tapy));
			}
			break;
		}

		// Insert/delete takes priority; otherwise the cell settings activity is started with a
		// CellSettings built from the data and the current selection.
		if (isInsertDelete) {
			insertDelete();
		} else if (isContextLongPress) {
			Intent intent = new Intent(context, CellSettingsMenu.class);
			CellSettings cs = new CellSettings(this.data, this.selection);
			intent.putExtra("CellSettings", cs);
			context.startActivityForResult(intent, SpreadSheet.REQUEST_CELLSETTINGS);
		}
	}

	public void setFilename(String filename, String folder) {
		// An empty or null name opens the filename dialog; otherwise the native extension is
		// appended unless present, so "budget" becomes "budget" followed by the extension.
		if (filename == null || "".equals(filename)) {
			context.showDialog(Sheet.DIALOG_FILENAME);
		} else {
			String fileext = getResources().getString(R.string.fileExt);
			String s = filename.endsWith(fileext) ? filename : filename + fileext;
			data.setFilename(s, folder);
		}
	}

	/**
	 * Only the properties the settings screen marks as changed are applied. Borders and text
	 * styles are replaced, being removed first and then added.
	 * The diagnostic string is rebuilt on every call and extended for each row, column or cell
	 * touched.
	 */
	public void setSettings(CellSettings cs, Context context) {
		onExceptionHandledGetExtraInfo = "selection.type = " + selection.type + "\n" + 
										"selection.subtype = " + selection.subtype + "\n" + 
										"selection.row = " + selection.row  + "\n" + 
										"selection.col = " + selection.col + "\n" + 
										"selection.colstart = " + selection.colstart + "\n" + 
										"selection.colend = " + selection.colend + "\n" + 
										"selection.rowstart = " + selection.rowend + "\n\n\n\n" +
										selection.toString() + "\n\nversion: " + context.getString(R.string.version);
		// Each selection type maps to the same storage level: whole sheet, row, column or cell;
		// with nothing selected only the diagnostic line is added.
		switch (selection.type) {
		case Selection.TYPE_NOTHING:
			onExceptionHandledGetExtraInfo += "\nTYPE_NOTHING";
			break;
		case Selection.TYPE_ALL:
			onExceptionHandledGetExtraInfo += "\nTYPE_ALL";
			data.setAllBackgroundTextcolourSizeAndFlags(cs, context);
			break;
		case Selection.TYPE_ROW:
			onExceptionHandledGetExtraInfo += "\nTYPE_ROW";
			onExceptionHandledGetExtraInfo += "\n  row[" + selection.row + "]";
			if (cs.changedBackground)
				data.setRowBackColour(selection.row, cs.getBackground(), context);
			if (cs.changedTextcolour)
				data.setRowTextColour(selection.row, cs.getTextcolour(), context);
			if (cs.changedBorders) {
				data.removeRowBorder(selection.row, Row.FLAGS_MASK);
				data.addRowBorder(selection.row, cs.getBorders());
			}
			if (cs.changedTextAlignment)
				data.setRowTextAlignment(selection.row, cs.getTextAlignment(), context);
			if (cs.changedTextsize) {
				data.setRowTextSize(selection.row, cs.getTextsize(), context);
			}
			if (cs.changedTextStyle) {
				data.removeRowTextStyles(selection.row);
				data.addRowTextStyle(selection.row, cs.getTextStyle());
			}
			break;
		case Selection.TYPE_COL:
			onExceptionHandledGetExtraInfo += "\nTYPE_COL";
			onExceptionHandledGetExtraInfo += "\n  col[" + selection.col + "]";
			if (cs.changedBackground)
				data.setColumnBackColour(selection.col, cs.getBackground(), context);
			if (cs.changedTextcolour)
				data.setColumnTextColour(selection.col, cs.getTextcolour(), context);
			if (cs.changedBorders) {
				data.removeColumnBorder(selection.col, Column.FLAGS_MASK);
				data.addColumnBorder(selection.col, cs.getBorders());
			}
			if (cs.changedTextAlignment)
				data.setColumnTextAlignment(selection.col, cs.getTextAlignment(), context);
			if (cs.changedTextsize) {
				data.setColumnTextSize(selection.col, cs.getTextsize(), context);
			}
			if (cs.changedTextStyle) {
				data.removeColumnTextStyles(selection.col);
				data.addColumnTextStyle(selection.col, cs.getTextStyle());
			}
			break;
		case Selection.TYPE_CELL:
			onExceptionHandledGetExtraInfo += "\nTYPE_CELL";
			onExceptionHandledGetExtraInfo += "\n  cell[" + selection.row + "][" + selection.col + "]";
			if (cs.changedBackground)
				data.setBackground(selection.row, selection.col, cs.getBackground(), context);
			if (cs.changedTextcolour)
				data.setTextColour(selection.row, selection.col, cs.getTextcolour(), context);
			if (cs.changedBorders) {
				data.removeBorders(selection.row, selection.col, context);
				data.addBorder(selection.row, selection.col, cs.getBorders(), context);
			}
			if (cs.changedTextAlignment)
				data.setTextAlignment(selection.row, selection.col, cs.getTextAlignment(), context);
			if (cs.changedTextsize) {
				data.setTextSize(selection.row, selection.col, cs.getTextsize(), context);
			}
			if (cs.changedTextStyle) {
				data.removeTextStyles(selection.row, selection.col, context);
				data.addTextStyle(selection.row, selection.col, cs.getTextStyle(), context);
			}
			break;
		case Selection.TYPE_RANGE:
			onExceptionHandledGetExtraInfo += "\nTYPE_RANGE";
			// A range of whole columns is styled at column level, one column at a time, so cells
			// added to those columns later share the style.
			if (selection.subtype == Selection.TYPE_COL) {
				onExceptionHandledGetExtraInfo += "\n  sub: TYPE_COL";
				// Was a full column selection
				for (int c = selection.colstart; c <= selection.colend; c++) {
					onExceptionHandledGetExtraInfo += "\n  col[" + c + "]";
					if (cs.changedBackground)
						data.setColumnBackColour(c, cs.getBackground(), context);
					if (cs.changedTextcolour)
						data.setColumnTextColour(c, cs.getTextcolour(), context);
					if (cs.changedBorders) {
						data.removeColumnBorder(c, Column.FLAGS_MASK);
						data.addColumnBorder(c, cs.getBorders());
					}
					if (cs.changedTextAlignment)
						data.setColumnTextAlignment(c, cs.getTextAlignment(), context);
					if (cs.changedTextsize) {
						data.setColumnTextSize(c, cs.getTextsize(), context);
					}
					if (cs.changedTextStyle) {
						data.removeColumnTextStyles(c);
						data.addColumnTextStyle(c, cs.getTextStyle());
					}
				}
			} else if (selection.subtype == Selection.TYPE_ROW) {
				onExceptionHandledGetExtraInfo += "\n  sub: TYPE_ROW";
				// Was a full row selection
				for (int r = selection.rowstart; r <= selection.rowend; r++) {
					onExceptionHandledGetExtraInfo += "\n  row[" + r + "]";
					if (cs.changedBackground)
						data.setRowBackColour(r, cs.getBackground(), context);
					if (cs.changedTextcolour)
						data.setRowTextColour(r, cs.getTextcolour(), context);
					if (cs.changedBorders) {
						data.removeRowBorder(r, Row.FLAGS_MASK);
						data.addRowBorder(r, cs.getBorders());
					}
					if (cs.changedTextAlignment)
						data.setRowTextAlignment(r, cs.getTextAlignment(), context);
					if (cs.changedTextsize) {
						data.setRowTextSize(r, cs.getTextsize(), context);
					}
					if (cs.changedTextStyle) {
						data.removeRowTextStyles(r);
						data.addRowTextStyle(r, cs.getTextStyle());
					}
				}
			} else {
				onExceptionHandledGetExtraInfo += "\n  sub: other";
				// A plain range is styled cell by cell, so a 10 by 10 range makes 100 passes and
				// adds 100 lines to the diagnostic string.
				for (int r = selection.rowstart; r <= selection.rowend; r++) {
					for (int c = selection.colstart; c <= selection.colend; c++) {
						onExceptionHandledGetExtraInfo += "\n  cell[" + r + "][" + c + "]";
						if (cs.changedBackground)
							data.setBackground(r, c, cs.getBackground(), context);
						if (cs.changedTextcolour)
							data.setTextColour(r, c, cs.getTextcolour(), context);
						if (cs.changedTextStyle) {
							data.removeTextStyles(r, c, context);
							data.addTextStyle(r, c, cs.getTextStyle(), context);
						}
						if (cs.changedTextAlignment)
							data.setTextAlignment(r, c, cs.getTextAlignment(), context);
						if (cs.changedTextsize) {
							data.setTextSize(r, c, cs.getTextsize(), context);
						}
						// A cell range gets borders only on its outer edge: the left border on its
						// left column, the right on its right, the top on its top row and the bottom
						// on its bottom. Only edge cells have their old borders removed, so inner
						// cells keep theirs.
						if (cs.changedBorders) {
							// only the outer edges of the range get borders
							if ((c == selection.colstart) || (c == selection.colend) || (r == selection.rowstart)
								|| (r == selection.rowend)) {
								data.removeBorders(r, c, context);
							}
							// Masking with one border bit per edge means a one-cell range gets
							// every requested border, and in a 2 by 2 range the top-left cell gets
							// only the left and top ones.
							if (c == selection.colstart)
								data.addBorder(r, c, cs.getBorders() & Cell.FLAG_BORDER_LEFT, context);
							if (c == selection.colend)
								data.addBorder(r, c, cs.getBorders() & Cell.FLAG_BORDER_RIGHT, context);
							if (r == selection.rowstart)
								data.addBorder(r, c, cs.getBorders() & Cell.FLAG_BORDER_TOP, context);
							if (r == selection.rowend)
								data.addBorder(r, c, cs.getBorders() & Cell.FLAG_BORDER_BOTTOM, context);
						}
					}
				}
			}
			break;
		}
		// Marking the data as changed and redrawing shows the new styles at once.
		data.dataChanged = true;
		invalidate();

	}

	private void insertDelete() {
		// Only a whole-sheet selection or a range of whole rows or columns opens the dialog;
		// onLongPress turns a single row or column selection into such a range first.
		if ((selection.type == Selection.TYPE_ALL) || (selection.subtype != -1)) {
			// Before doing an insert/delete, things must be calculated
			boolean allOK = true;
			// Every used cell is checked for a calculating or error display value, since rows and
			// columns cannot be inserted or deleted while any cell shows one.
			Iterator<int[]> i = data.getUsed().iterator();
			while (i.hasNext()) {
				int[] rc = i.next();
				String displayValue = data.getDisplayValue(rc[0], rc[1]);
				if (Data.calculating.equals(displayValue) || Data.generalError.equals(displayValue) || Data.dateError.equals(displayValue)
					|| Data.refError.equals(displayValue)) {
					allOK = false;
				}
			}

			// The error alert is shown, but the dialog is still built; without allOK it offers
			// only clearing and, for columns, autofit.
			if (!allOK) {
				// display an error to the user - you cannot insert/delete if cells have errors
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.cannotInsertDeleteWithErrors).setCancelable(true)
					.setPositiveButton(R.string.ok, null);
				AlertDialog alert = builder.create();
				alert.show();

			}

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.insertdelete, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			if (allOK) {

				TextView tv = new TextView(context);
				tv.setText(R.string.insert);

				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
				tv.setPadding(10, 10, 10, 10);
				layout.addView(tv);
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (selection.subtype == Selection.TYPE_ROW) {
							int maxRow = data.getMaxUsedRow(); // (from 0)
							// The count is capped by the space below the last used row: with 500
							// rows, the last used row at index 497 and 10 rows selected, min(10,
							// 500 - 497 + 1) inserts 4.
							int numToInsert = min(selection.rowend - selection.rowstart + 1, rows - maxRow + 1);
							try {
								data.insertRows(context, selection.subtype, selection.rowstart, numToInsert);
							} catch (InsertException e) {
								context.displayAlert(e.getMessage());
								return;
							}
							// A failed insert shows its message and returns without dismissing the
							// dialog.
							invalidate();
						} else if (selection.subtype == Selection.TYPE_COL) {
							int maxCol = data.getMaxUsedCol(); // (from 0)

							int numToInsert = min(selection.colend - selection.colstart + 1, cols - maxCol + 1);
							try {
								data.insertCols(context, selection.subtype, selection.colstart, numToInsert);
							} catch (InsertException e) {
								context.displayAlert(e.getMessage());
								return;
							}
							invalidate();
						}
						insertdeleteDialog.dismiss();
					}
				});

				tv = new TextView(context);
				tv.setText(R.string.delete);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
				tv.setPadding(10, 10, 10, 10);
				layout.addView(tv);
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (selection.subtype == Selection.TYPE_ROW) {
							int maxRow = data.getMaxUsedRow(); // (from 0)
							// Deletion uses the same cap as insertion, from the selected count and
							// the last used row or column.
							int numToDelete = min(selection.rowend - selection.rowstart + 1, rows - maxRow + 1);
							data.deleteRows(context, selection.subtype, selection.rowstart, numToDelete);
							invalidate();
						} else if (selection.subtype == Selection.TYPE_COL) {
							int maxCol = data.getMaxUsedCol(); // (from 0)
							int numToDelete = min(selection.colend - selection.colstart + 1, cols - maxCol + 1);
							data.deleteCols(context, selection.subtype, selection.colstart, numToDelete);
							invalidate();
						}
						insertdeleteDialog.dismiss();
					}
				});
			}
			TextView tv = new TextView(context);
			tv.setText(R.string.clearContents);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
			tv.setPadding(10, 10, 10, 10);
			layout.addView(tv);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing deletes every cell in the selected rows across all columns, or in
					// the selected columns across all rows; for a whole-sheet selection no branch
					// matches and the dialog only closes.
					if (selection.subtype == Selection.TYPE_ROW) {
						for (int r = selection.rowstart; r <= selection.rowend; r++) {
							for (int c = 0; c < cols; c++) {
								data.deleteCell(r, c);
							}
						}
						invalidate();
					} else if (selection.subtype == Selection.TYPE_COL) {
						for (int c = selection.colstart; c <= selection.colend; c++) {
							for (int r = 0; r < rows; r++) {
								data.deleteCell(r, c);
							}
						}
						invalidate();
					}
					insertdeleteDialog.dismiss();
				}
			});

			// Autofit is offered for columns and for the whole sheet, where colstart to colend
			// covers every column.
			if ((selection.type == Selection.TYPE_COL) || (selection.subtype == Selection.TYPE_COL)
				|| (selection.type == Selection.TYPE_ALL)) {

				tv = new TextView(context);
				// A plain text line separates autofit from the other actions.
				tv.setText("_______________");
				tv.setGravity(Gravity.CENTER);
				layout.addView(tv);
				tv = new TextView(context);
				tv.setText(R.string.autofit);

				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
				tv.setPadding(10, 10, 10, 10);
				layout.addView(tv);
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						for (int c = selection.colstart; c <= selection.colend; c++) {
							// Each selected column gets the width the data computes for it from
							// its contents.
							data.setColumnWidth(c, data.getColumnAutoWidth(c));
						}
						invalidate();

						insertdeleteDialog.dismiss();
					}
				});

			}

			insertdeleteDialog = builder.create();
			insertdeleteDialog.show();
		}

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Distances are scaled by the zoom; the event arguments are not read, which lets
		// FlingRunnable call this method with null events.
		float multiplier = Multiplier.getMultiplier(context);
		distanceX *= multiplier;
		distanceY *= multiplier;

		if (selection.type == Selection.TYPE_COL) {
			// a selected column is resized
			if (data.setColumnWidth(selection.col, data.getColumnWidth(selection.col) - (int) distanceX)) {
				invalidate();
			}
		} else if (selection.type == Selection.TYPE_ROW) {
			// a selected row is resized
			if (data.setRowHeight(selection.row, data.getRowHeight(selection.row) - (int) distanceY)) {
				invalidate();
			}
		} else if ((selection.type == Selection.TYPE_RANGE)
			&& ((selection.subtype == Selection.TYPE_COL) || (selection.subtype == Selection.TYPE_ROW))) {
			// A range of whole columns or rows resizes every member by the same amount, redrawing
			// if any setter returned true.
			if (selection.subtype == Selection.TYPE_COL) {
				boolean update = false;
				for (int c = selection.colstart; c <= selection.colend; c++) {
					update |= data.setColumnWidth(c, data.getColumnWidth(c) - (int) distanceX);
				}
				if (update)
					invalidate();
			} else if (selection.subtype == Selection.TYPE_ROW) {
				boolean update = false;
				for (int r = selection.rowstart; r <= selection.rowend; r++) {
					update |= data.setRowHeight(r, data.getRowHeight(r) - (int) distanceY);
				}
				if (update)
					invalidate();
			}
		} else {
			// The sheet moves by at most one row and one column per call: with firstRow 3 of
			// height 20, scrollY growing to 21 makes firstRow 4 and resets scrollY to 0.
			scrollX += distanceX;
			scrollY += distanceY;

			boolean moved = false;
			if (firstRow < data.getNumRows() - 1) {
				if (scrollY > data.getRowHeight(firstRow)) {
					firstRow++;
					moved = true;
					scrollY = 0;
				}
			}
			if (firstRow > 0) {
				// Scrolling back needs the negative total to exceed the height of the row above
				// firstRow.
				if (scrollY < data.getRowHeight(firstRow - 1) * -1) {
					firstRow--;
					moved = true;
					scrollY = 0;
				}
			}
			// At the first or last row the leftover distance toward the edge is dropped, so
			// reversing direction responds at once.
			if (firstRow == 0 && scrollY < 0) {
				// the very first row, and scrolled up - reset
				scrollY = 0;
			}
			if (firstRow == data.getNumRows() - 1 && scrollY > 0) {
				scrollY = 0;
			}
			if (firstCol < data.getNumCols() - 1) {
				if (scrollX > data.getColumnWidth(firstCol)) {
					firstCol++;
					moved = true;
					scrollX = 0;
				}
			}
			if (firstCol > 0) {
				if (scrollX < data.getColumnWidth(firstCol - 1) * -1) {
					firstCol--;
					moved = true;
					scrollX = 0;
				}
			}
			// The same edge resets apply to columns.
			if (firstCol == 0 && scrollX < 0) {
				scrollX = 0;
			}
			if (firstCol == data.getNumCols() - 1 && scrollX > 0) {
				scrollX = 0;
			}
			if (moved)
				invalidate();
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Scans every used cell with no early exit, so the result is true if any single cell needs
	 * updating.
	 */
	private boolean shouldUpdate() {
		// whether any used cell needs its value recalculated
		boolean ret = false;
		Iterator<int[]> i = data.getUsed().iterator();
		while (i.hasNext()) {
			int[] rc = i.next();
			ret |= data.needsUpdating(rc[0], rc[1]);
		}
		return ret;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int tapx = (int) e.getX();
		int tapy = (int) e.getY();

		boolean selected;

		float multiplier = Multiplier.getMultiplier(context);
		// The corner where the headers meet selects the whole sheet.
		if (tapx < Data.row_header_width * multiplier && tapy < Data.col_header_height * multiplier) {
			// the corner where the headers meet
			selection.selectWholeSheet();
			selected = true;
		} else if (tapx < Data.row_header_width * multiplier) {
			// in the row header
			int[] rc = findCellFromXY((int) (Data.row_header_width * multiplier), tapy);
			selection.selectWholeRow(rc[0]);
			selected = true;
		} else if (tapy < Data.col_header_height * multiplier) {
			// in the column header
			int[] rc = findCellFromXY(tapx, (int) (Data.col_header_height * multiplier));
			selection.selectWholeColumn(rc[1]);
			selected = true;
		} else {
			// ok, main data area
			int locdata[] = findCellFromXY(tapx, tapy);
			int r = locdata[0];
			int c = locdata[1];

			String text = selection.cellvalue.getText().toString();
			// A tap inserts the tapped cell's name only while a single cell's formula is being
			// edited, the edit box has focus, no parse error turned off cell-name insertion, and
			// the box accepts taps.
			if (selection.type == Selection.TYPE_CELL && text.startsWith("=") && selection.cellvalue.hasFocus()
				&& selection.canInsertCellName && selection.cellvalue.isAcceptCellsByTap()) {
				// editing a formula: insert the tapped cell's name at the cursor
				int start = selection.cellvalue.getSelectionStart();
				String name = cellName(r, c);
				selection.cellvalue.getText().insert(start, name);
				// No redraw is requested here: inserting the name fires afterTextChanged, which
				// re-parses the formula and redraws.
				selected = false;
			} else {
				// A normal tap selects the cell and lets its focus change open a keyboard.
				selection.shouldOpenKeyboard = true;
				selection.selectCell(r, c);
				selected = true;
			}
		}

		if (selected)
			invalidate();

		// Always reported as handled, whichever branch ran.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Every touch goes to the gesture detector; the switch has only its default case.
		switch (me.getAction()) {
		default:
			return gestureScanner.onTouchEvent(me);
		}
	}

	/**
	 * Holds the current selection in row and col (the anchor), rowstart to rowend and colstart to
	 * colend (the span), type and subtype. A range's subtype is TYPE_ROW or TYPE_COL when it is
	 * made of whole rows or columns, otherwise -1.
	 */
	public class Selection implements TextWatcher, TextView.OnEditorActionListener, OnFocusChangeListener,
		OnLongClickListener, NumPad.NumPadListener {

		public static final int TYPE_ALL = 1;
		public static final int TYPE_CELL = 4;
		public static final int TYPE_COL = 3;

		public static final int TYPE_NOTHING = 0;

		public static final int TYPE_RANGE = 5;
		public static final int TYPE_ROW = 2;
		/**
		 * The edit-box text captured at the end of selectCell; onEditorAction compares against it
		 * to decide whether anything was edited.
		 */
		private String oldString;

		/**
		 * whether tapping a cell may insert its name into the formula being edited
		 */
		public boolean canInsertCellName = true;
		/**
		 * col, row and the four span ends are -1 when not in use; unselect puts them all back to
		 * -1.
		 */
		public int col = -1;
		public int colend = -1;
		public int colstart = -1;
		public MyEditText cellvalue = null;
		public String errormessage = null;
		public int errorposition = -1;

		public ImageView function = null;
		public ImageView left = null;
		/**
		 * The cell names the parser reported for the formula being edited; onDraw outlines each of
		 * them, and every new selection clears it.
		 */
		public ArrayList<String> referencedCells;
		public ImageView right = null;
		public int row = -1;
		public int rowend = -1;
		public int rowstart = -1;
		public int subtype;
		public int type = Selection.TYPE_NOTHING;
		/**
		 * Read by onFocusChange: when false, that callback skips opening a keyboard once and sets
		 * it back to true.
		 */
		public boolean shouldOpenKeyboard = true;
		/**
		 * Only read when the edit box loses focus while the selection is not a single cell, to
		 * close the numpad and soft keyboard once.
		 */
		public boolean shouldCloseKeyboard = false;

		/**
		 * this is the color of the text in formulas
		 */
		public int cellvaluetextcolour = 0xFF000000;

		// numeric keypad
		private NumPad numpad = null;

		// set when the previous selection was left, so the next text change keeps the pending update
		private boolean unselected = false;

		public Selection() {
			// type starts at -1, which matches none of the TYPE constants until the first select
			// or unselect call.
			type = -1;
			subtype = -1;
			referencedCells = null;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every programmatic setText in this class sets haveSetText first, so this branch
			// consumes the flag and treats the change as not typed by the user.
			if (haveSetText) {
				haveSetText = false;
				if (!data.isDataChanged(row, col)) {
					shouldUpdate = false;
				}
				setFunctionImage();
			} else if (row < 0 || col < 0) {
				// do nothing
			} else {
				// dont set value unless something has changed, because if dependents have not been done, it may cause
				// recalculation
				String typed = Settings.removeDecimalComma(context, s.toString());
				// Where the typed key left the cursor: typing over a selection leaves the
				// selection's start before the new text and its end after it.
				int typedAt = Math.max(cellvalue.getSelectionStart(), cellvalue.getSelectionEnd());
				if (!data.getValue(context, row, col).equals(typed)) {
					data.setValue(context, row, col, typed, null, false);
					data.dataChanged = true;
					// A leading "=" is parsed at every keystroke so references can be coloured and
					// outlined while typing.
					if (s.toString().startsWith("=")) {
						String formula;
						try {
							Cell cell = data.getCell(row, col);
							ArrayList[] al;
							try {
								al = Parser.parse(context, cell, data);
							} catch (CellReferenceException cre) {
								throw new ParserException(cre.getMessage(), cre);
							}
							ArrayList<Token> tokenList = (ArrayList<Token>) al[0];
							referencedCells = (ArrayList<String>) al[1];
							cellvaluetextcolour = 0xFFFFFFFF;
							// Set just before setText so the change it triggers takes the first
							// branch and does not store the value again.
							haveSetText = true;

							// The cursor keeps its distance from the end across the recoloured
							// setText, because the text rebuilt from tokens can be longer (a 0
							// before a leading minus) or shorter than what was typed. The end is
							// counted without the trailing space that the error branch leaves.
							int fromEnd = Math.max(0, cellvalue.getText().toString().trim().length() - typedAt);
							cellvalue.setText(Html.fromHtml(Settings.addDecimalComma(context, colouriseFormula(tokenList))));

							formula = cellvalue.getText().toString();
							// For example, typed text of length 6 with the cursor at 4 gives
							// fromEnd 2; if the rebuilt text has length 7 the cursor goes to 5.
							int cursorAt = Math.max(0, formula.length() - fromEnd);
							cellvalue.setSelection(cursorAt, cursorAt);
						} catch (ParserException e) {
							cellvaluetextcolour = 0xFFFF0000;
							errormessage = e.getMessage();
							referencedCells = null; // no referenced cells, since its not even right.
							int pos = e.getPosition();

							// Three spaces are appended so an error position one past the typed
							// text still has a character for substring(pos, pos + 1) to mark; for
							// "=1+" with an error at 3, the marked character is a space and the
							// trailing spaces are trimmed.
							formula = cellvalue.getText().toString() + "   ";
							int cursorAt = typedAt;
							haveSetText = true;

							if (pos != -1) {
								// mark the character where the error is
								formula = (TextUtils.htmlEncode(formula.substring(0, pos)) + "<b><u><font color='red'>"
									+ TextUtils.htmlEncode(formula.substring(pos, pos + 1)) + "</font></u></b>"
									+ TextUtils.htmlEncode(formula.substring(pos + 1))).trim();
								cellvalue.setText(Html.fromHtml(formula));
							} else {
								formula = formula.trim();
								cellvalue.setText(formula);
							}
							cellvalue.getText().toString();
							// The cursor is clamped, since the trimmed or re-marked text can be
							// shorter than where the cursor was.
							if (cursorAt >= cellvalue.getText().length())
								cursorAt = cellvalue.getText().length();
							cellvalue.setSelection(cursorAt, cursorAt);
						}
						cellvalue.setTextColor(cellvaluetextcolour);
					}
					// Right after a new selection, unselected is true and shouldUpdate is left
					// set, so the next draw recalculates; on later keystrokes shouldUpdate is
					// cleared so typing does not recalculate every time.
					if (unselected == false) {
						shouldUpdate = false;
					}
					unselected = false;
					invalidate();
				}
				setFunctionImage();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void closeKeyboards() {
			// The numpad must have been set with setNumPad before this is called.
			closeNumpad();
			closeSoftKeyboard();
		}

		public void closeNumpad() {
			numpad.setVisibility(View.GONE);
		}

		public void closeSoftKeyboard() {
			InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(cellvalue.getWindowToken(), 0);
		}

		/**
		 * Rebuilds the formula as HTML from tokens: "=" followed by each token's text, with
		 * references and ranges wrapped in font tags of cycling colours and strings put back in
		 * quotes. All text is HTML-escaped so characters such as "<" and "&" survive
		 * Html.fromHtml.
		 */
		private String colouriseFormula(ArrayList<Token> tokenlist) {
			StringBuilder sb = new StringBuilder();
			sb.append("=");
			int colourcounter = 0;
			Iterator<Token> i = tokenlist.iterator();
			while (i.hasNext()) {
				Token t = i.next();
				if ((t.getType() == Token.TYPE_RANGE) || (t.getType() == Token.TYPE_REFERENCE)) {
					// cell or range reference
					int colour = SheetView.cellhighlights[colourcounter];
					colourcounter++;
					colourcounter = colourcounter % SheetView.cellhighlights.length;

					// With the alpha cleared, toHexString prints no more than six digits; it does
					// not pad, so 0x00ff00 prints as "ff00".
					colour &= 0xffffff; // clear the alpha bits

					sb.append("<font color='#");
					sb.append(Integer.toHexString(colour));
					sb.append("'>");
					sb.append(TextUtils.htmlEncode(t.getValue(context)));
					sb.append("</font>");
				} else if (t.getType() == Token.TYPE_STRING) {
					// token string, so need to be wrapped in " "s
					sb.append('"');
					sb.append(TextUtils.htmlEncode(t.getValue(context)));
					sb.append('"');
				} else {
					sb.append(TextUtils.htmlEncode(t.getValue(context)));
				}
			}
			return sb.toString();
		}

		/**
		 * Builds the plain formula from the tokens without markup; onEditorAction stores it with
		 * the token list, so the cell keeps the parser's form of what was typed.
		 */
		private String generateFormulaFromTokens(ArrayList<Token> tokenList) {
			StringBuilder formulasb = new StringBuilder();
			formulasb.append("=");
			Iterator<Token> i = tokenList.iterator();
			while (i.hasNext()) {
				Token t = i.next();
				if (t.getType() == Token.TYPE_STRING) {
					// token string, so need to be wrapped in " "s
					formulasb.append('"');
					formulasb.append(t.getValue(context));
					formulasb.append('"');
				} else {
					formulasb.append(t.getValue(context));
				}
			}
			return formulasb.toString();
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consumed = false;
			log("onEditorAction(actionId=" + actionId + ")");
			// All four action ids commit the edit in the same way; the numpad's NEXT key calls
			// this with a null view and event.
			switch (actionId) {
			case EditorInfo.IME_ACTION_UNSPECIFIED:
			case EditorInfo.IME_ACTION_NONE:
			case EditorInfo.IME_ACTION_NEXT:
			case EditorInfo.IME_ACTION_DONE:
				cellvaluetextcolour = 0xFFFFFFFF;
				cellvalue.setTextColor(cellvaluetextcolour);
				String formula;
				String s = cellvalue.getText().toString();
				log("oldString: [" + oldString + "], newString: [" + s + "]");

				// Only edited text is parsed or marked for recalculation; unchanged text just
				// moves on with the keyboard set to close.
				if ((s != null) && !s.equals(oldString)) {
					if (s.startsWith("=")) {
						try {
							Cell cell = data.getCell(row, col);
							ArrayList[] al;
							try {
								al = Parser.parse(context, cell, data);
							} catch (CellReferenceException cre) {
								throw new ParserException(cre.getMessage(), cre);
							}
							ArrayList<Token> tokenList = (ArrayList<Token>) al[0];

							// store the formula rebuilt from the tokens along with them
							formula = generateFormulaFromTokens(tokenList);
							// The rebuilt formula and its tokens are stored on the cell, and
							// checkDependencies starts from this cell's name.
							cell.setValue(formula, tokenList, context);

							// do other dependencies
							ArrayList<String> cells = new ArrayList<String>();
							cells.add(SheetView.cellName(row, col));
							data.checkDependencies(context, cells);

							errormessage = null;
							errorposition = -1;
						} catch (ParserException pe) {
							referencedCells = null;
							errormessage = pe.getMessage();
							errorposition = pe.getPosition();
							// After a parse error, taps on cells no longer insert their names, and
							// the error dialog reads errormessage and errorposition.
							canInsertCellName = false;
							context.showDialog(Sheet.DIALOG_ERRORMESSAGE);
						}
					} else {
						// A plain value is not parsed, but every cell that references this one is
						// marked for recalculation.
						data.setNeedsUpdatingForCellsReferencing(context, row, col);
					}
				} else {
					// nothing has changed, so lets just remove the editor
					shouldCloseKeyboard = true;
				}
				// Moves on to the next cell in the direction set in settings, and sets
				// shouldUpdate so the next draw recalculates.
				selectNext();
				shouldOpenKeyboard = true;
				shouldUpdate = true;
				consumed = true;
				break;
			}
			return consumed;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Opens the numpad or soft keyboard unless a preceding arrow move asked to skip it
				// once.
				if (shouldOpenKeyboard) {
					openKeyboards(v, false);
				} else {
					shouldOpenKeyboard = true;
				}

				// On focus a formula is parsed again so its references are coloured and outlined;
				// the cursor goes to the end and taps may insert cell names.
				if (cellvalue.getText().toString().startsWith("=")) {
					// get the tokenlist, and build up the text highlight...
					try {
						Cell cell = data.getCell(row, col);
						ArrayList[] al;
						try {
							al = Parser.parse(context, cell, data);
						} catch (CellReferenceException cre) {
							throw new ParserException(cre.getMessage(), cre);
						}
						ArrayList<Token> tokenList = (ArrayList<Token>) al[0];
						referencedCells = (ArrayList<String>) al[1];
						cellvaluetextcolour = 0xFFFFFFFF;
						haveSetText = true;

						cellvalue.setText(Html.fromHtml(Settings.addDecimalComma(context, colouriseFormula(tokenList))));
						cellvalue.setSelection(cellvalue.getText().length());
						cellvalue.setAcceptCellsByTap(true);
					} catch (ParserException e) {
						referencedCells = null; // no referenced cells, since its not even right.
						errormessage = e.getMessage();
						cellvaluetextcolour = 0xFFFF0000;
					}
					cellvalue.setTextColor(cellvaluetextcolour);
				}
				// The stored colour goes back to the plain value after each focus gain, whatever
				// the parse result was.
				cellvaluetextcolour = 0xFFFFFFFF;

				// The old drawable's callback is cleared before each image is replaced; both
				// cursor buttons show their unavailable images on focus gain and on loss.
				Drawable rd = right.getDrawable();
				if (rd != null)
					rd.setCallback(null);
				right.setImageResource(R.drawable.right_unavailable);

				Drawable ld = left.getDrawable();
				if (ld != null)
					ld.setCallback(null);
				left.setImageResource(R.drawable.left_unavailable);
			} else {
				// On focus loss taps no longer insert cell names, keyboards close only if asked
				// and the selection is not a single cell, and the next draw recalculates.
				cellvalue.setAcceptCellsByTap(false);
				if (selection.type != Selection.TYPE_CELL) {
					if (shouldCloseKeyboard) {
						closeKeyboards();
						shouldCloseKeyboard = false;
					}
				}
				shouldUpdate = true;

				Drawable rd = right.getDrawable();
				if (rd != null)
					rd.setCallback(null);
				right.setImageResource(R.drawable.right_unavailable);

				Drawable ld = left.getDrawable();
				if (ld != null)
					ld.setCallback(null);
				left.setImageResource(R.drawable.left_unavailable);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// A long press on the edit box opens the function list, or starts a formula when the
			// box is empty.
			haptic();
			return openFunctionList();
		}

		@Override
		public void onNumPadKeyPressed(int key) {
			// Any key code other than the numpad's commands is a character code to insert.
			if (key == NumPad.OPENKEYBOARD) {
				// open the soft keyboard
				openKeyboards(cellvalue, true);
			} else if (key == NumPad.DELETE) {
				// backspace
				String str = cellvalue.getText().toString();
				// Deletes the character before the cursor together with any selected text: "=A12"
				// with selection 2 to 4 keeps substring(0, 1) and substring(4), leaving "=".
				// Nothing happens with the cursor at 0.
				int start = cellvalue.getSelectionStart();
				if (start != 0) {
					int end = cellvalue.getSelectionEnd();
					str = str.substring(0, start - 1) + str.substring(end);
					// This setText is not preceded by haveSetText, so afterTextChanged treats it
					// as a user edit and stores the new value.
					cellvalue.setText(str);

					str = cellvalue.getText().toString();

					if (start - 1 >= 0)
						start = start - 1;

					log("formula is [" + str + "]");
					log("start is " + start + ", str.length() is " + str.length());
					cellvalue.setSelection((start >= str.length() ? str.length() : start));

					if (cellvalue.getText().toString().startsWith("="))
						cellvalue.setAcceptCellsByTap(true);

				}
			} else if (key == NumPad.NEXT) {
				// done
				cellvalue.setAcceptCellsByTap(false);
				// The numpad's next key commits exactly as the soft keyboard's next action does.
				this.onEditorAction(null, EditorInfo.IME_ACTION_NEXT, null);
			} else {
				// Any other key code is inserted as a character at the cursor, which fires
				// afterTextChanged as typing.
				char n = (char) key;
				int start = selection.cellvalue.getSelectionStart();
				selection.cellvalue.getText().insert(start, "" + n);
				selection.cellvalue.setAcceptCellsByTap(true);
			}
		}

		private boolean openFunctionList() {
			boolean consumed = true;
			String value = cellvalue.getText().toString();
			// With a formula the function list opens; an empty box gets "=" with the cursor after
			// it; other text is left alone and false is returned, so the long click is not
			// consumed.
			if (value.startsWith("=")) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.functionlist, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(layout);

				FunctionArrayAdapter functionList = new FunctionArrayAdapter(context);

				ListView lv = (ListView) layout.findViewById(R.id.functionList);
				lv.setAdapter(functionList);

				functionDialog = builder.create();
				functionDialog.show();
				cellvalue.setAcceptCellsByTap(true);

			} else {
				if (value == null || "".equals(value)) {
					// start a formula
					cellvalue.setText("=");
					cellvalue.setSelection(1); // after the =
					openKeyboards(cellvalue, false);
					cellvalue.setAcceptCellsByTap(true);
				} else {
					cellvalue.setAcceptCellsByTap(false);
					consumed = false;
				}
			}
			return consumed;
		}

		private void openKeyboards(View v, boolean openActualKeyboard) {
			// The numpad is used when settings ask for it, unless the caller asks for the real
			// keyboard, as the numpad's open-keyboard key does.
			if (Settings.useNumPad(context) && !openActualKeyboard) {
				openNumpad();
			} else {
				// we want soft keyboards
				openSoftKeyboard(v);
			}
		}

		public void openNumpad() {
			numpad.setVisibility(View.VISIBLE);
		}

		public void openSoftKeyboard(View v) {
			log("SheetView is opening soft keyboard");
			InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

			keyboard.showSoftInput(v, 0);

		}

		/**
		 * First moves firstCol and firstRow back to a cell left of or above the view, then
		 * advances them one step at a time while the cell starts past an edge, or ends past one
		 * and is small enough to fit once scrolled.
		 */
		public void scrollToShowSelected() {
			if (this.row != -1 && this.col != -1) {
				boolean moved = false;
				if (col < firstCol) {
					firstCol = col;
					moved = true;
				}
				if (row < firstRow) {
					firstRow = row;
					moved = true;
				}

				// scroll right/down until the selected cell is on screen, unless it is too big to ever fit
				boolean checkAgain = true;
				while (checkAgain) {
					checkAgain = false;
					int[] xyXY = findxyXYFromRC(row, col);
					if (xyXY[0] >= getWidth()) {
						firstCol++;
						moved = true;
						checkAgain = true;
					} else if (xyXY[2] >= getWidth()) {
						int maxWidth = getWidth() - Data.row_header_width;
						if (data.freezeFirstColumn) {
							maxWidth -= data.getColumnWidth(0);
						}
						// The check against the space beside the row header and any frozen column
						// ends the loop for a column too wide ever to fit, which is then left cut
						// off rather than scrolled forever.
						if (data.getColumnWidth(col) <= maxWidth) {
							firstCol++;
							moved = true;
							checkAgain = true;
						}
					}

					if (xyXY[1] >= getHeight()) {
						firstRow++;
						moved = true;
						checkAgain = true;
					} else if (xyXY[3] >= getHeight()) {
						int maxHeight = getHeight() - Data.col_header_height;
						if (data.freezeFirstRow) {
							maxHeight -= data.getRowHeight(0);
						}

						if (data.getRowHeight(row) <= maxHeight) {
							firstRow++;
							moved = true;
							checkAgain = true;
						}
					}

				}
				if (moved)
					invalidate();
			}
		}

		public void selectCell(Cell cell) {
			selectCell(cell.getRow(), cell.getCol());
		}

		public void selectCell(int r, int c) {
			selectCell(r, c, true);
		}

		public void selectCell(int r, int c, boolean canInsertCellName) {
			// Only a move to a different cell requests recalculation and a redraw, and marks
			// unselected for the next typed change.
			if (this.row != r || this.col != c) {
				shouldUpdate = true;
				unselected = true;
				invalidate();
			}
			// unselect stores any pending edit of the previous cell before the new coordinates are
			// set.
			this.unselect();
			this.row = r;
			this.col = c;
			this.type = Selection.TYPE_CELL;
			this.referencedCells = null;
			haveSetText = true;

			cellvalue.setFocusable(true);
			cellvalue.setFocusableInTouchMode(true);
			// The value is shown with the decimal comma applied and the cursor at its end; the
			// keyboard opens here directly, and oldString is taken last so it matches the text
			// shown.
			cellvalue.setText(Settings.addDecimalComma(context, data.getValue(context, r, c)));
			cellvalue.setSelection(data.getValue(context, r, c).length());
			cellvalue.requestFocus();
			openKeyboards(cellvalue, false);
			cellvalue.setAcceptCellsByTap(false);
			this.canInsertCellName = canInsertCellName;

			this.oldString = cellvalue.getText().toString();

		}

		public void selectDown() {
			// For a range the free end moves while the anchor stays; for a cell, the move stops at
			// the last row, and shouldOpenKeyboard is cleared so the focus callback does not open
			// a keyboard again.
			if (type == Selection.TYPE_RANGE) {
				if (rowend != rows - 1) {
					selectRangeEnd(rowend + 1, colend);
				}
			} else {
				if (row != rows - 1) {
					shouldOpenKeyboard = false;
					selectCell(row + 1, col);
				}
			}
			this.scrollToShowSelected();
		}

		// Moving left and up does not wrap around the sheet
		public void selectLeft() {
			// Left on a range moves the free end one column toward column 0 and stops there.
			if (type == Selection.TYPE_RANGE) {
				if (colend != 0) {
					selectRangeEnd(rowend, colend - 1);
				}
			} else {
				if (col != 0) {
					shouldOpenKeyboard = false;
					selectCell(row, col - 1);
				}
			}
			this.scrollToShowSelected();
		}

		/**
		 * Moves to the next cell after editing, down or right depending on the settings
		 */
		public void selectNext() {
			// A selected cell moves down or right as settings choose; any other selection is
			// cleared.
			if ((row != rows) && (type == Selection.TYPE_CELL)) {

				if (Settings.doesNextGoDown(context)) {
					selectDown();
				} else {
					selectRight();
				}
			} else {
				unselect();
			}
		}

		public void selectRangeEnd(int r, int c) {
			selectRangeEnd(r, c, -1);
		}

		public void selectRangeEnd(int r, int c, int subtype) {
			// The anchor row and col and the given corner are ordered into start and end: anchor
			// (5, 2) with corner (1, 4) gives rows 1 to 5 and columns 2 to 4. The type is not
			// changed, so selectRangeStart must have run first.
			if (r < row) {
				this.rowstart = r;
				this.rowend = row;
			} else {
				this.rowstart = row;
				this.rowend = r;
			}
			if (c < col) {
				this.colstart = c;
				this.colend = col;
			} else {
				this.colstart = col;
				this.colend = c;
			}
			this.subtype = subtype;
			this.referencedCells = null;
			haveSetText = true;
			// Ranges are not edited, so the edit box is emptied and made unfocusable.
			cellvalue.setText("");
			cellvalue.setFocusable(false);
			cellvalue.setFocusableInTouchMode(false);
			invalidate();
		}

		public void selectRangeEnd(int[] rc) {
			selectRangeEnd(rc[0], rc[1], -1);
		}

		public void selectRangeEnd(int[] rc, int subtype) {
			selectRangeEnd(rc[0], rc[1], subtype);
		}

		/**
		 * Turns the current row, column or cell selection into the start of a range
		 */
		public void selectRangeStart() {
			// A selected row becomes a range across all columns, with col moved to 0 as the
			// anchor; a column becomes a range down all rows with row 0 as the anchor.
			if (type == Selection.TYPE_ROW) {
				rowstart = row;
				colstart = 0;
				rowend = row;
				colend = cols - 1;
				col = 0;
				subtype = Selection.TYPE_ROW;
			} else if (type == Selection.TYPE_COL) {
				rowstart = 0;
				colstart = col;
				rowend = rows - 1;
				colend = col;
				row = 0;
				subtype = Selection.TYPE_COL;
			} else {
				// A single cell first has its current value and tokens stored again, then becomes
				// a one-cell range with no subtype.
				if (row != -1 && col != -1 || data.isDataChanged(row, col)) {
					data.setValue(context, row, col, data.getValue(context, row, col), data.getTokenList(row, col));
				}
				rowstart = row;
				colstart = col;
				rowend = row;
				colend = col;
				subtype = -1;
			}
			type = Selection.TYPE_RANGE;
			referencedCells = null;
			haveSetText = true;
			cellvalue.setFocusable(false);
			cellvalue.setFocusableInTouchMode(false);
			cellvalue.setText("");
		}

		public void selectRangeStart(int r, int c) {
			// A new range anchored on the given cell; coordinates of -1 from findCellFromXY pass
			// straight through.
			unselect();
			row = r;
			col = c;
			rowstart = r;
			colstart = c;
			rowend = r;
			colend = c;
			type = Selection.TYPE_RANGE;
			subtype = -1;
			referencedCells = null;
			haveSetText = true;
			cellvalue.setText("");
			cellvalue.setFocusable(false);
			cellvalue.setFocusableInTouchMode(false);
			invalidate();
		}

		public void selectRangeStart(int[] rc) {
			selectRangeStart(rc[0], rc[1]);
		}

		/**
		 * Moving right and down does not wrap around the sheet
		 */
		public void selectRight() {
			if (type == Selection.TYPE_RANGE) {
				// Right on a range moves the free end one column toward the last column and stops
				// there.
				if (colend != cols - 1) {
					selectRangeEnd(rowend, colend + 1);
				}
			} else {
				if (col != cols - 1) {
					shouldOpenKeyboard = false;
					selectCell(row, col + 1);
				}
			}
			this.scrollToShowSelected();
		}

		// Moving left and up does not wrap around the sheet
		public void selectUp() {
			if (type == Selection.TYPE_RANGE) {
				// Up on a range moves the free end one row toward row 0 and stops there.
				if (rowend != 0) {
					selectRangeEnd(rowend - 1, colend);
				}
			} else {
				if (row != 0) {
					shouldOpenKeyboard = false;
					selectCell(row - 1, col);
				}
			}
			this.scrollToShowSelected();
		}

		public void selectWholeColumn(int c) {
			// unselect runs first, so the previous cell's edit is stored before the column is
			// selected as rows 0 to rows - 1 of column c.
			unselect();
			if (row != -1 || col != c) {
				shouldUpdate = true;
				unselected = true;
				invalidate();
			}
			this.col = c;
			this.colend = c;
			this.rowend = rows - 1;
			this.rowstart = 0;
			this.colstart = c;
			referencedCells = null;
			type = Selection.TYPE_COL;
			haveSetText = true;
			cellvalue.setText("");
			cellvalue.setFocusable(false);
			cellvalue.setFocusableInTouchMode(false);
		}

		public void selectWholeRow(int r) {
			// The same steps select row r across columns 0 to cols - 1; row r becomes the anchor
			// while col stays -1.
			unselect();
			if (row != r || col != -1) {
				shouldUpdate = true;
				unselected = true;
				invalidate();
			}
			this.row = r;
			this.colend = cols - 1;
			this.rowend = r;
			this.rowstart = r;
			this.colstart = 0;
			referencedCells = null;
			type = Selection.TYPE_ROW;
			haveSetText = true;
			cellvalue.setText("");
			cellvalue.setFocusable(false);
			cellvalue.setFocusableInTouchMode(false);
		}

		public void selectWholeSheet() {
			// The whole sheet is anchored at (0, 0) and spans every row and column.
			unselect();
			if (row != -1 || col != -1) {
				shouldUpdate = true;
				unselected = true;
				invalidate();
			}
			referencedCells = null;
			type = Selection.TYPE_ALL;
			row = 0;
			col = 0;
			rowstart = 0;
			colstart = 0;
			rowend = rows - 1;
			colend = cols - 1;
			haveSetText = true;
			cellvalue.setText("");
			cellvalue.setFocusable(false);
			cellvalue.setFocusableInTouchMode(false);
		}

		public void setEditText(MyEditText cellvalue) {
			// Registers this Selection as the edit box's text watcher and editor-action, focus and
			// long-click listener, and clears the box with haveSetText set so the clearing is not
			// taken as typing.
			this.cellvalue = cellvalue;
			haveSetText = true;
			this.cellvalue.setText("");
			this.cellvalue.setFocusable(false);
			this.cellvalue.setFocusableInTouchMode(false);
			this.cellvalue.addTextChangedListener(this);
			this.cellvalue.setOnEditorActionListener(this);
			this.cellvalue.setOnFocusChangeListener(this);
			this.cellvalue.setOnLongClickListener(this);
			this.cellvalue.setSelection(this);
		}

		public void setFunctionButton(ImageView button) {
			this.function = button;
			// A tap on the function button gives haptic feedback and opens the function list, or
			// starts a formula in an empty box.
			function.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					haptic();
					openFunctionList();
				}
			});
			function.setLongClickable(true);
		}

		/**
		 * Set before each programmatic setText and cleared by the afterTextChanged call that
		 * follows, so only real typing is stored as a value.
		 */
		private boolean haveSetText = false;

		/**
		 * Chooses the function button image: a focused formula shows the function image, a focused
		 * empty box the equals image, and other text or no focus the unavailable one.
		 */
		private void setFunctionImage() {
			String value = cellvalue.getText().toString();
			if (cellvalue.hasFocus()) {
				if ((value != null) && !"".equals(value)) {
					if (value.startsWith("=")) {
						Drawable d = this.function.getDrawable();
						if (d != null)
							d.setCallback(null);
						function.setImageResource(R.drawable.function);
					} else {
						Drawable d = this.function.getDrawable();
						if (d != null)
							d.setCallback(null);
						function.setImageResource(R.drawable.equals_unavailable);
					}
				} else {
					Drawable d = this.function.getDrawable();
					if (d != null)
						d.setCallback(null);
					function.setImageResource(R.drawable.equals);
				}
			} else {
				Drawable d = this.function.getDrawable();
				if (d != null)
					d.setCallback(null);
				function.setImageResource(R.drawable.equals_unavailable);
			}
		}

		public void setLeftButton(ImageView button) {
			this.left = button;
			left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves the cursor one character left from the start of any selection, doing
					// nothing at position 0.
					int cursorAt = cellvalue.getSelectionStart();
					cursorAt--;
					if (cursorAt >= 0) {
						haptic();
						cellvalue.setSelection(cursorAt);
					}
				}
			});
		}

		public void setNumPad(NumPad numpad) {
			this.numpad = numpad;
			// The numpad reports its keys to onNumPadKeyPressed through this registration.
			this.numpad.registerNumPadListener(this);
		}

		public void setRightButton(ImageView button) {
			this.right = button;
			right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves the cursor one character right, up to just after the last character.
					int cursorAt = cellvalue.getSelectionStart();
					cursorAt++;
					if (cursorAt <= cellvalue.getText().toString().length()) {
						haptic();
						cellvalue.setSelection(cursorAt);
					}
				}
			});
		}

		@Override
		public String toString() {
			return "Selection [col=" + col + ", colend=" + colend + ", colstart=" + colstart + ", row=" + row
				+ ", rowend=" + rowend + ", rowstart=" + rowstart + ", subtype=" + subtype + ", type=" + type
				+ "]";
		}

		public void unselect() {
			// A pending edit is stored by setting the cell to its own value and tokens, before
			// every selection field goes back to -1 and type to nothing.
			if (row != -1 && col != -1 && data.isDataChanged(row, col)) {
				// store the edited value before leaving the cell
				data.setValue(context, row, col, data.getValue(context, row, col), data.getTokenList(row, col));
			}
			this.col = -1;
			this.row = -1;
			this.colend = -1;
			this.rowend = -1;
			this.rowstart = -1;
			this.colstart = -1;
			this.type = Selection.TYPE_NOTHING;
			this.subtype = -1;
			referencedCells = null;
			haveSetText = true;
			cellvalue.setText("");
			cellvalue.setFocusable(false);
			cellvalue.setFocusableInTouchMode(false);
		}

		public void unselectNoUpdate() {
			// unselect, showing the cell's raw value without recalculating
			int r = row;
			int c = col;
			unselect();
			Cell cell = data.getCell(r, c);
			cell.setDisplayValue(context, cell.getValue(), Cell.TYPE_STRING, false);
			shouldUpdate = false;
		}

	}

	/**
	 * Serves Function.functions to the function list. Each row is inflated fresh and uses the
	 * adapter as its click listener, and data set observers are ignored.
	 */
	private class FunctionArrayAdapter implements ListAdapter, OnClickListener {
		private Context context;

		public FunctionArrayAdapter(Context context) {
			this.context = context;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		// the function name with empty parameters, as inserted into the formula
		private String emptyFunction(Function function) {
			String ret = function.getName();
			// Builds the text inserted for a function: a one-parameter range function gets "(:)",
			// two parameters "(,)" and three "(,,)", with ";" in place of "," when the decimal
			// comma setting is on.
			switch (function.getParams()) {
			case 0:
			case 1:
				if (function.getParamType() == Function.PARAM_RANGE) {
					ret = ret + "(:)";
				} else {
					ret = ret + "()";
				}
				break;
			case 2:
				ret = ret + (Settings.useDecimalComma(context) ? "(;)" : "(,)");
				break;
			case 3:
				ret = ret + (Settings.useDecimalComma(context) ? "(;;)" : "(,,)");
				break;
			default:
				ret = ret + "()";
				break;
			}
			return ret;
		}

		// the function name with a description of its parameters
		private String example(Function function) {
			// Builds the parameter hint shown beside each function name, such as "(ref|num,
			// ref|num)" for two value parameters, followed by five spaces.
			String ret = function.getName();
			switch (function.getParams()) {
			case 1:
				switch (function.getParamType()) {
				case Function.PARAM_VALUE:
					ret = ret + "(ref|num)";
					break;
				case Function.PARAM_RANGE:
					ret = ret + "(range)";
					break;
				case Function.PARAM_STRING:
					ret = ret + "(ref|string)";
					break;
				default:
					ret = ret + "()";
					break;
				}
				break;
			case 2:
				switch (function.getParamType()) {
				case Function.PARAM_VALUE:
					ret = ret + "(ref|num, ref|num)";
					break;
				default:
					ret = ret + "()";
					break;
				}
				break;
			case 3:
				switch (function.getParamType()) {
				case Function.PARAM_IF:
					ret = ret + "(expr, ref|num, ref|num)";
					break;
				default:
					ret = ret + "()";
					break;
				}
				break;
			default:
				ret = ret + "()";
				break;
			}
			return ret + "     ";
		}

		@Override
		public int getCount() {
			return Function.functions.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from the position directly in getView, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.functionrow, null);
			TextView functionname = (TextView) rl.findViewById(R.id.functionname);
			functionname.setText(Function.functions[position].getName());
			TextView example = (TextView) rl.findViewById(R.id.example);
			example.setText(example(Function.functions[position]));
			TextView info = (TextView) rl.findViewById(R.id.info);
			info.setText(Function.functions[position].getInfoResource());
			rl.setOnClickListener(this);
			return rl;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return Function.functions.length == 0;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void onClick(View v) {
			// insert the chosen function at the cursor
			TextView tv = (TextView) ((RelativeLayout) v).findViewById(R.id.functionname);
			int start = selection.cellvalue.getSelectionStart();
			Function fn;
			try {
				fn = Function.getFunction(context, tv.getText().toString());
			} catch (ParserException e) {
				fn = Function.noFn;
			}
			String function = emptyFunction(fn);
			selection.cellvalue.getText().insert(start, function);
			functionDialog.dismiss();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	/**
	 * Drives a fling: a Scroller runs from a start position, and each run hands the change since
	 * the last position to onScroll as a drag distance, then posts itself again until the scroller
	 * finishes or a touch sets shouldStopFling.
	 */
	private class FlingRunnable implements Runnable {
		private int lastFlingX;
		private int lastFlingY;
		private Scroller scroller;

		public FlingRunnable(Context context) {
			scroller = new Scroller(context);
		}

		private void endFling() {
			// Removes any pending run from the view's queue and stops the scroller where it is.
			removeCallbacks(FlingRunnable.this);
			scroller.forceFinished(true);
		}

		@Override
		public void run() {
			Scroller scroller = this.scroller;
			boolean more = scroller.computeScrollOffset();

			final int x = scroller.getCurrX();
			final int y = scroller.getCurrY();

			// The delta is last minus current, so a scroller moving from 0 to 120 gives -120,
			// which onScroll treats like a drag toward the top or left.
			int deltaX = lastFlingX - x;
			int deltaY = lastFlingY - y;
			onScroll(null, null, deltaX, deltaY);

			if (more && !shouldStopFling) {
				lastFlingX = x;
				lastFlingY = y;
				post(this);
			} else {
				endFling();
			}
		}

		private void startCommon() {
			shouldStopFling = false;
			// Clears the stop flag and drops any run still queued from an earlier fling.
			removeCallbacks(FlingRunnable.this);
		}

		public void startUsingVelocity(int initialVelocityX, int initialVelocityY) {
			if (initialVelocityX == 0 && initialVelocityY == 0) {
				return;
			}

			startCommon();

			// A negative velocity starts from Integer.MAX_VALUE so positions can fall within the
			// scroller's 0 to MAX_VALUE bounds; a positive one starts at 0 and rises.
			int initialX = initialVelocityX < 0 ? Integer.MAX_VALUE : 0;
			int initialY = initialVelocityY < 0 ? Integer.MAX_VALUE : 0;
			lastFlingX = initialX;
			lastFlingY = initialY;
			scroller.fling(initialX, initialY, initialVelocityX, initialVelocityY, 0, Integer.MAX_VALUE, 0,
				Integer.MAX_VALUE);
			post(this);
		}
	}

	public void setShouldUpdate(boolean shouldUpdate) {
		// Lets other code force or suppress recalculation at the next draw.
		this.shouldUpdate = shouldUpdate;
	}

	public static SheetView getInstance(){
		// Returns the most recently constructed view, or null before any was constructed.
		return instance;
	}

}
