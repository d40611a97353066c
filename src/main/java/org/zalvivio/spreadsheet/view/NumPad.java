/*
 * Custom on-screen keypad that draws digits, operators and control keys in one row in landscape or
 * two rows in portrait, and maps touches back to keys through the same tile grid. Touches go
 * through a GestureDetector: a single tap sends the main key, and a long press sends the smaller
 * secondary key drawn at the top of the same tile. Codes below 32 are either control keys, which
 * onKeyPressed turns into the public negative codes, or labels from otherKeys; every character of
 * a label is sent to the listener. Drawing rewrites the decimal and next-direction keys from
 * Settings, so hit testing uses whatever the last draw set.
 */
package org.zalvivio.spreadsheet.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.zalvivio.spreadsheet.settings.Settings;

public class NumPad extends View implements GestureDetector.OnGestureListener {
    /**
     * Public codes are negative so they cannot collide with the character codes the listener also
     * receives.
     */
    public static final int DELETE = -2;
    public static final int NEXT = -3;
    public static final int OPENKEYBOARD = -1;
    /**
     * Private codes 1 to 10 each index their label in otherKeys.
     */
    private static final int delete = 8;
    private static final String deleteKey = "\u2421";
    private static final String downarrowKey = "\u2193";
    private static final int eq = 3;
    private static final int ge = 4;
    private static final int gt = 5;
    private static final int keyboard = 7;
    private static final String keyboardKey = "\u2328";
    private static final int le = 2;
    private static final int lt = 1;
    private static final int ne = 6;
    private static final int nextdown = 9;
    private static final int nextright = 10;
    private static final String rightarrowKey = "\u2192";
    /**
     * Index 0 is empty so that code k maps directly to otherKeys[k].
     */
    private static final String[] otherKeys = { "", "<", "<=", "=", ">=", ">", "<>", keyboardKey, deleteKey,
            downarrowKey, rightarrowKey };
    public interface NumPadListener {
        public void onNumPadKeyPressed(int key);
    }

    private GestureDetector gestureScanner = null;

    private NumPadListener listener = null;
    /**
     * Long-press layer, aligned index by index with lkeys. A value of 0 means no secondary key. A
     * value of -1 shrinks the main label like a real secondary key, but draws and sends nothing.
     */
    int[] lkeys_lp = new int[] { lt, le, eq, ge, gt, ne, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, '^', 0, 0, 0, 0 };
    /**
     * Twenty-one keys in one row. ' ' is a blank key that onKeyPressed ignores. Indices 11
     * (decimal) and 19 (next) are overwritten on every draw.
     */
    int[] lkeys = new int[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', delete, '.', ' ', '+', '/', '-', '*',
            '(', ')', nextdown, keyboard };

    int[] pkeys_line1_lp = new int[] { lt, le, eq, ge, gt, 0, 0, '^', 0, 0 };

    int[] pkeys_line1 = new int[] { '1', '2', '3', '4', '5', delete, '+', '*', '/', keyboard };

    int[] pkeys_line2_lp = new int[] { -1, -1, ne, -1, -1, ',', 0, 0, 0, 0 };

    /**
     * Index 5 (decimal) and index 9 (next) are overwritten on every draw, like lkeys[11] and
     * lkeys[19].
     */
    int[] pkeys_line2 = new int[] { '6', '7', '8', '9', '0', '.', '-', '(', ')', nextdown };

    Context context = null;

    public NumPad(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.context = context;
	gestureScanner = new GestureDetector(context, this);
    }

    /**
     * k of 0 or less gives an empty label, 1 to 31 looks up otherKeys, and anything else is the
     * character itself; for example, 43 gives "+".
     */
    private String getKey(int k) {
	if (k <= 0) {
	    return "";
	} else if (k < 32) {
	    return otherKeys[k];
	}
	return "" + (char) k;
    }

    /**
     * Returns true only when a listener is registered and the touched key is not the blank key.
     */
    private boolean onKeyPressed(MotionEvent me, boolean longPress) {
	boolean b = false;
	if (listener != null) {
	    int x = (int) me.getX();
	    int y = (int) me.getY();
	    int c;
	    switch (getResources().getConfiguration().orientation) {
	    case Configuration.ORIENTATION_LANDSCAPE:
		c = getLandscapeCharFromXY(x, y, longPress);
		break;
	    default: // portrait
		c = getPortraitCharFromXY(x, y, longPress);
		break;
	    }

	    String str;
	    if (c != ' ') { // the blank key does nothing
		if (c == keyboard) { // show keyboard
		    listener.onNumPadKeyPressed(OPENKEYBOARD);
		} else if (c == delete) {
		    listener.onNumPadKeyPressed(DELETE);
		} else if (c == nextdown || c == nextright) {
		    listener.onNumPadKeyPressed(NEXT);
		} else {
		    // Multi-character labels are sent one character at a time, so "<=" arrives as '<' then
		    // '='.
		    str = getKey(c);
		    for (int i = 0; i < str.length(); i++) {
			listener.onNumPadKeyPressed(str.charAt(i));
		    }
		}
		// This is also reached for empty codes 0 and -1: they send nothing but still vibrate and
		// count as handled.
		haptic();
		b = true;
	    }
	}
	return b;
    }

