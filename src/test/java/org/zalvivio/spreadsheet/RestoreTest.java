package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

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
        ShadowDialog.getLatestDialog().findViewById(R.id.drRestore).performClick();

        Dialog versions = ShadowDialog.getLatestDialog();
        ListView lv = versions.findViewById(R.id.versionList);
        assertEquals(1, lv.getAdapter().getCount());
        TextView stamp = lv.getAdapter().getView(0, null, lv).findViewById(R.id.filename);
        assertEquals(true, stamp.getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d @ \\d\\d\\.\\d\\d\\.\\d\\d"));
        tapRow(versions, R.id.versionList, stamp.getText().toString(), false);
        assertValue(list, 0, 0, "first");
    }
}
