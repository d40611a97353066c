/*
 * Builds one TextView in code, with no layout resource, holding two string resources on separate
 * lines, and makes it the activity's whole content.
 */
package org.zalvivio.spreadsheet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.zalvivio.spreadsheet.R;

/**
 * Shows the app's name and its version.
 */
public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView about = new TextView(this);
        about.setText(getString(R.string.app_name) + "\n" + getString(R.string.version));
        setContentView(about);
    }
}
