/*
 * Covers Sheet behaviour tied to other apps and to recreation. A barcode scan result must go into
 * the selected cell, and a notice must appear when no scanner is installed. Recreation must keep a
 * sheet's file, keep the folder of a file opened from elsewhere, and keep a new sheet's pending
 * name prompt. Recreation goes through life(...).recreate(), which destroys the activity and
 * builds a new one from the same intent and saved state.
 */
package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.Toolbar;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zalvivio.spreadsheet.activity.Sheet;

public class SheetActivityTest extends AppHost {
    @Test
    public void aScannedBarcodeGoesIntoTheSelectedCell() {
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        // Registering an activity with an intent filter for Sheet.barcodeScanner lets the package
        // manager resolve the scan action, so the barcode item starts it for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForActivity(scanner, new IntentFilter(Sheet.barcodeScanner));
        Sheet sheet = create("stock");
        tap(sheet, 1, 2);
        menu(sheet, R.id.barcode);
        Intent scan = shadowOf(sheet).getNextStartedActivityForResult().intent;
        assertEquals(Sheet.barcodeScanner, scan.getAction());

        // Feeding back RESULT_OK with a SCAN_RESULT extra is how the scanned text reaches the cell
        // tapped earlier (row 1, column 2).
        shadowOf(sheet).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertValue(sheet, 1, 2, "4006381333931");
    }

    @Test
    public void withoutAScannerTheSheetSaysSo() {
        Sheet sheet = create("stock");
        // Idling lets the toolbar menu finish its setup; after that, the barcode item's title
        // reports the missing scanner.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = sheet.findViewById(R.id.sheetToolbar);
        assertEquals("Barcode Scanner not found", toolbar.getMenu().findItem(R.id.barcode).getTitle().toString());
        menu(sheet, R.id.barcode);
        assertEquals(str(R.string.barcodeScannerNotInstalled), alert());
    }

    @Test
    public void aRecreatedSheetReloadsItsFile() {
        Sheet sheet = create("turn");
        put(sheet, 3, 1, "kept");
        Sheet again = life(sheet).recreate().get();
        // The rebuilt sheet must name the same file (name plus the app's extension) and still hold
        // the value put before recreation.
        assertEquals("turn" + str(R.string.fileExt), view(again).getData().getFilename());
        assertValue(again, 3, 1, "kept");
    }

    @Test
    public void aRecreatedSheetFromAnotherAppsFileKeepsItsFolder() throws Exception {
        File mailed = new File(documents(), "Download/mailed" + str(R.string.fileExt));
        mailed.getParentFile().mkdirs();
        // writeSheet returns the file it wrote, which is then moved into a Download folder outside
        // the sheets folder.
        writeSheet("mailed", "0,0=mailed value:0,0,16,0,").renameTo(mailed);
        // An ACTION_VIEW intent for that file makes the main screen start Sheet; open runs the
        // intent that was started.
        main = Robolectric.buildActivity(SpreadSheet.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(mailed))).setup().get();
        org.robolectric.android.controller.ActivityController<Sheet> turned = life(open(shadowOf(main).getNextStartedActivity()));
        Sheet again = turned.recreate().get();
        assertFalse(again.isFinishing());
        assertValue(again, 0, 0, "mailed value");
        // once saved, it comes back from where it was saved
        put(again, 1, 0, "edited");
        // The edit is expected to survive a second recreation, which reads the sheet back again.
        assertValue(turned.recreate().get(), 1, 0, "edited");
    }

    @Test
    public void aRecreatedNewSheetStillAsksForAName() {
        // Recreating a sheet started by the create button before it has a name must show exactly
        // one filename dialog again and must not finish the activity.
        Sheet again = life(press(R.id.create_button)).recreate().get();
        ShadowLooper.idleMainLooper();
        List<Dialog> open = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).toList();
        assertEquals(1, open.size());
        assertNotNull(open.get(0).findViewById(R.id.filenameDialogue));
        assertFalse(again.isFinishing());
    }
}
