/*
 * Launches MainActivity through the full create-to-resume cycle and checks that it has a support
 * action bar and that the layout's title view shows the app name.
 */
package com.callarel.myplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.media.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainActivityTest {

    @Test
    public void opensWithItsLayoutThemeAndResources() {
        // setup runs create, start, postCreate, resume and makes the window visible, so the layout
        // is inflated and the action bar exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        // The content frame's first child is the inflated layout root; searching from it finds the
        // title view.
        TextView title = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).findViewById(R.id.main_title);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
    }
}
