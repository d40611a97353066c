package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.data.Data;
import org.zalvivio.spreadsheet.view.Multiplier;
import org.zalvivio.spreadsheet.view.MyEditText;
import org.zalvivio.spreadsheet.view.SheetView;

/**
 * What Android and the user do in the tests: a device with storage mounted and the permission
 * granted on a tablet-sized screen, the start screen's buttons, taps on the sheet, typing in the edit box.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public abstract class AppHost {
    protected SpreadSheet main;
    protected Intent started;

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // as Android does for an app that targets 24 or later, a file: URI handed to another app throws
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.N)
            android.os.StrictMode.enableDeathOnFileUriExposure();
        Multiplier.setMultiplier(1f);
        // a new process: the sheet-wide defaults start afresh
        Data.defaultFlags = Data.defaultTextColour = Data.defaultBackColour = 0;
        Data.defaultTextSize = 16;
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    protected static File sheets() {
        return new File(documents(), str(R.string.rootDir) + str(R.string.appDir));
    }

    /** Writes a file as another program or an earlier save would have left it. */
    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    protected static File writeSheet(String name, String... cellLines) throws IOException {
        return write(new File(sheets(), name + str(R.string.fileExt)),
            Sheet.fileHeader + "\n" + Sheet.versionHeader + Sheet.fileVersion + "\n" + String.join("\n", cellLines) + "\n");
    }

    /** Taps a start-screen button and opens the Sheet it starts, as Android would. */
    protected Sheet press(int button) {
        if (main == null)
            main = Robolectric.setupActivity(SpreadSheet.class);
        main.findViewById(button).performClick();
        started = shadowOf(main).getNextStartedActivity();
        return open(started);
    }

    /** Hands a finished Sheet's result back to the start screen and returns its message line. */
    protected String messageAfter(Sheet sheet) {
        assertTrue(sheet.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        return ((TextView) main.findViewById(R.id.errormessage)).getText().toString();
    }

    private static final java.util.Map<Sheet, ActivityController<Sheet>> controllers = new java.util.HashMap<>();

    protected static Sheet open(Intent intent) {
        ActivityController<Sheet> controller = Robolectric.buildActivity(Sheet.class, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Android's side of a Sheet's life: pause, stop, destroy, re-create. */
    protected static ActivityController<Sheet> life(Sheet sheet) {
        return controllers.get(sheet);
    }

    /** Create, then OK on the file-name dialogue with the given name. */
    protected Sheet create(String name) {
        Sheet sheet = press(R.id.create_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filenameDialogue)).setText(name);
        dialog.findViewById(R.id.filedialogueOKButton).performClick();
        return sheet;
    }

    /** Taps, or long-presses and then releases, the shown list row whose name is given. */
    protected static void tapRow(Dialog list, int listId, String name, boolean longPress) {
        ShadowLooper.idleMainLooper();
        android.widget.ListView lv = list.findViewById(listId);
        for (int i = 0; i < lv.getChildCount(); i++) {
            android.view.View row = lv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.filename)).getText().toString())) {
                if (longPress)
                    row.performLongClick();
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    protected static SheetView view(Sheet sheet) {
        return sheet.getSheetView();
    }

    protected static MyEditText editBox(Sheet sheet) {
        return sheet.findViewById(R.id.cellvalue);
    }

    /** The middle of a cell, in the view's pixels, with nothing scrolled. */
    protected static float[] centre(Sheet sheet, int row, int col) {
        Data data = view(sheet).getData();
        float m = Multiplier.getMultiplier(sheet);
        float x = 40, y = 30;
        for (int c = 0; c < col; c++)
            x += data.getColumnWidth(c);
        for (int r = 0; r < row; r++)
            y += data.getRowHeight(r);
        return new float[] { (x + data.getColumnWidth(col) / 2f) * m, (y + data.getRowHeight(row) / 2f) * m };
    }

    protected static void touch(Sheet sheet, float x, float y, boolean longPress) {
        long t = SystemClock.uptimeMillis();
        SheetView v = view(sheet);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress)
            ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    protected static void tap(Sheet sheet, int row, int col) {
        float[] p = centre(sheet, row, col);
        touch(sheet, p[0], p[1], false);
    }

    protected static void longPress(Sheet sheet, int row, int col) {
        float[] p = centre(sheet, row, col);
        touch(sheet, p[0], p[1], true);
    }

    /** Types into the edit box of the selected cell and presses Enter on the keyboard. */
    protected static void enter(Sheet sheet, String text) {
        editBox(sheet).setText(text);
        editBox(sheet).onEditorAction(EditorInfo.IME_ACTION_DONE);
        frame(sheet);
    }

    /** The next frame: the sheet view draws, which is when it recalculates. */
    protected static void frame(Sheet sheet) {
        ShadowLooper.idleMainLooper();
        SheetView v = view(sheet);
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
            Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    protected static void put(Sheet sheet, int row, int col, String text) {
        tap(sheet, row, col);
        enter(sheet, text);
    }

    /** What the grid shows for a cell, after the view has drawn and recalculated. */
    protected static String shown(Sheet sheet, int row, int col) {
        frame(sheet);
        return view(sheet).getData().getDisplayValue(row, col);
    }

    /** Taps a view, such as a dialog's button, and lets the main looper run what it posted. */
    protected static void click(android.view.View button) {
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
    }

    protected static void assertValue(Sheet sheet, int row, int col, String value) {
        assertEquals(value, view(sheet).getData().getValue(sheet, row, col));
    }

    /** The text of the latest alert, which the app builds around a TextView of its own. */
    protected static String alert() {
        return ((TextView) shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    protected static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    /** The view in a dialog that shows the given text, such as a choice the app added. */
    protected static android.view.View findText(Dialog dialog, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
