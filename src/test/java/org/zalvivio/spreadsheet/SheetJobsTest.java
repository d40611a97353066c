/*
 * Exercises everyday work on a sheet through simulated touches, keys and menu items. This covers
 * entering values and formulas by number pad or typed keys, the function list, selecting and
 * moving, scrolling and pinch zoom, and cell and row formats and their saving. It also covers row
 * and column edits, copy and paste, and the freeze, zoom and recalculate items. Touches reach the
 * NumPad or SheetView as MotionEvents placed at centre(...) points or at offsets scaled by the
 * zoom multiplier. The main looper is idled or stepped so delayed handlers run before each
 * assertion. Results are read back through the sheet's Data, the shown cell text or the saved
 * file.
 */
package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zalvivio.spreadsheet.activity.CellSettingsMenu;
import org.zalvivio.spreadsheet.activity.ColourTabs;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.data.Data;
import org.zalvivio.spreadsheet.view.Multiplier;
import org.zalvivio.spreadsheet.view.NumPad;
import org.zalvivio.spreadsheet.view.SheetView;

public class SheetJobsTest extends AppHost {
    /**
     * Each string mirrors one pad row left to right, ten characters, with \b as backspace; a key's
     * index in its string is its column.
     */
    private static final String line1 = "12345\b+*/k", line2 = "67890.-()n";

    /** Taps a key of the number pad, portrait layout: two rows of ten keys. */
    private static void numPad(Sheet sheet, char key) {
        numPad(sheet, key, false);
    }

    private static void numPad(Sheet sheet, char key, boolean longPress) {
        NumPad pad = sheet.findViewById(R.id.numpad);
        int row = line1.indexOf(key) >= 0 ? 0 : 1;
        int index = row == 0 ? line1.indexOf(key) : line2.indexOf(key);
        // Keys are square tiles one tenth of the pad's width, and the touch lands mid-tile. For
        // example, '+' (index 6, row 0) on a 1000 px pad gives x = 100*6+50 = 650 and y = 50.
        float tile = pad.getWidth() / 10f;
        long t = SystemClock.uptimeMillis();
        float x = tile * index + tile / 2, y = tile * row + tile / 2;
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress)
            ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void valuesAndFormulasAreEnteredAndDependentsFollow() {
        Sheet sheet = create("enter");
        tap(sheet, 0, 0);
        numPad(sheet, '2');
        // Entering 2 and pressing n stores 2 in A1 and moves the selection down to row 1.
        numPad(sheet, 'n');
        assertValue(sheet, 0, 0, "2");
        assertEquals(1, view(sheet).selection.row);

        // Together, a long press on 3 and a tap on A1 leave =A1 in A2's edit box, so the tap adds
        // a reference instead of moving the selection. The finished entry gives A2 = 2*3 = 6.
        numPad(sheet, '3', true);
        tap(sheet, 0, 0);
        assertEquals("=A1", editBox(sheet).getText().toString());
        editBox(sheet).getText().append("*3");
        editBox(sheet).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("6", shown(sheet, 1, 0));

        // Changing A1 to 5 recalculates the dependent A2 to 15.
        put(sheet, 0, 0, "5");
        assertEquals("15", shown(sheet, 1, 0));
    }

