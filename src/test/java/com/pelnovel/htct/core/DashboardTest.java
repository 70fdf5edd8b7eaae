package com.pelnovel.htct.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.Window;
import android.view.animation.ScaleAnimation;

import com.pelnovel.htct.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final PausedExecutorService loader = new PausedExecutorService();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SensorManager sensors;
    private ActivityController<Dashboard> controller;
    private Dashboard dashboard;

    @Before
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(loader);
        sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        controller = Robolectric.buildActivity(Dashboard.class).setup();
        dashboard = controller.get();
    }

    private void loadSounds() {
        loader.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private View view(String tag) {
        return dashboard.getWindow().getDecorView().findViewWithTag(tag);
    }

    private View button(int i) {
        return view(String.format("button%02d", i));
    }

    private boolean played(int resId) {
        return shadowOf(dashboard.soundManager.soundPool).wasResourcePlayed(resId);
    }

    private void shake(float z) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, z }).build());
    }

    @Test
    public void startsUntitledWithSixteenDisabledButtons() {
        assertTrue(dashboard.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        for (int i = 0; i < 16; i++) {
            assertTrue(button(i).isShown());
            assertFalse(button(i).isEnabled());
        }
        assertEquals("Session started: " + dashboard.getString(R.string.flurry_id),
                ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
    }

    @Test
    public void loadedSoundsEnableAllButtons() {
        loadSounds();
        for (int i = 0; i < 16; i++)
            assertTrue(button(i).isEnabled());
    }

    @Test
    public void freeButtonsPlayTheirOwnSounds() {
        loadSounds();
        button(0).performClick();
        assertTrue(played(R.raw.sound_00));
        assertFalse(played(R.raw.sound_05));
        button(5).performClick();
        assertTrue(played(R.raw.sound_05));
    }

    @Test
    public void shakeShowsAnimatesAndPlaysAtMostOnceInTwoSeconds() throws Exception {
        loadSounds();
        View holder = view("bloodthirstyHolder");
        assertEquals(View.GONE, holder.getVisibility());
        Thread.sleep(2100); // the first shake counts 2 s after the start, by the wall clock
        shake(30);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertTrue(view("bloodthirsty").getAnimation() instanceof ScaleAnimation);
        assertTrue(played(R.raw.bloodthirsty));

        shadowOf(dashboard.soundManager.soundPool).clearPlayed();
        shake(60);
        assertFalse(played(R.raw.bloodthirsty));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void sensorFollowsStopAndResumeAndPoolIsReleasedOnDestroy() {
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        controller.pause().stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.restart().resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        controller.pause().stop().destroy();
        // PlayerBase.PLAYER_STATE_RELEASED
        assertEquals(0, (int) ReflectionHelpers.getField(dashboard.soundManager.soundPool, "mState"));
    }
}
