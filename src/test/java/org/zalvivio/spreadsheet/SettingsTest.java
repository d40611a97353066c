/*
 * Checks that preferences set on the Settings screen change how sheets behave: decimal commas,
 * where the selection goes after entry, default zoom, number pad versus soft keyboard, and the CSV
 * delimiter. It also checks that the decimal-comma choice is locked when Settings is opened from a
 * sheet. Settings is reached through an activity's toolbar and built from the intent that activity
 * started. tapSetting and typeSetting then work its preference list and the dialog each row opens.
 * Settings are changed from the main screen before a sheet is created, so each new sheet starts
 * with them.
 */
package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.settings.Settings;
import org.zalvivio.spreadsheet.view.Multiplier;

public class SettingsTest extends AppHost {
    /** Opens Settings from an activity's toolbar item. */
    private static Settings settingsFrom(Activity activity) {
        menu(activity, R.id.settings);
        // Robolectric only records the started intent, so the Settings activity is built and set
        // up here from that intent.
        return Robolectric.buildActivity(Settings.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Taps a setting's row in the Settings list; a list or text setting then shows its dialogue. */
    private static void tapSetting(Settings settings, String key) {
        ListView list = settings.getListView();
        // Rows are matched by Preference key, and the matching row is clicked at its adapter
        // position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(list.getChildAt(i), i, i);
    }

    private Settings startScreenSettings() {
        // Sets the inherited main field, so the SpreadSheet main screen's toolbar is the one that
        // opens Settings.
        main = Robolectric.setupActivity(SpreadSheet.class);
        return settingsFrom(main);
    }

    private static void typeSetting(Settings settings, String key, String text) {
        tapSetting(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // Pressing the positive button commits the typed text to the preference.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void typedCommasAreStoredAsDotsAndShownAsCommas() {
        tapSetting(startScreenSettings(), "decimalcomma");
        Sheet sheet = create("comma");
        // With decimal comma on, a typed 1,5 is stored as 1.5, and inside a formula the ;
        // separator is stored as a comma. The shown 2.25 (1.5 squared) converts back to 2,25, and
        // the edit box shows the typed form again.
        put(sheet, 0, 0, "1,5");
        put(sheet, 1, 0, "=POW(1,5;2)");
        assertValue(sheet, 0, 0, "1.5");
        assertValue(sheet, 1, 0, "=POW(1.5,2)");
        assertEquals("2,25", Settings.addDecimalComma(sheet, shown(sheet, 1, 0)));
        tap(sheet, 1, 0);
        assertEquals("=POW(1,5;2)", editBox(sheet).getText().toString());
    }

    @Test
    public void nextCanGoRight() {
        Settings settings = startScreenSettings();
        tapSetting(settings, "next");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Idling lets the choice list lay out its rows before the second choice (index 1) is
        // clicked; idling again lets the change settle.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Sheet sheet = create("right");
        // With that choice, entering into row 2, column 2 moves the selection to column 3 of the
        // same row, not down a row.
        put(sheet, 2, 2, "x");
        assertEquals(2, view(sheet).selection.row);
        assertEquals(3, view(sheet).selection.col);
    }

    @Test
    public void aSheetOpensAtTheDefaultZoom() {
        // A default zoom of 2.0 must show up as the unscaled multiplier of the next sheet created.
        typeSetting(startScreenSettings(), "defaultzoom", "2.0");
        create("zoomed");
        assertEquals(2.0f, Multiplier.getMultiplierNoScale(), 0f);
    }

    @Test
    public void theNumPadOrTheSoftKeyboardOpens() {
        Sheet sheet = create("pad");
        tap(sheet, 0, 0);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.numpad).getVisibility());

        // Tapping the numpad preference flips it from its default, so the next sheet hides the pad
        // and has the input method manager show the soft keyboard.
        tapSetting(startScreenSettings(), "numpad");
        sheet = create("keys");
        tap(sheet, 0, 0);
        assertEquals(View.GONE, sheet.findViewById(R.id.numpad).getVisibility());
        assertTrue(shadowOf((InputMethodManager) sheet.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void csvExportUsesTheDelimiter() throws Exception {
        typeSetting(startScreenSettings(), "delimiter", ";");
        Sheet sheet = create("semi");
        put(sheet, 0, 0, "a");
        put(sheet, 0, 1, "b");
        menu(sheet, R.id.saveAsCSV);
        // Each value is quoted, the cells of a row are joined by the chosen ; and the row ends
        // with a newline.
        assertEquals("\"a\";\"b\"\n", new String(Files.readAllBytes(new File(documents(), "semi.csv").toPath())));
    }

    @Test
    public void decimalCommaCannotBeChangedFromASheet() {
        assertTrue(startScreenSettings().findPreference("decimalcomma").isEnabled());
        // The same preference is enabled when Settings comes from the main screen but disabled
        // when it comes from a sheet.
        assertFalse(settingsFrom(create("s")).findPreference("decimalcomma").isEnabled());
    }
}
