/*
 * Drives the load screen's restore action under Robolectric. One test saves a sheet twice and
 * restores the earlier version from the version list. The other opens a file that has no earlier
 * version and expects a notice saying so. Each step picks up the newest dialog with
 * ShadowDialog.getLatestDialog, so the taps must follow the order in which the dialogs open.
 */
package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.zalvivio.spreadsheet.activity.Sheet;

public class RestoreTest extends AppHost {
    @Test
    public void restoreLoadsAnEarlierVersion() throws Exception {
        Sheet sheet = create("budget");
        put(sheet, 0, 0, "first");
        menu(sheet, R.id.save);
        put(sheet, 0, 0, "second");
        menu(sheet, R.id.save);

        Sheet list = press(R.id.load_button);
        Dialog files = ShadowDialog.getLatestDialog();
        tapRow(files, R.id.fileList, "budget", true);
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(R.id.drRestore).performClick();

        Dialog versions = ShadowDialog.getLatestDialog();
        ListView lv = versions.findViewById(R.id.versionList);
        // Two saves are expected to leave exactly one earlier version, and that row's label must
        // match a year.month.day @ hour.minute.second timestamp.
        assertEquals(1, lv.getAdapter().getCount());
        TextView stamp = lv.getAdapter().getView(0, null, lv).findViewById(R.id.filename);
        assertEquals(true, stamp.getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d @ \\d\\d\\.\\d\\d\\.\\d\\d"));
        // Choosing the row must reload the first save into the sheet that the load button opened,
        // and close both the version and action dialogs.
        tapRow(versions, R.id.versionList, stamp.getText().toString(), false);
        assertValue(list, 0, 0, "first");
        assertFalse(versions.isShowing() || actions.isShowing());
    }

    @Test
    public void withoutEarlierVersionsRestoreSaysSo() throws Exception {
        writeSheet("fresh");
        press(R.id.load_button);
        tapRow(ShadowDialog.getLatestDialog(), R.id.fileList, "fresh", true);
        ShadowDialog.getLatestDialog().findViewById(R.id.drRestore).performClick();
        // Only dialogs still showing are counted, so the file list and action dialogs must have
        // closed and the notice must be the one left.
        List<Dialog> open = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).toList();
        assertEquals(1, open.size());
        assertTrue(findText(open.get(0), str(R.string.thereAreNoPreviousVersions)).isShown());
    }
}
