/*
 * Drives the activity's engine-facing methods on an activity launched through StartTest.launch,
 * the same way the game starts: sound loading, play, stop, pause and resume, the mapping between
 * sound ids and music slots, volume, saved data, device info and opening a URL. The setup
 * registers media info for every source and then launches a fresh activity for each test. The
 * private musicPlayers array and soundPool are read by reflection, so the tests can inspect the
 * real players through their Robolectric shadows. Most sound tests call soundLoad first.
 */
package com.elritia.hockeynations2011thddemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** The calls that the native engine makes into the activity, on the activity as the start makes it. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private TouchpadNAActivity activity;

    @Before
    public void start() throws Exception {
        // The host makes players only for sources it knows of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test gets its own freshly launched activity, so no player or pool state carries
        // over between tests.
        activity = StartTest.launch();
    }

    /**
     * Reads a private activity field by name; renaming that field makes every test that uses it
     * fail with NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field f = TouchpadNAActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    /**
     * The tests treat musicPlayers as twelve slots, 0 to 11.
     */
    private MediaPlayer music(int slot) throws Exception {
        return ((MediaPlayer[]) field("musicPlayers"))[slot];
    }

    private ShadowSoundPool pool() throws Exception {
        return shadowOf((SoundPool) field("soundPool"));
    }

    @Test
    public void soundLoadsPlaysStopsAndUnloads() throws Exception {
        // Stopping a music id before soundLoad must not throw.
        activity.soundStop(99);
        activity.soundLoad();
        for (int slot = 0; slot < 12; slot++) assertNotNull(music(slot));
        // Id 99 is music slot 0 and loops, while id 0 is an effect that goes through the pool as
        // puck_hit1.
        activity.soundPlay(99, 100, 0, 0);
        activity.soundPlay(0, 100, 0, 0);
        assertTrue(music(0).isPlaying());
        assertTrue(music(0).isLooping());
        assertTrue(pool().wasResourcePlayed(R.raw.puck_hit1));

        // After soundStopAll, a later soundPlay still restarts the same slot 0 player, so stopping
        // leaves it usable.
        activity.soundStopAll();
        assertFalse(music(0).isPlaying());
        activity.soundPlay(99, 100, 0, 0);
        assertTrue(music(0).isPlaying());

        activity.soundUnload();
        assertFalse(music(0).isPlaying());
        assertNull(field("soundPool"));
    }

    @Test
    public void musicIdsMapToSlotsBothWays() {
        // Sound ids 99 to 110 map to slots 0 to 11 by subtracting 99, so 98 and 111 give -1; the
        // reverse adds 99, so 6 gives 105 and 12 gives -1.
        assertEquals(0, activity.convertSidToMusicID(99));
        assertEquals(11, activity.convertSidToMusicID(110));
        assertEquals(-1, activity.convertSidToMusicID(98));
        assertEquals(-1, activity.convertSidToMusicID(111));
        assertEquals(105, activity.convertMusicIDToSid(6));
        assertEquals(-1, activity.convertMusicIDToSid(12));
    }

    @Test
    public void musicVolumeIsVolPercentCappedAtOne() throws Exception {
        activity.soundLoad();
        // The volume argument is a percent: 40 sets 0.4 on both channels, and 150 would be 1.5 but
        // is capped at 1.0.
        activity.soundPlay(100, 40, 0, 0);
        assertEquals(0.4f, shadowOf(music(1)).getLeftVolume(), 1e-6f);
        activity.soundVol(100, 150);
        assertEquals(1.0f, shadowOf(music(1)).getRightVolume(), 1e-6f);
    }

    @Test
    public void effectVolumeIsStreamVolumeTimesVolPercent() throws Exception {
        // The effect volume is the music stream volume over its maximum, times the percent: 10 /
        // 15 * 0.5 ≈ 0.333. This playback records a loop count of 0.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        activity.soundLoad();
        activity.soundPlay(3, 50, 5, 0);
        ShadowSoundPool.Playback played = pool().getResourcePlaybacks(R.raw.puck_drop).get(0);
        assertEquals(10f / 15f * 0.5f, played.leftVolume, 1e-6f);
        assertEquals(0, played.loop);
    }

    @Test
    public void resumeRestartsOnlyWhatPauseFoundPlaying() throws Exception {
        // Slot 0 is playing and slot 1 has been stopped when soundPauseAll runs, so resume
        // restarts only slot 0.
        activity.soundLoad();
        activity.soundPlay(99, 100, 0, 0);
        activity.soundPlay(100, 100, 0, 0);
        activity.soundStop(100);
        activity.soundPauseAll();
        assertFalse(music(0).isPlaying());
        activity.soundResumeAll();
        assertTrue(music(0).isPlaying());
        assertFalse(music(1).isPlaying());

        // A player paused directly, not by soundPauseAll, stays paused through a second
        // soundResumeAll.
        music(0).pause();
        activity.soundResumeAll();
        assertFalse(music(0).isPlaying());
    }

    @Test
    public void idsInNeitherTableAreIgnored() throws Exception {
        activity.soundLoad();
        // These ids are neither effect ids nor music ids, so play, volume and stop must all do
        // nothing.
        for (int id : new int[] {-1, 20, 98, 111}) {
            activity.soundPlay(id, 100, 0, 0);
            activity.soundVol(id, 100);
            activity.soundStop(id);
        }
        assertFalse(pool().wasResourcePlayed(R.raw.puck_hit1));
        for (int slot = 0; slot < 12; slot++) assertFalse(music(slot).isPlaying());
    }

    @Test
    public void savedDataReadsBackAndMissingReadsNull() {
        // The count 3 writes only the first three of the four bytes. A name never written reads
        // back as null, not as an empty array.
        assertTrue(activity.javaWriteRMS("save.dat", new byte[] {1, 2, 3, 4}, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, activity.javaReadRMS("save.dat"));
        assertNull(activity.javaReadRMS("missing.dat"));
    }

    @Test
    public void deviceInfo() {
        assertEquals(Build.MODEL, activity.javaGetModel());
        assertEquals(Build.MANUFACTURER, activity.javaGetMake());
        // javaGetVolume joins "1543", the device id, the SIM serial and ANDROID_ID; without
        // READ_PHONE_STATE the two phone values are left out.
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("dev");
        shadowOf(phone).setSimSerialNumber("sim");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        assertEquals("1543devsimaid", activity.javaGetVolume());
        shadowOf(phone).setReadPhoneStatePermission(false);
        assertEquals("1543aid", activity.javaGetVolume());

        // The result is true at the default rotation and false once the display reports
        // ROTATION_90.
        assertTrue(activity.isDefaultDeviceOrientationLandscape());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertFalse(activity.isDefaultDeviceOrientationLandscape());
    }

    @Test
    public void webViewOpensTheUrlAndSwallowsFailure() {
        activity.javaWebView("http://localhost/news");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost/news"), opened.getData());

        // With checkActivities on, no activity resolves ACTION_VIEW, so startActivity throws
        // ActivityNotFoundException; javaWebView must catch it, and nothing is recorded as
        // started.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.javaWebView("http://localhost/news");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