    private void drawLandscapeKeypad(Canvas canvas) {
	// Both layouts' arrays are updated here, so a rotation before the next draw still finds
	// consistent keys. In comma mode the decimal key shows ',' with ';' on long press.
	if (Settings.useDecimalComma(context)) {
	    lkeys[11] = pkeys_line2[5] = ',';
	    lkeys_lp[11] = pkeys_line2_lp[5] = ';';
	} else {
	    // The setting may have been turned off again while the pad stood: the plain keys return.
	    lkeys[11] = pkeys_line2[5] = '.';
	    // Removes the landscape secondary key; in portrait, ',' comes back on long press.
	    lkeys_lp[11] = 0;
	    pkeys_line2_lp[5] = ',';
	}
	// Either arrow ends up as NEXT in onKeyPressed; only the label shows the direction.
	lkeys[19] = pkeys_line2[9] = Settings.doesNextGoDown(context) ? nextdown : nextright;

	// A width of 1050 px gives 50 px tiles; pixels left over by the division at the right edge
	// belong to no key.
	int tileSize = getWidth() / lkeys.length;
	Paint mainCharPaint = new Paint();
	mainCharPaint.setColor(Color.BLACK);
	canvas.drawRect(0, 0, this.getWidth(), tileSize, mainCharPaint);

	mainCharPaint.setColor(Color.WHITE);
	mainCharPaint.setStyle(Paint.Style.FILL);
	mainCharPaint.setFakeBoldText(true);
	mainCharPaint.setTextAlign(Paint.Align.CENTER);
	Paint.FontMetrics fm = mainCharPaint.getFontMetrics();

	int ssSize = tileSize / 3;
	Paint ssCharPaint = new Paint();
	ssCharPaint.setColor(0xFFBBBBBB);
	ssCharPaint.setStyle(Paint.Style.FILL);
	ssCharPaint.setTextSize(ssSize);
	ssCharPaint.setFakeBoldText(true);
	ssCharPaint.setTextAlign(Paint.Align.CENTER);

	String val;
	int size, yoff;
	for (int i = 0; i < lkeys.length; i++) {
	    val = getKey(lkeys[i]);
	    // Text shrinks with the label length: a 50 px tile and "<=" give (50/2)*0.95, which is 23.
	    size = (int) ((tileSize / val.length()) * 0.95);
	    yoff = tileSize / 2 + size / 2;

	    // yoff is computed before this shrink, so a shrunk main label sits lower, leaving room for
	    // the secondary label at the top.
	    if (lkeys_lp[i] != 0)
		size *= 0.6;
	    mainCharPaint.setTextSize(size);
	    canvas.drawText(val, 0, val.length(), tileSize * i + tileSize / 2, yoff - fm.descent, mainCharPaint);
	    if (lkeys_lp[i] != 0) {
		val = getKey(lkeys_lp[i]);
		// The secondary label's baseline is at one third of the tile height.
		canvas.drawText(val, 0, val.length(), tileSize * i + tileSize / 2, ssSize, ssCharPaint);
	    }
	}
    }

