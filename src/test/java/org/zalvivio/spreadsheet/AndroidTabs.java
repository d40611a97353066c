package org.zalvivio.spreadsheet;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity and TabHost keep their tabs apart from the window, so the views of
 * a tab are never found. These shadows leave Android's own TabActivity, TabHost and TabSpec at
 * work, as on a device, and start a tab's activity as Android's LocalActivityManager does.
 */
public class AndroidTabs {
    @Implements(TabActivity.class)
    public static class Activity extends AndroidManagedDialogs {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Activities {
        private android.app.Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), intent).setup().get();
            return current.getWindow();
        }

        @Implementation
        protected android.app.Activity getCurrentActivity() {
            return current;
        }
    }
}
