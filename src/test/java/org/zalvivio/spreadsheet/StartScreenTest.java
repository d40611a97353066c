/*
 * Drives the start screen activity under Robolectric through the AppHost base class, whose shared
 * main field each test sets to a freshly set-up SpreadSheet activity before it reads any view. The
 * tests check the start buttons and the create-name dialog, and the storage permission path,
 * including moving the old data folder into documents once permission is granted. They also cover
 * files handed over by a VIEW intent (a sheet file, a CSV file, a content URI and an unknown type)
 * and the About screen. view(Uri) resolves the intent through the package manager, builds the
 * activity with it, then opens whatever activity the start screen launched next.
 */
package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalvivio.spreadsheet.activity.About;
import org.zalvivio.spreadsheet.activity.Sheet;

public class StartScreenTest extends AppHost {
    /**
     * Reads the error text of the current main activity, so it only works after a test has
     * assigned and set up main.
     */
    private String message() {
        return ((TextView) main.findViewById(R.id.errormessage)).getText().toString();
    }

    @Test
    public void startShowsButtonsAndCreateAsksForAName() {
        main = Robolectric.setupActivity(SpreadSheet.class);
        for (int id : new int[] { R.id.create_button, R.id.load_button, R.id.import_button, R.id.about_button, R.id.ad })
            assertTrue(main.findViewById(id).isShown());
        assertNotNull(main.getSupportActionBar());
        assertEquals("", message());

        Sheet sheet = press(R.id.create_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.filenameDialogue);
        assertEquals(str(R.string.scratchpad), name.getText().toString());
        // The whole default name must be selected, so typing replaces it rather than appending; a
        // name of length n selected from 0 to n gives n.
        assertEquals(name.length(), name.getSelectionEnd() - name.getSelectionStart());
        name.setText("budget");
        dialog.findViewById(R.id.filedialogueOKButton).performClick();
        assertEquals("budget" + str(R.string.fileExt), view(sheet).getData().getFilename());
    }

    @Test
    public void blankNameClosesTheSheetAndTheStartScreenSaysSo() {
        // A name of only spaces counts as blank, so the sheet is expected to close and the start
        // screen to report that no filename was entered.
        Sheet sheet = create("   ");
        assertEquals(str(R.string.noFilenameEntered), messageAfter(sheet));
    }

    @Test
    public void withoutPermissionTheStartScreenAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        main = Robolectric.setupActivity(SpreadSheet.class);
        assertEquals(str(R.string.needAccessToStorage), message());
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Clearing earlier started activities makes the check below see only what the load button
        // starts; a null intent, or one without a component, means no activity was opened while
        // permission is denied.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.load_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next == null || next.getComponent() == null);
    }

    @Test
    public void grantedPermissionMovesTheOldDataFolderIntoDocuments() throws Exception {
        String dir = str(R.string.rootDir) + str(R.string.appDir);
        write(new File(Environment.getExternalStorageDirectory(), dir + "/old" + str(R.string.fileExt)), "x");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        main = Robolectric.setupActivity(SpreadSheet.class);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The grant is set on the shadow application first so the activity's own permission check
        // agrees with the result passed here; result 0 is the platform's granted value.
        main.onRequestPermissionsResult(1, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
        assertTrue(new File(sheets(), "old" + str(R.string.fileExt)).exists());
        // The old file must be gone from its former place, so the folder was moved rather than
        // copied.
        assertFalse(new File(Environment.getExternalStorageDirectory(), dir + "/old" + str(R.string.fileExt)).exists());
        assertEquals("", message());
    }

    /** Another app hands a file over: Android finds the activity that views it and starts it. */
    private Sheet view(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        android.content.pm.ResolveInfo viewer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails if the manifest stops routing VIEW intents for this URI to SpreadSheet.
        assertEquals(SpreadSheet.class.getName(), viewer.activityInfo.name);
        main = Robolectric.buildActivity(SpreadSheet.class, intent).setup().get();
        // The next started activity is kept in the shared started field before it is opened.
        started = shadowOf(main).getNextStartedActivity();
        return open(started);
    }

    @Test
    public void handedOverFilesOpenInASheet() throws Exception {
        File sheetFile = writeSheet("given", "0,0=sheet value:0,0,16,0,");
        assertValue(view(Uri.fromFile(sheetFile)), 0, 0, "sheet value");

        File csv = write(new File(documents(), "download/table.csv"), "a,b\n");
        Sheet fromCsv = view(Uri.fromFile(csv));
        assertValue(fromCsv, 0, 1, "b");
        // A CSV import names the new sheet after the file with a _CSV suffix, so table.csv becomes
        // table_CSV plus the sheet extension.
        assertEquals("table_CSV" + str(R.string.fileExt), view(fromCsv).getData().getFilename());

        Uri content = Uri.parse("content://mail/attachment/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStream(content, new ByteArrayInputStream("x;y\n".getBytes()));
        // The content URI carries no file name, and x;y stays a single value in cell 0,0, so the
        // semicolon is not treated as a separator.
        assertValue(view(content), 0, 0, "x;y");

        Sheet other = view(Uri.fromFile(write(new File(documents(), "notes.txt"), "text")));
        // A .txt file is refused: the sheet closes and the start screen shows the unknown file
        // type message.
        assertEquals(str(R.string.unknownFileType), messageAfter(other));
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        main = Robolectric.setupActivity(SpreadSheet.class);
        main.findViewById(R.id.about_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        // The About text is the first child of the content view and holds the app name and version
        // on two lines.
        TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(str(R.string.app_name) + "\n" + str(R.string.version), text.getText().toString());
    }
}
