/*
 * Drives the Dashboard activity under Robolectric and checks its soundboard from outside, through
 * tagged views, the shadowed SoundPool and sensor manager, the bus and a counting billing
 * subclass. setUp routes AsyncTask work to a paused executor, registers an accelerometer, starts
 * the activity and then swaps in Store, so most tests call loadSounds first to enable the buttons.
 * Helpers find buttons by tag, tap them, read which drawable each shows and ask the sound pool
 * shadow what played; sensor events fake shakes.
 */
package com.pelnovel.htct.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.view.animation.ScaleAnimation;

import com.android.vending.billing.InAppBilling;
import com.pelnovel.htct.R;
import com.pelnovel.htct.core.events.PurchaseRequestEvent;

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

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Holds queued AsyncTask work, so loading finishes only when loadSounds runs it.
     */
    private final PausedExecutorService loader = new PausedExecutorService();
    /**
     * Created unregistered; setUp adds it to the sensor manager before the activity starts, so the
     * activity can find it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SensorManager sensors;
    private ActivityController<Dashboard> controller;
    private Dashboard dashboard;
    /**
     * JUnit builds a new test instance per test, so both counters start at zero in each test.
     */
    private final Store store = new Store();

    /** The billing stand-in, which the tests alone may set to paid; it counts what it is asked. */
    static class Store extends InAppBilling {
        boolean paid;
        int purchases, restores;

        @Override
        public boolean purchase(String itemId) {
            purchases++;
            // The count goes up on every call, paid or not.
            return paid || super.purchase(itemId);
        }

        @Override
        public boolean isOwned(String itemId) {
            restores++;
            return paid || super.isOwned(itemId);
        }
    }

    @Before
    public void setUp() {
        // Until loadSounds runs the queue, the buttons stay disabled, which
        // startsUntitledWithSixteenDisabledButtons relies on.
        ShadowPausedAsyncTask.overrideExecutor(loader);
        sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        start();
        // setup() has already run the activity's startup with its own billing; Store replaces it
        // before any tap.
        dashboard.billing = store;
    }

    private void start() {
        controller = Robolectric.buildActivity(Dashboard.class).setup();
        dashboard = controller.get();
    }

    private void loadSounds() {
        // Runs the background loading first, then idles the main looper so the results posted back
        // to it run too.
        loader.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private View view(String tag) {
        return dashboard.getWindow().getDecorView().findViewWithTag(tag);
    }

    private View button(int i) {
        // Tags run from "button00" to "button15"; i = 5 gives "button05".
        return view(String.format("button%02d", i));
    }

    private boolean played(int resId) {
        // The shadow records raw resource ids, not pool sound ids, so callers pass R.raw values.
        return shadowOf(dashboard.soundManager.soundPool).wasResourcePlayed(resId);
    }

    private void tap(int i, int times) {
        for (int n = 0; n < times; n++)
            button(i).performClick();
    }

    private int shown(int i) {
        // Gives the resource id the button's current image was built from, to tell locked, restore
        // and unlocked states apart.
        return shadowOf(((ImageButton) button(i)).getDrawable()).getCreatedFromResId();
    }

    private void assertUnlocked() {
        // Buttons 8 to 15 are the paid ones; i = 12 must show "selector_button_12", looked up by
        // name, and its tap must play SOUNDS[12].
        for (int i = 8; i < 16; i++) {
            assertEquals(dashboard.getResources().getIdentifier(String.format("selector_button_%02d", i),
                    "drawable", dashboard.getPackageName()), shown(i));
            tap(i, 1);
            assertTrue(played(SoundManager.SOUNDS[i]));
        }
    }

    private void shake(float z) {
        // A single reading with x and y at zero; only z varies between calls.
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
        // FlurryAgent logs the session start with the flurry_id string, and it is the first entry
        // under that tag.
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

        // Clears the record so the next check sees only plays after this point.
        shadowOf(dashboard.soundManager.soundPool).clearPlayed();
        // A second shake within two seconds of the first must not play again.
        shake(60);
        assertFalse(played(R.raw.bloodthirsty));

        // After two seconds of looper time the holder is hidden again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void sensorFollowsStopAndResumeAndPoolIsReleasedOnDestroy() {
        // The activity holds a sensor listener once setup() has resumed it.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        controller.pause().stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.restart().resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        controller.pause().stop().destroy();
        // After destroy, a purchase request on the bus must not reach Store.
        dashboard.bus.post(new PurchaseRequestEvent());
        assertEquals(0, store.purchases);
        // PlayerBase.PLAYER_STATE_RELEASED
        assertEquals(0, (int) ReflectionHelpers.getField(dashboard.soundManager.soundPool, "mState"));
    }

    @Test
    public void lockedButtonsAskToBuyAndStayLockedWhileUnpaid() {
        loadSounds();
        // Button 15 is left out because it shows the restore image instead.
        for (int i = 8; i < 15; i++)
            assertEquals(R.drawable.locked, shown(i));
        tap(8, 1);
        tap(14, 1);
        // One purchase call per locked tap: two taps, two calls.
        assertEquals(2, store.purchases);
        assertEquals(R.drawable.locked, shown(8));
        // Unpaid, so button 8 neither unlocks nor plays its sound.
        assertFalse(played(R.raw.sound_08));
    }

    @Test
    public void paidPurchaseSavesAndUnlocksTheBottomButtons() {
        store.paid = true;
        loadSounds();
        tap(9, 1);
        // Reads the flag from the SharedPreferences that the activity's injector provides.
        SharedPreferences preferences = RoboGuice.getInjector(dashboard).getInstance(SharedPreferences.class);
        assertTrue(preferences.getBoolean("hasBeenPurchased", false));
        assertUnlocked();
    }

    @Test
    public void restoreUnlocksOnlyAnOwnedItem() {
        loadSounds();
        tap(15, 1);
        // Button 15 asks isOwned and not purchase; unpaid, it keeps the restore image.
        assertEquals(1, store.restores);
        assertEquals(R.drawable.restore, shown(15));
        store.paid = true;
        tap(15, 1);
        // The second tap unlocks through isOwned alone, so purchases stays zero.
        assertEquals(0, store.purchases);
        assertUnlocked();
    }

    @Test
    public void aNewStartRemembersThePurchase() {
        store.paid = true;
        loadSounds();
        tap(8, 1);
        controller.pause().stop().destroy();
        // The new activity keeps its own billing, not Store, so the unlock below can come only
        // from the saved preference.
        start();
        loadSounds();
        assertUnlocked();
    }

    @Test
    public void theEighthFreeTapAsksForThePurchaseOnce() {
        loadSounds();
        // Free taps are counted across buttons: 4 + 3 = 7, no purchase yet.
        tap(0, 4);
        tap(7, 3);
        assertEquals(0, store.purchases);
        // The eighth tap, on button 3, asks once; five more taps ask nothing.
        tap(3, 1);
        assertEquals(1, store.purchases);
        tap(3, 5);
        assertEquals(1, store.purchases);
    }

    @Test
    public void premiumBuildUnlocksAllAndNeverAsksToBuy() {
        // Sets the fragment's private isPremium field before loading; ten free taps then pass the
        // eighth without a purchase call.
        ReflectionHelpers.setField(dashboard.getSupportFragmentManager()
                .findFragmentById(R.id.soundboard), "isPremium", true);
        loadSounds();
        tap(0, 10);
        assertEquals(0, store.purchases);
        assertUnlocked();
    }
}
