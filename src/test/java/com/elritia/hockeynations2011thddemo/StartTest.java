/*
 * Starts the game as a launcher would, by resolving the package's launch intent and building that
 * activity through setup. The test then checks that the activity is resumed, that the volume keys
 * control the music stream, that the APK path reached the native side, and that mounting a name
 * that is not a pack fails.
 */
package com.elritia.hockeynations2011thddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, as a launcher does it: README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Resolves the package's MAIN/LAUNCHER intent from the manifest and sets up its activity. */
    static TouchpadNAActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no MAIN/LAUNCHER activity, and the next line then
        // throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the launcher activity is not TouchpadNAActivity; setup runs create,
        // start and resume.
        return (TouchpadNAActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launcherStartsTheGameAndMountsItsPack() throws Exception {
        TouchpadNAActivity activity = launch();
        assertTrue(activity.isResumed());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // EngineStandIn reads back the path the native side received when the pack was mounted.
        assertEquals(activity.getApplicationInfo().sourceDir, EngineStandIn.mountedPack());

        Method mount = TouchpadNAActivity.class.getDeclaredMethod("mountAssetFileSystem", String.class);
        mount.setAccessible(true);
        assertFalse((Boolean) mount.invoke(activity, "nopack.png"));
    }
}