    private void drawPortraitKeypad(Canvas canvas) {
	if (Settings.useDecimalComma(context)) {
	    lkeys[11] = pkeys_line2[5] = ',';
	    lkeys_lp[11] = pkeys_line2_lp[5] = ';';
	} else {
	    lkeys[11] = pkeys_line2[5] = '.';
	    lkeys_lp[11] = 0;
	    pkeys_line2_lp[5] = ',';
	}
	lkeys[19] = pkeys_line2[9] = Settings.doesNextGoDown(context) ? nextdown : nextright;

	// Ten tiles per row, so both rows share one tile size.
	int tileSize = getWidth() / pkeys_line1.length;
	Paint mainCharPaint = new Paint();
	mainCharPaint.setColor(Color.BLACK);
	canvas.drawRect(0, 0, this.getWidth(), tileSize * 2, mainCharPaint);

	mainCharPaint.setColor(Color.WHITE);
	mainCharPaint.setStyle(Paint.Style.FILL);
	// This size only feeds the font metrics read next; each key then sets its own size.
	mainCharPaint.setTextSize((int) (tileSize * 0.6));
	mainCharPaint.setFakeBoldText(true);
	mainCharPaint.setTextAlign(Paint.Align.CENTER);
	Paint.FontMetrics fm = mainCharPaint.getFontMetrics();

	int ssSize = tileSize / 3;
	Paint ssCharPaint = new Paint();
	ssCharPaint.setColor(0xFFBBBBBB);
	ssCharPaint.setStyle(Paint.Style.FILL);
	ssCharPaint.setTextSize(ssSize);
	ssCharPaint.setFakeBoldText(true);
	ssCharPaint.setTextAlign(Paint.Align.CENTER);

	String val;
	int size, yoff;
	for (int i = 0; i < pkeys_line1.length; i++) {
	    val = getKey(pkeys_line1[i]);
	    size = (int) ((tileSize / val.length()) * 0.95);
	    yoff = tileSize / 2 + size / 2;

	    if (pkeys_line1_lp[i] != 0)
		size *= 0.6;
	    mainCharPaint.setTextSize(size);
	    canvas.drawText(val, 0, val.length(), tileSize * i + tileSize / 2, yoff - fm.descent, mainCharPaint);
	    if (pkeys_line1_lp[i] != 0) {
		val = getKey(pkeys_line1_lp[i]);
		canvas.drawText(val, 0, val.length(), tileSize * i + tileSize / 2, ssSize, ssCharPaint);
	    }
	}

	for (int i = 0; i < pkeys_line2.length; i++) {
	    val = getKey(pkeys_line2[i]);
	    size = (int) ((tileSize / val.length()) * 0.95);
	    yoff = tileSize / 2 + size / 2;

	    if (pkeys_line2_lp[i] != 0)
		size *= 0.6;
	    mainCharPaint.setTextSize(size);
	    // The second row is drawn one tile lower than the first.
	    canvas.drawText(val, 0, val.length(), tileSize * i + tileSize / 2, tileSize + yoff - fm.descent,
		    mainCharPaint);
	    if (pkeys_line2_lp[i] != 0) {
		val = getKey(pkeys_line2_lp[i]);
		canvas.drawText(val, 0, val.length(), tileSize * i + tileSize / 2, tileSize + ssSize, ssCharPaint);
	    }
	}
    }

    /**
     * Walks the keys, adding tile widths until the running edge passes x; with 50 px tiles, x=120
     * returns the third key. y is ignored, and an x in the leftover margin returns 0.
     */
    private int getLandscapeCharFromXY(int x, int y, boolean longPress) {
	int i = 0;
	int tileSize = getWidth() / lkeys.length;
	int total = 0;
	int[] keys;

	if (longPress) {
	    keys = lkeys_lp;
	} else {
	    keys = lkeys;
	}
	for (int key : keys) {
	    total += tileSize;
	    if (x < total)
		return key;
	}
	return i;
    }

    private int getPortraitCharFromXY(int x, int y, boolean longPress) {
	int i = 0;
	int tileSize = getWidth() / pkeys_line1.length;
	int total = 0;
	int[] keys;
	// Any y below the first tile counts as the second row.
	if (y < tileSize) {
	    if (longPress)
		keys = pkeys_line1_lp;
	    else
		keys = pkeys_line1;
	} else {
	    if (longPress)
		keys = pkeys_line2_lp;
	    else
		keys = pkeys_line2;
	}
	for (int key : keys) {
	    total += tileSize;
	    if (x < total)
		return key;
	}
	return i;
    }

    public void haptic() {
	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	v.vibrate(30);
    }

    @Override
    public boolean onDown(MotionEvent e) {
	return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	int orientation = getResources().getConfiguration().orientation;
	switch (orientation) {
	case Configuration.ORIENTATION_LANDSCAPE:
	    drawLandscapeKeypad(canvas);
	    break;
	default: // portrait
	    drawPortraitKeypad(canvas);
	    break;
	}
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	return false;
    }

    @Override
    public void onLongPress(MotionEvent me) {
	onKeyPressed(me, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// Height comes from width alone, and the height spec is ignored. Portrait divides before
	// doubling: a width of 1005 gives 100*2, which is 200.
	int height;
	int width;
	int orientation = getResources().getConfiguration().orientation;
	width = MeasureSpec.getSize(widthMeasureSpec);
	switch (orientation) {
	case Configuration.ORIENTATION_LANDSCAPE:
	    height = width / lkeys.length;
	    break;
	default: // portrait
	    height = width / pkeys_line1.length * 2;
	    break;
	}
	setMeasuredDimension(width, height);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent me) {
	return onKeyPressed(me, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
	return gestureScanner.onTouchEvent(me);
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void registerNumPadListener(NumPadListener listener) {
	this.listener = listener;
    }

}