    /** Types at the edit box's cursor one key at a time, each key replacing the selected text. */
    private static void type(Sheet sheet, String keys) {
        // Each key replaces the current selection rather than appending, so a selected range is
        // overwritten by the first key, as selectAll relies on below.
        for (char key : keys.toCharArray())
            editBox(sheet).getText().replace(editBox(sheet).getSelectionStart(), editBox(sheet).getSelectionEnd(), String.valueOf(key));
        // IME_ACTION_DONE commits the edit box text to the selected cell.
        editBox(sheet).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aFormulaTypedKeyByKeyKeepsEachKeyInItsPlace() {
        Sheet sheet = create("minus");
        put(sheet, 0, 0, "10");
        put(sheet, 1, 0, "4");
        put(sheet, 2, 0, "2.5");
        put(sheet, 3, 0, "-6");
        tap(sheet, 0, 1);
        // A leading unary minus is stored as 0 minus. So =-A4+1 is kept as =0-A4+1 and, with A4 =
        // -6, shows 0-(-6)+1 = 7; (-2) becomes (0-2) the same way.
        type(sheet, "=-A4+1");
        assertValue(sheet, 0, 1, "=0-A4+1");
        assertEquals("7", shown(sheet, 0, 1));
        tap(sheet, 1, 1);
        type(sheet, "=(-2)*3");
        assertValue(sheet, 1, 1, "=(0-2)*3");
        tap(sheet, 2, 1);
        // (10+4)*2.5 is expected to show as 35.0, while the whole-number results around it show no
        // decimal part.
        type(sheet, "=(A1+A2)*A3");
        assertEquals("35.0", shown(sheet, 2, 1));
        tap(sheet, 3, 1);
        type(sheet, "=SUM(A1:A2)*2");
        // SUM(A1:A2)*2 = (10+4)*2 = 28.
        assertEquals("28", shown(sheet, 3, 1));

        put(sheet, 4, 1, "=A1+5");
        tap(sheet, 4, 1);
        // With everything selected, the first typed key replaces =A1+5 whole, so B5 ends as =A1*2
        // = 20.
        editBox(sheet).selectAll();
        type(sheet, "=A1*2");
        assertValue(sheet, 4, 1, "=A1*2");
        assertEquals("20", shown(sheet, 4, 1));
    }

    @Test
    public void typedTextIsReadableOnTheThemesBackground() {
        Sheet sheet = create("readable");
        tap(sheet, 0, 0);
        editBox(sheet).setText("=1+2");
        android.util.TypedValue background = new android.util.TypedValue();
        // The edit box text must be more than 0.5 brighter in luminance than the theme's
        // background colour.
        sheet.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        float text = android.graphics.Color.luminance(editBox(sheet).getCurrentTextColor());
        assertTrue(text - android.graphics.Color.luminance(background.data) > 0.5f);
    }

    @Test
    public void theFunctionListInsertsAFunction() {
        Sheet sheet = create("functions");
        tap(sheet, 0, 0);
        // The first press of the function button only starts a formula with =; the second press
        // opens the function list.
        click(sheet.findViewById(R.id.function));
        assertEquals("=", editBox(sheet).getText().toString());
        click(sheet.findViewById(R.id.function));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.functionList);
        ShadowLooper.idleMainLooper();
        // 41 entries are expected, and the first inserts SUM with an empty range as =SUM(:).
        assertEquals(41, list.getAdapter().getCount());
        click(list.getChildAt(0));
        assertEquals("=SUM(:)", editBox(sheet).getText().toString());
    }

    @Test
    public void cellsRowsColumnsAndRangesAreSelectedAndMoved() {
        Sheet sheet = create("select");
        SheetView v = view(sheet);
        // Touching 10 px times the zoom multiplier from the left or top edge, at a cell's centre
        // on the other axis, selects that row or column. Touching at 10*m on both axes selects
        // everything.
        float m = Multiplier.getMultiplier(sheet);
        float[] c3 = centre(sheet, 2, 2);
        touch(sheet, 10 * m, c3[1], false);
        assertEquals(SheetView.Selection.TYPE_ROW, v.selection.type);
        assertEquals(2, v.selection.row);
        touch(sheet, c3[0], 10 * m, false);
        assertEquals(SheetView.Selection.TYPE_COL, v.selection.type);
        assertEquals(2, v.selection.col);
        touch(sheet, 10 * m, 10 * m, false);
        assertEquals(SheetView.Selection.TYPE_ALL, v.selection.type);

        // Tapping B2 and then long-pressing D3 spans rows 1 to 3 and ends at column 2.
        tap(sheet, 1, 1);
        longPress(sheet, 3, 2);
        assertEquals(SheetView.Selection.TYPE_RANGE, v.selection.type);
        assertEquals(1, v.selection.rowstart);
        assertEquals(3, v.selection.rowend);
        assertEquals(2, v.selection.colend);

        tap(sheet, 1, 1);
        // DPAD_RIGHT moves the single selection from column 1 to column 2.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, v.selection.col);

        // The left and right buttons move the edit box cursor one character, from 3 to 2 and back.
        editBox(sheet).setText("abc");
        editBox(sheet).setSelection(3);
        click(sheet.findViewById(R.id.left));
        assertEquals(2, editBox(sheet).getSelectionStart());
        click(sheet.findViewById(R.id.right));
        assertEquals(3, editBox(sheet).getSelectionStart());
    }

