/*
 * Drives the file screens the way a user would, through AppHost's buttons, taps and menus, and
 * checks the results on disk, in the list dialogs and in the loaded cells. Sheet files are written
 * straight to storage with AppHost's writers before a button is pressed, so each list shows what
 * was on disk at that moment. Lists are read from the dialog's adapter or its laid-out rows, and
 * notices from the last child of the dialog layout. Settings go into the default shared
 * preferences before the Sheet that reads them is started.
 */
package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalvivio.spreadsheet.activity.Sheet;

public class FilesTest extends AppHost {
    /**
     * The sheet-file extension from resources; every expected file name is built from it rather
     * than from a literal.
     */
    private static final String ext = str(R.string.fileExt);

    /**
     * Reads names through the adapter, so rows scrolled out of sight count too; tapRow only sees
     * rows that are laid out.
     */
    private static List<String> rows(Dialog list) {
        ListView lv = list.findViewById(R.id.fileList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.filename)).getText().toString());
        return names;
    }

    /**
     * The notice for an empty or unreadable folder is taken to be the layout's last child, so
     * another view appended after it would be read instead.
     */
    private static String notice(Dialog list) {
        LinearLayout layout = list.findViewById(R.id.fileDialogLayout);
        return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
    }

    /**
     * Only Boolean and String values are handled; any other type fails on the String cast. commit,
     * unlike apply, finishes before returning, so a Sheet started afterwards sees the value.
     */
    private static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, (String) value);
        e.commit();
    }

    @Test
    public void loadListsSheetsNewestFirstAndLoadsTheTappedOne() throws Exception {
        // Modification times are set by hand so the order does not rest on write speed: Newer
        // 2,000,000, middle 1,500,000, older 1,000,000.
        writeSheet("older", "0,0=old:0,0,16,0,").setLastModified(1_000_000L);
        writeSheet("Newer", "0,0=new:0,0,16,0,").setLastModified(2_000_000L);
        // The stored text of C2 starts with an escaped equals sign, and C2 is expected to show 1,
        // the formula's result: 7 mod -3 keeps the sign of 7.
        writeSheet("middle", "1,1=7:0,0,16,0,", "1,2=&equals;MOD(B2,-3):0,0,16,0,").setLastModified(1_500_000L);
        Sheet sheet = press(R.id.load_button);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Newer", "middle", "older"), rows(list));
        ListView lv = list.findViewById(R.id.fileList);
        android.view.View middle = lv.getAdapter().getView(1, null, lv);
        // The size column is the file's byte length followed by " b", so the expectation is
        // computed from the written file.
        assertEquals(new File(sheets(), "middle" + ext).length() + " b", ((TextView) middle.findViewById(R.id.size)).getText().toString());
        assertTrue(((TextView) middle.findViewById(R.id.modifiedDate)).getText().toString().length() > 0);

        // The tap loads into the Sheet already started and closes the list, so the checks below
        // apply to that same object.
        tapRow(list, R.id.fileList, "middle", false);
        assertValue(sheet, 1, 1, "7");
        assertEquals("1", shown(sheet, 1, 2));
        assertEquals("middle" + ext, view(sheet).getData().getFilename());
        assertFalse(list.isShowing());
    }

    @Test
    public void loadListIsByNameWhenSortByModifiedIsOff() throws Exception {
        // With time sorting off, names order ignoring case: plain String order would put C before
        // a, and the times would give C, a, b.
        setting("sortbymodified", false);
        writeSheet("b").setLastModified(1_000_000L);
        writeSheet("C").setLastModified(3_000_000L);
        writeSheet("a").setLastModified(2_000_000L);
        press(R.id.load_button);
        assertEquals(List.of("a", "b", "C"), rows(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void loadSaysWhenThereIsNothingOrNoAccess() {
        // Nothing has been written, so the list is empty and its notice says so.
        press(R.id.load_button);
        assertEquals(str(R.string.thereAreNoFilesToLoad), notice(ShadowDialog.getLatestDialog()));

        // With the permission withdrawn, a Sheet opened directly with the load action shows the
        // no-access notice instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(new Intent(RuntimeEnvironment.getApplication(), Sheet.class).putExtra(Sheet.actionKey, Sheet.actionLoad));
        assertEquals(str(R.string.doNotHaveAccessToFiles), notice(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void fileHeaderAndVersionLinesAreChecked() throws Exception {
        // A wrong first line fails the load: the Sheet finishes and the start screen shows the
        // corrupt-file message handed back.
        write(new File(sheets(), "foreign" + ext), "some other program\n" + Sheet.versionHeader + "2\n");
        Sheet sheet = press(R.id.load_button);
        tapRow(ShadowDialog.getLatestDialog(), R.id.fileList, "foreign", false);
        assertEquals(str(R.string.corruptFile), messageAfter(sheet));

        // A right first line with no number after the version header only warns with a toast, and
        // the cells after it still load.
        write(new File(sheets(), "noversion" + ext), Sheet.fileHeader + "\n" + Sheet.versionHeader + "\n0,0=kept:0,0,16,0,\n");
        sheet = press(R.id.load_button);
        tapRow(ShadowDialog.getLatestDialog(), R.id.fileList, "noversion", false);
        assertEquals(str(R.string.fileCorrupt), ShadowToast.getTextOfLatestToast());
        assertValue(sheet, 0, 0, "kept");
    }

    @Test
    public void importListsCsvFilesAndLoadsQuotedFields() throws Exception {
        // The header's second field is quoted, holds a comma and doubled quotes, and must become
        // one cell, says, "hi", each pair of quotes reduced to one.
        write(new File(documents(), "people.csv"), "name,\"says, \"\"hi\"\"\"\n\"Ann\",x\n");
        // Names ending in .csv in any letter case are listed, including in a subfolder of
        // Documents; the .txt file is not, giving 2 rows.
        write(new File(documents(), "Downloads/other.CSV"), "1\n");
        write(new File(documents(), "ignored.txt"), "1\n");
        Sheet sheet = press(R.id.import_button);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).contains("other.CSV"));

        tapRow(list, R.id.fileList, "people.csv", false);
        assertValue(sheet, 0, 0, "name");
        assertValue(sheet, 0, 1, "says, \"hi\"");
        assertValue(sheet, 1, 0, "Ann");
        // The imported sheet is named after the CSV file with the dot turned into an underscore
        // and the extension upper-cased, plus the sheet extension.
        assertEquals("people_CSV" + ext, view(sheet).getData().getFilename());
        // A re-created activity still holds the imported cells.
        assertValue(life(sheet).recreate().get(), 1, 0, "Ann");
    }

    @Test
    public void importUsesTheDelimiterSettingAndRejectsAnOpenQuote() throws Exception {
        // With ; as delimiter the comma stays inside the value, so 1,5 is one cell.
        setting("delimiter", ";");
        write(new File(documents(), "semi.csv"), "1,5;2\n");
        Sheet sheet = press(R.id.import_button);
        tapRow(ShadowDialog.getLatestDialog(), R.id.fileList, "semi.csv", false);
        assertValue(sheet, 0, 0, "1,5");
        assertValue(sheet, 0, 1, "2");

        // a line with more fields than the sheet has columns still ends its row
        write(new File(documents(), "wide.csv"), "x;".repeat(view(sheet).getData().getNumCols()) + "x\nnext\n");
        // The line has one field more than the column count; the following line must still land in
        // row 1, column 0.
        sheet = press(R.id.import_button);
        tapRow(ShadowDialog.getLatestDialog(), R.id.fileList, "wide.csv", false);
        assertValue(sheet, 1, 0, "next");

        // A quote that never closes fails the whole import, reported on the start screen.
        write(new File(documents(), "broken.csv"), "\"open;1\n");
        sheet = press(R.id.import_button);
        tapRow(ShadowDialog.getLatestDialog(), R.id.fileList, "broken.csv", false);
        assertEquals(str(R.string.unableToLoadCSV), messageAfter(sheet));
    }

    @Test
    public void saveKeepsTheOldFileAsAStampedBackup() throws Exception {
        // create confirms the file-name dialogue, so the sheet already has a name and save asks
        // nothing.
        Sheet sheet = create("plan");
        put(sheet, 0, 0, "one");
        menu(sheet, R.id.save);
        File file = new File(sheets(), "plan" + ext);
        // A saved file starts with the same header and version lines writeSheet uses, then cell
        // lines as row,col=value:.
        assertTrue(read(file).startsWith(Sheet.fileHeader + "\n" + Sheet.versionHeader + Sheet.fileVersion + "\n"));
        assertTrue(read(file).contains("0,0=one:"));

        put(sheet, 0, 0, "two");
        menu(sheet, R.id.save);
        assertTrue(read(file).contains("0,0=two:"));
        // The second save keeps the previous file in the backups folder, so exactly one backup
        // exists, holding the old value.
        File[] backups = new File(sheets(), str(R.string.backups)).listFiles();
        assertEquals(1, backups.length);
        // The backup name is the sheet name, an underscore and a stamp of a four-digit number and
        // five two-digit numbers joined by dots and one dash.
        assertTrue(backups[0].getName().matches("plan_\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d" + ext));
        assertTrue(read(backups[0]).contains("0,0=one:"));
    }

    @Test
    public void changesAreSavedOnPauseAndOnLeavingButNotOnExit() throws Exception {
        Sheet sheet = create("auto");
        put(sheet, 0, 0, "kept");
        // Pausing writes the change with no menu action.
        life(sheet).pause();
        assertTrue(read(new File(sheets(), "auto" + ext)).contains("0,0=kept:"));

        // a change that could not be written while storage was away is written at the next pause
        life(sheet).resume();
        put(sheet, 0, 0, "later");
        // While storage is unmounted the pause cannot write; the change must stay pending until
        // the pause after remounting.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        life(sheet).pause().resume();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        life(sheet).pause();
        assertTrue(read(new File(sheets(), "auto" + ext)).contains("0,0=later:"));

        Sheet other = create("leave");
        put(other, 0, 0, "on exit");
        // Exit finishes the activity, and the full pause, stop and destroy after it must leave no
        // file.
        menu(other, R.id.exit);
        assertTrue(other.isFinishing());
        life(other).pause().stop().destroy();
        assertFalse(new File(sheets(), "leave" + ext).exists());
    }

    @Test
    public void saveAsNamesTheSheetAnew() throws Exception {
        Sheet sheet = create("first");
        put(sheet, 0, 0, "v");
        // Save as asks with the same dialogue create uses; confirming renames the sheet, so the
        // plain save after it writes second.
        menu(sheet, R.id.saveas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filenameDialogue)).setText("second");
        dialog.findViewById(R.id.filedialogueOKButton).performClick();
        menu(sheet, R.id.save);
        assertTrue(read(new File(sheets(), "second" + ext)).contains("0,0=v:"));
    }

    @Test
    public void saveAsCsvWritesIntoDocuments() throws Exception {
        Sheet sheet = create("table");
        put(sheet, 0, 0, "say \"hi\"");
        put(sheet, 0, 1, "=1+2");
        // A formula is written as its computed value, 3; a field with quotes is wrapped in quotes,
        // each inner quote doubled; the file goes into Documents named after the sheet with .csv.
        menu(sheet, R.id.saveAsCSV);
        assertEquals("\"say \"\"hi\"\"\",3\n", read(new File(documents(), "table.csv")));
    }

    @Test
    public void loadFromTheSheetMenuSavesThenOpensTheList() throws Exception {
        Sheet sheet = create("current");
        put(sheet, 0, 0, "saved first");
        // Load from inside a sheet saves the current sheet first, then finishes and asks for a new
        // Sheet with the load action.
        menu(sheet, R.id.load);
        assertTrue(read(new File(sheets(), "current" + ext)).contains("0,0=saved first:"));
        assertTrue(sheet.isFinishing());
        Intent next = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Sheet.actionLoad, next.getStringExtra(Sheet.actionKey));
        // Starting that Sheet by hand shows the list, which now holds the sheet just saved.
        open(next);
        assertEquals(List.of("current"), rows(ShadowDialog.getLatestDialog()));
    }

    /**
     * Long-pressing a row of the load list opens the per-file actions dialog, which becomes the
     * latest dialog.
     */
    private Dialog longPressSheet(String name) {
        press(R.id.load_button);
        tapRow(ShadowDialog.getLatestDialog(), R.id.fileList, name, true);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteAsksThenRemovesTheSheet() throws Exception {
        writeSheet("gone");
        // Delete asks first; the negative button leaves the file in place.
        longPressSheet("gone").findViewById(R.id.drDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(new File(sheets(), "gone" + ext).exists());

        longPressSheet("gone").findViewById(R.id.drDelete).performClick();
        // After the positive button the file is gone and the list is rebuilt, now empty.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(sheets(), "gone" + ext).exists());
        assertEquals(str(R.string.thereAreNoFilesToLoad), notice(ShadowDialog.getLatestDialog()));
    }

    /**
     * Opens the rename or copy dialog of a sheet by choosing the given action from its long-press
     * dialog.
     */
    private Dialog nameDialog(String sheet, int item) {
        longPressSheet(sheet).findViewById(item).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void renameChecksTheNewName() throws Exception {
        writeSheet("old", "0,0=x:0,0,16,0,");
        writeSheet("taken");
        Dialog rename = nameDialog("old", R.id.drRename);
        EditText name = rename.findViewById(R.id.newFilename);
        // The name box starts with the old name, without the extension.
        assertEquals("old", name.getText().toString());
        // Confirming the unchanged name keeps the dialog open.
        rename.findViewById(R.id.renameOK).performClick();
        assertTrue(rename.isShowing());

        name.setText("taken");
        rename.findViewById(R.id.renameOK).performClick();
        // An existing name is refused with a message inside the dialog.
        assertEquals(str(R.string.fileAlreadyExists), ((TextView) rename.findViewById(R.id.renameErrorMessage)).getText().toString());

        name.setText("new");
        rename.findViewById(R.id.renameOK).performClick();
        assertFalse(rename.isShowing());
        assertFalse(new File(sheets(), "old" + ext).exists());
        // The content moves with the file.
        assertTrue(read(new File(sheets(), "new" + ext)).contains("0,0=x:"));
        // Sorted before comparing, so the check does not rest on the two files' times.
        assertEquals(List.of("new", "taken"), rows(ShadowDialog.getLatestDialog()).stream().sorted().toList());
    }

    @Test
    public void copyChecksTheNewName() throws Exception {
        writeSheet("source", "0,0=x:0,0,16,0,");
        writeSheet("taken");
        Dialog copy = nameDialog("source", R.id.drCopy);
        EditText name = copy.findViewById(R.id.newFilename);
        // An empty name keeps the copy dialog open.
        name.setText("");
        copy.findViewById(R.id.copyOK).performClick();
        assertTrue(copy.isShowing());

        name.setText("taken");
        copy.findViewById(R.id.copyOK).performClick();
        assertEquals(str(R.string.fileAlreadyExists), ((TextView) copy.findViewById(R.id.copyErrorMessage)).getText().toString());

        name.setText("duplicate");
        // Done on the keyboard confirms just as the OK button does.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(new File(sheets(), "source" + ext).exists());
        // The copy has the same text as the source, which stays in place.
        assertEquals(read(new File(sheets(), "source" + ext)), read(new File(sheets(), "duplicate" + ext)));
    }

    @Test
    public void mailSendsTheSheetFile() throws Exception {
        writeSheet("report");
        Dialog actions = longPressSheet("report");
        // The send intent is read from the application's record of started activities.
        actions.findViewById(R.id.drMail).performClick();
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The attached stream is a file: URI of the sheet's absolute path.
        assertEquals("file://" + new File(sheets(), "report" + ext).getAbsolutePath(),
            send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
