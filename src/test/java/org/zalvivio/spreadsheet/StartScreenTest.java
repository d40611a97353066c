package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.zalvivio.spreadsheet.activity.Sheet;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Before
    public void grantStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void startShowsButtonsAndCreateAsksForAName() {
        SpreadSheet main = Robolectric.setupActivity(SpreadSheet.class);
        for (int id : new int[] { R.id.create_button, R.id.load_button, R.id.import_button, R.id.about_button })
            assertTrue(main.findViewById(id).isShown());
        assertNotNull(main.getSupportActionBar());

        main.findViewById(R.id.create_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Sheet.class.getName(), started.getComponent().getClassName());

        Sheet sheet = Robolectric.buildActivity(Sheet.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.filenameDialogue);
        assertEquals(sheet.getString(R.string.scratchpad), name.getText().toString());
        name.setText("budget");
        dialog.findViewById(R.id.filedialogueOKButton).performClick();
        assertEquals("budget" + sheet.getString(R.string.fileExt), sheet.getSheetView().getData().getFilename());
    }
}
