package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.settings.Settings;

public class DecimalCommaTest extends AppHost {
    /** Turns a setting on in the Settings screen, opened from the start screen's toolbar. */
    protected void tapSetting(String key) {
        main = Robolectric.setupActivity(SpreadSheet.class);
        menu(main, R.id.settings);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(list.getChildAt(i), i, i);
    }

    @Test
    public void typedCommasAreStoredAsDotsAndShownAsCommas() {
        tapSetting("decimalcomma");
        Sheet sheet = create("comma");
        put(sheet, 0, 0, "1,5");
        put(sheet, 1, 0, "=POW(1,5;2)");
        assertValue(sheet, 0, 0, "1.5");
        assertValue(sheet, 1, 0, "=POW(1.5,2)");
        assertEquals("2,25", Settings.addDecimalComma(sheet, shown(sheet, 1, 0)));
        tap(sheet, 1, 0);
        assertEquals("=POW(1,5;2)", editBox(sheet).getText().toString());
    }
}
