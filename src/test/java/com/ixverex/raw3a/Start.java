package com.ixverex.raw3a;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ixverex.raw3a.ui.Activity_Main;
import com.ixverex.raw3a.ui.Activity_Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the launcher under Robolectric against the stand-in API, a
 * screenshot of each screen reached under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        screenshot(splash, "splash");
        Intent next = nextStarted(splash);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, next).setup().get();
        waitFor("the category grid", () -> {
            RecyclerView grid = main.findViewById(R.id.recyclerView);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        });
        System.out.println("Started: " + main.getClass().getSimpleName() + ", screenshot "
                + screenshot(main, "main").getAbsolutePath());
    }
}