    @Test
    public void dragScrollsAndPinchZooms() {
        Sheet sheet = create("scroll");
        put(sheet, 5, 0, "below");
        SheetView v = view(sheet);
        // Dragging from A6's centre up to A1's in ten 20 ms steps scrolls the sheet, so a later
        // tap at A1's spot lands on a lower row.
        float[] a6 = centre(sheet, 5, 0);
        float[] a1 = centre(sheet, 0, 0);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a6[0], a6[1], 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, a6[0], a6[1] - (a6[1] - a1[1]) * i / 10, 0));
        // the finger rests before it lifts, so the drag ends without a fling
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + 100 * i, MotionEvent.ACTION_MOVE, a1[0], a1[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, a1[0], a1[1], 0));
        ShadowLooper.idleMainLooper();
        touch(sheet, a1[0], a1[1], false);
        assertTrue(v.selection.row > 0);

        // a quick swipe up flings the sheet on, frame by frame, after the finger lifts
        t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a6[0], a6[1], 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, a6[0], a6[1] - (a6[1] - a1[1]) * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, a1[0], a1[1], 0));
        // The private firstRow field is read by reflection before the frames run, and it must have
        // grown once they finish.
        int lifted = org.robolectric.util.ReflectionHelpers.getField(v, "firstRow");
        // Each pass moves the clock 16 ms and runs one queued task, stopping when the looper is
        // idle or after 500 frames.
        for (int frame = 0; frame < 500 && !shadowOf(android.os.Looper.getMainLooper()).isIdle(); frame++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertTrue((int) org.robolectric.util.ReflectionHelpers.getField(v, "firstRow") > lifted);

        // The second pointer gets id 1, and its down action carries pointer index 1 shifted into
        // the action bits. The fingers start 100 px apart (100 and 200) and the move spreads them
        // to 200 (100 and 300), so the unscaled multiplier is expected to double to 2.
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        float y = 400;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        v.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 100, 200, y));
        v.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, ids, 100, 300, y));
        assertEquals(2f, Multiplier.getMultiplierNoScale(), 0.01f);
    }

    private static MotionEvent pinch(long t, int action, MotionEvent.PointerProperties[] ids, float x0, float x1, float y) {
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[0].x = x0;
        at[0].y = y;
        at[1].x = x1;
        at[1].y = y;
        // Two pointers, eventTime 10 ms after downTime, x and y precision 1, and zero for meta
        // state, buttons, device, edge flags, source and flags.
        return MotionEvent.obtain(t, t + 10, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Long-presses the selection and opens the cell settings screen that it starts. */
    private static CellSettingsMenu cellSettings(Sheet sheet, float x, float y) {
        // A long touch on the selection starts CellSettingsMenu for a result; Robolectric records
        // only the intent, so the activity is built from it here.
        touch(sheet, x, y, true);
        Intent intent = shadowOf(sheet).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CellSettingsMenu.class, intent).setup().get();
    }

    @Test
    public void formatsApplyToTheSheetACellAndARowAndAreSaved() throws Exception {
        Sheet sheet = create("format");
        put(sheet, 1, 1, "x");
        Data data = view(sheet).getData();
        float m = Multiplier.getMultiplier(sheet);
        float[] b2 = centre(sheet, 1, 1);
        // With everything selected through the corner, underline must land in Data.defaultFlags as
        // bit 0x20, and B2 reports it as well.
        touch(sheet, 10 * m, 10 * m, false);
        click(cellSettings(sheet, b2[0], b2[1]).findViewById(R.id.checkunderline));
        assertEquals(0x20, Data.defaultFlags & 0x20);
        assertEquals(0x20, data.getFlags(1, 1) & 0x20);

        tap(sheet, 1, 1);
        CellSettingsMenu menu = cellSettings(sheet, b2[0], b2[1]);
        // For B2 alone, alignment starts at default. The bold, top border and right alignment
        // clicks together must add exactly 0x10 | 4 | 0x400 once the underline bit 0x20 is masked
        // off.
        assertTrue(((android.widget.RadioButton) menu.findViewById(R.id.aligndefault)).isChecked());
        click(menu.findViewById(R.id.checkbold));
        click(menu.findViewById(R.id.bordertop));
        click(menu.findViewById(R.id.alignright));
        assertEquals(0x10 | 4 | 0x400, data.getFlags(1, 1) & ~0x20);

        // Tab 3 hosts ColourTabs as an embedded activity; its tab 1 holds the background grid, and
        // swatch 3 is expected to set background 0xFFFFFFFF.
        click(menu.getTabHost().getTabWidget().getChildTabViewAt(3));
        ColourTabs tabs = (ColourTabs) menu.getLocalActivityManager().getCurrentActivity();
        click(tabs.getTabHost().getTabWidget().getChildTabViewAt(1));
        GridView back = tabs.findViewById(R.id.backcolour);
        back.performItemClick(back.getChildAt(3), 3, 0);
        assertEquals(0xFFFFFFFF, data.getBackground(1, 1));

        // A touch on row 1's header followed by a long touch opens the same menu for the whole
        // row. There, italic must set row flag 0x40, and the spinner's first entry must set the
        // row size to the first value of R.array.sizes once the looper delivers the selection.
        touch(sheet, 10 * m, b2[1], false);
        CellSettingsMenu row = cellSettings(sheet, b2[0], b2[1]);
        click(row.findViewById(R.id.checkitalic));
        assertEquals(0x40, data.getRowFlags(1) & 0x40);
        click(row.getTabHost().getTabWidget().getChildTabViewAt(1));
        ((android.widget.Spinner) row.findViewById(R.id.textSize)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(sheet.getResources().getIntArray(R.array.sizes)[0], data.getRowTextSize(1));

        menu(sheet, R.id.save);
        // The saved file holds the sheet-wide flags on an F: line. Reopening it through a load
        // intent must restore B2's flags and background and row 1's flags and text size.
        assertTrue(read(new File(sheets(), "format" + str(R.string.fileExt))).contains("F:" + Data.defaultFlags + "\n"));
        Sheet loaded = open(new Intent(sheet, Sheet.class).putExtra(Sheet.actionKey, Sheet.actionLoad)
            .putExtra(Sheet.fileNameKey, "format" + str(R.string.fileExt)));
        assertEquals(data.getFlags(1, 1), view(loaded).getData().getFlags(1, 1));
        assertEquals(0xFFFFFFFF, view(loaded).getData().getBackground(1, 1));
        assertEquals(data.getRowFlags(1), view(loaded).getData().getRowFlags(1));
        assertEquals(data.getRowTextSize(1), view(loaded).getData().getRowTextSize(1));
    }

    @Test
    public void rowsAndColumnsAreInsertedDeletedClearedAndResized() {
        Sheet sheet = create("rows");
        put(sheet, 1, 0, "second");
        put(sheet, 2, 0, "=A2");
        float m = Multiplier.getMultiplier(sheet);
        float[] a2 = centre(sheet, 1, 0);
        // A plain touch on row 2's header selects the row, and a long touch there opens the row
        // menu.
        touch(sheet, 10 * m, a2[1], false);
        touch(sheet, 10 * m, a2[1], true);
        click(findText(ShadowDialog.getLatestDialog(), str(R.string.insert)));
        // Inserting at row 2 moves "second" to A3 and the formula to A4, rewritten from =A2 to =A3
        // so it still shows second; the delete below undoes both.
        assertValue(sheet, 2, 0, "second");
        assertValue(sheet, 3, 0, "=A3");
        assertEquals("second", shown(sheet, 3, 0));

        touch(sheet, 10 * m, a2[1], false);
        touch(sheet, 10 * m, a2[1], true);
        click(findText(ShadowDialog.getLatestDialog(), str(R.string.delete)));
        assertValue(sheet, 1, 0, "second");
        assertValue(sheet, 2, 0, "=A2");
        assertEquals("second", shown(sheet, 2, 0));

        touch(sheet, 10 * m, a2[1], false);
        touch(sheet, 10 * m, a2[1], true);
        // Clear contents empties A2 without shifting rows, so =A2 below no longer shows second.
        click(findText(ShadowDialog.getLatestDialog(), str(R.string.clearContents)));
        assertValue(sheet, 1, 0, "");
        assertNotEquals("second", shown(sheet, 2, 0));

        // Column D gets 1 to 6. With row 3 selected, the two long touches on row 2's header leave
        // a two-row range and its menu. Insert then adds two blank rows (D2 empty, the old 2 now
        // in D4), and delete removes them again (D2 back to 2, D4 to 4).
        for (int r = 0; r < 6; r++)
            put(sheet, r, 3, "" + (r + 1));
        float[] a3 = centre(sheet, 2, 0);
        for (int choice : new int[] { R.string.insert, R.string.delete }) {
            touch(sheet, 10 * m, a3[1], false);
            touch(sheet, 10 * m, a2[1], true);
            touch(sheet, 10 * m, a2[1], true);
            click(findText(ShadowDialog.getLatestDialog(), str(choice)));
            assertEquals(choice == R.string.insert ? "" : "2", view(sheet).getData().getValue(sheet, 1, 3));
            assertEquals(choice == R.string.insert ? "2" : "4", view(sheet).getData().getValue(sheet, 3, 3));
        }

        // Autofit from column B's header menu must widen the column past its width before the long
        // text.
        put(sheet, 0, 1, "a rather long text for one column");
        float[] b1 = centre(sheet, 0, 1);
        int before = view(sheet).getData().getColumnWidth(1);
        touch(sheet, b1[0], 10 * m, false);
        touch(sheet, b1[0], 10 * m, true);
        click(findText(ShadowDialog.getLatestDialog(), str(R.string.autofit)));
        assertTrue(view(sheet).getData().getColumnWidth(1) > before);

        // With row 5 selected, a slow 50 px downward drag from A5's centre, in 10 px steps, must
        // increase that row's height.
        int height = view(sheet).getData().getRowHeight(4);
        float[] a5 = centre(sheet, 4, 0);
        touch(sheet, 10 * m, a5[1], false);
        long t = SystemClock.uptimeMillis();
        SheetView v = view(sheet);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a5[0], a5[1], 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, a5[0], a5[1] + 10 * i, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, a5[0], a5[1] + 50, 0));
        assertTrue(view(sheet).getData().getRowHeight(4) > height);
    }

    @Test
    public void copyPasteRebasesFormulasAndAlertsOnTheWrongSize() {
        // Copying B1 and pasting one row lower rebases the relative reference: =A1*10 becomes
        // =A2*10, which shows 2*10 = 20.
        Sheet sheet = create("copy");
        put(sheet, 0, 0, "1");
        put(sheet, 1, 0, "2");
        put(sheet, 0, 1, "=A1*10");
        tap(sheet, 0, 1);
        menu(sheet, R.id.copy);
        tap(sheet, 1, 1);
        menu(sheet, R.id.paste);
        assertValue(sheet, 1, 1, "=A2*10");
        assertEquals("20", shown(sheet, 1, 1));

        tap(sheet, 0, 1);
        // copyvalues copies B1's result 10, not its formula.
        menu(sheet, R.id.copyvalues);
        tap(sheet, 2, 1);
        menu(sheet, R.id.paste);
        assertValue(sheet, 2, 1, "10");

        tap(sheet, 0, 0);
        // Clearing A1:A2 makes both B1 and B2 evaluate to 0.
        longPress(sheet, 1, 0);
        menu(sheet, R.id.clearcells);
        assertEquals("0", shown(sheet, 0, 1));
        assertEquals("0", shown(sheet, 1, 1));

        // an empty cell pasted over A1
        put(sheet, 0, 0, "7");
        assertEquals("70", shown(sheet, 0, 1));
        // Copying the empty D7 and pasting it over A1 empties A1, so B1 drops from 70 back to 0.
        tap(sheet, 6, 3);
        menu(sheet, R.id.copy);
        tap(sheet, 0, 0);
        menu(sheet, R.id.paste);
        assertValue(sheet, 0, 0, "");
        assertEquals("0", shown(sheet, 0, 1));

        // A 2×2 copy (A1:B2) pasted onto the 3×3 range A5:C7 must raise the wrong-size alert.
        tap(sheet, 0, 0);
        longPress(sheet, 1, 1);
        menu(sheet, R.id.copy);
        tap(sheet, 4, 0);
        longPress(sheet, 6, 2);
        menu(sheet, R.id.paste);
        assertEquals(str(R.string.selectedRangeNotTheCorrectSize), alert());

        // Clearing the single cell B2 removes its formula text, not just its shown value.
        tap(sheet, 1, 1);
        menu(sheet, R.id.clearcells);
        assertValue(sheet, 1, 1, "");
    }

    @Test
    public void freezeZoomAndRecalculateFromTheMenu() throws Exception {
        Sheet sheet = create("menu");
        // Both freeze flags are checked in Data. After neither and then row, the saved text is
        // checked for the R: and C: entries expected when only the row is frozen.
        menu(sheet, R.id.both);
        assertTrue(view(sheet).getData().freezeFirstRow && view(sheet).getData().freezeFirstColumn);
        menu(sheet, R.id.neither);
        menu(sheet, R.id.row);
        menu(sheet, R.id.save);
        String saved = read(new File(sheets(), "menu" + str(R.string.fileExt)));
        assertTrue(saved.contains("R:500,1") && saved.contains("C:104,0"));

        // The zoom items set the unscaled multiplier to 0.5 and to 2.
        menu(sheet, R.id.zoom50);
        assertEquals(0.5f, Multiplier.getMultiplierNoScale(), 0f);
        menu(sheet, R.id.zoom200);
        assertEquals(2f, Multiplier.getMultiplierNoScale(), 0f);

        menu(sheet, R.id.zoom100);
        // RAND() is expected to show a different value after recalculate, so the item re-evaluates
        // formulas.
        put(sheet, 0, 0, "=RAND()");
        String first = shown(sheet, 0, 0);
        menu(sheet, R.id.recalculate);
        assertNotEquals(first, shown(sheet, 0, 0));
    }
}
