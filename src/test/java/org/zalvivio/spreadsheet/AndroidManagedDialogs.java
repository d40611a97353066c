package org.zalvivio.spreadsheet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own showDialog prepares a managed dialog before creating it, and only once. This
 * shadow lets Android's Activity run its managed dialogs as a device does: create, then prepare
 * and show at every showDialog, and drop them at removeDialog.
 */
@Implements(Activity.class)
public class AndroidManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Android.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Android.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Android.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Android {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
