/*
 * Hosts the dashboard screen, turns a phone shake into an animated picture plus a sound, and
 * relays purchase events between the event bus and in-app billing. onCreate registers with the
 * bus, starts listening to the accelerometer and prepares a scale animation whose listener shows
 * the picture's holder at start and hides it at end. Each sensor reading updates a filtered
 * acceleration figure, and when that figure passes a threshold more than two seconds after the
 * last shake, the animation and sound play. Purchase requests and restores arrive on the bus, and
 * a PurchaseResponseEvent is posted only on billing success or ownership.
 */
package com.pelnovel.htct.core;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.vending.billing.InAppBilling;
import com.pelnovel.htct.R;
import com.pelnovel.htct.core.events.PurchaseRequestEvent;
import com.pelnovel.htct.core.events.PurchaseResponseEvent;
import com.pelnovel.htct.core.events.PurchaseRestoreEvent;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.squareup.otto.Subscribe;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class Dashboard extends RoboFragmentActivity {

    @InjectView(tag = "bloodthirsty")
    ImageView catShake;

    @InjectView(tag = "bloodthirstyHolder")
    LinearLayout catShakeHolder;

    @Inject SoundManager soundManager;

    @Inject BusHolder bus;

    @Inject InAppBilling billing;

    /**
     * Billing item id used both for buying and for checking ownership of premium.
     */
    private static final String PREMIUM_ITEM = "premium";

    SensorManager sensorManager;
    /**
     * Time of the last accepted shake in milliseconds; it starts at creation time, so no shake
     * fires in the first two seconds.
     */
    private long lastShookTime;
    private Animation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, because window features cannot be requested once the
        // content view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        bus.register(this);

        lastShookTime = System.currentTimeMillis();

        sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        sensorManager.registerListener(mSensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        // Current and last magnitudes start at gravity, so the first reading's delta is measured
        // against a phone at rest rather than against zero.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Ln.d("Starting animation");
                catShakeHolder.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Ln.d("Ending animation");
                catShakeHolder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Filtered shake strength, which keeps 90 percent of its old value on each reading and is
     * compared against 13.
     */
    private float mAccel;

    private float mAccelCurrent;

    private float mAccelLast;

    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // Length of the three-axis vector; a phone at rest reads about 9.81 whatever its
            // orientation.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Steady readings decay towards zero while sudden jumps build up. For example, from
            // rest a reading jumping from 9.81 to 25 gives delta 15.19 and mAccel 15.19, which
            // passes 13.
            mAccel = Math.abs(mAccel * 0.9f + delta); // perform low-cut filter
            // The 2000 ms gap stops one shake, which spans several readings, from retriggering the
            // animation and sound.
            if (mAccel > 13 && System.currentTimeMillis() - lastShookTime > 2000) {
                Ln.d("Shake");
                lastShookTime = System.currentTimeMillis();
                catShakeHolder.setVisibility(View.VISIBLE);
                catShake.startAnimation(animation);
                soundManager.playBloodthirsty();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Subscribe
    public void onPurchaseRequest(PurchaseRequestEvent event) {
        // A response is posted only when purchase returns true; a false result posts nothing, so
        // the bottom buttons stay locked.
        if (billing.purchase(PREMIUM_ITEM))
            bus.post(new PurchaseResponseEvent());
    }

    @Subscribe
    public void onPurchaseRestore(PurchaseRestoreEvent event) {
        // Restore asks billing whether premium is already owned and reuses the purchase response,
        // so subscribers treat a restore like a new purchase.
        if (billing.isOwned(PREMIUM_ITEM))
            bus.post(new PurchaseResponseEvent());
    }

    // ///************************************************
    // GENERIC METHODS
    // ///************************************************
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_id));
    }

    @Override
    protected void onDestroy() {
        // Undoes the bus registration made in onCreate and releases sounds before the activity is
        // torn down.
        bus.unregister(this);
        soundManager.cleanup();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches the accelerometer listener that onStop removed.
        sensorManager.registerListener(mSensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        // Stops accelerometer callbacks while the activity is stopped, so shakes are not tracked
        // in the background.
        sensorManager.unregisterListener(mSensorListener);
        super.onStop();
    }
}
