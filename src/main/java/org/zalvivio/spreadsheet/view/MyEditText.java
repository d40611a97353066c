/*
 * EditText that sends hardware navigation keys to a SheetView.Selection so the cell editor can
 * move the selection. Enter selects the next cell, the D-pad moves or starts a range, and Back
 * during an in-place cell edit unselects and closes the keyboards. setSelection must be called
 * before key events arrive, because onKeyDown reads the selection's fields directly.
 * acceptCellsByTap is only stored and returned here.
 */
package org.zalvivio.spreadsheet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MyEditText extends EditText {

	private SheetView.Selection selection = null;
	private boolean acceptCellsByTap = false;

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isAcceptCellsByTap() {
		return acceptCellsByTap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// a selected cell is being edited in place
		if (keyCode == KeyEvent.KEYCODE_BACK && selection.type == SheetView.Selection.TYPE_CELL) {
			selection.unselectNoUpdate();
			selection.closeKeyboards();
		} else if (selection.row == -1 || selection.col == -1) {
			b = false;
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				selection.selectNext();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// shouldCloseKeyboard is cleared before every D-pad step; Enter leaves it
				// unchanged.
				selection.shouldCloseKeyboard = false;
				selection.selectUp();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				selection.shouldCloseKeyboard = false;
				selection.selectDown();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				selection.shouldCloseKeyboard = false;
				selection.selectRight();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				selection.shouldCloseKeyboard = false;
				selection.selectLeft();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				selection.shouldCloseKeyboard = false;
				selection.selectRangeStart();
				break;
			default:
				// All other keys get the normal EditText handling.
				b = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return b;
	}

	public void setAcceptCellsByTap(boolean acceptCellsByTap) {
		this.acceptCellsByTap = acceptCellsByTap;
	}

	public void setSelection(SheetView.Selection selection) {
		this.selection = selection;
	}

}
