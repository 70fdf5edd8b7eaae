/*
 * Runs a sixteen-button soundboard in which the first eight sounds are free and the last eight
 * stay locked until premium is bought or restored. When the view is created all buttons are
 * disabled and the sounds load on a background task. The completion event then enables them:
 * buttons 0–7 always play. Buttons 8–15 either play or, when locked, post purchase requests, and
 * button 15 posts a restore instead. Premium comes from a build resource flag or from a saved
 * preference written when a PurchaseResponseEvent arrives. Taps on free buttons are counted down,
 * and one purchase prompt is posted when they run out.
 */
package com.pelnovel.htct.core.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelnovel.htct.R;
import com.pelnovel.htct.core.BusHolder;
import com.pelnovel.htct.core.SoundManager;
import com.pelnovel.htct.core.events.PurchaseRequestEvent;
import com.pelnovel.htct.core.events.PurchaseResponseEvent;
import com.pelnovel.htct.core.events.PurchaseRestoreEvent;
import com.pelnovel.htct.core.events.SoundLoadCompletedEvent;
import com.google.inject.Inject;
import com.squareup.otto.Subscribe;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class DashboardFragment extends RoboFragment {

    @InjectView(tag = "button00")
    ImageButton button00;

    @InjectView(tag = "button01")
    ImageButton button01;

    @InjectView(tag = "button02")
    ImageButton button02;

    @InjectView(tag = "button03")
    ImageButton button03;

    @InjectView(tag = "button04")
    ImageButton button04;

    @InjectView(tag = "button05")
    ImageButton button05;

    @InjectView(tag = "button06")
    ImageButton button06;

    @InjectView(tag = "button07")
    ImageButton button07;

    @InjectView(tag = "button08")
    ImageButton button08;

    @InjectView(tag = "button09")
    ImageButton button09;

    @InjectView(tag = "button10")
    ImageButton button10;

    @InjectView(tag = "button11")
    ImageButton button11;

    @InjectView(tag = "button12")
    ImageButton button12;

    @InjectView(tag = "button13")
    ImageButton button13;

    @InjectView(tag = "button14")
    ImageButton button14;

    @InjectView(tag = "button15")
    ImageButton button15;

    @Inject
    SoundManager soundManager;

    @Inject
    BusHolder bus;

    @Inject
    SharedPreferences preferences;

    /**
     * True when the build's premium resource flag is set; premium builds unlock every button and
     * skip free-click counting.
     */
    boolean isPremium;

    /**
     * Set once the buttons are wired, so a purchase response that arrives earlier only saves the
     * preference.
     */
    boolean hasLoaded = false;

    /**
     * Counts down on each tap of buttons 0–7 in non-premium builds; see checkFreeClicksCount for
     * how it is compared.
     */
    int freeClicks = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_soundboard, null);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set all buttons to untouchable
        button00.setEnabled(false);
        button01.setEnabled(false);
        button02.setEnabled(false);
        button03.setEnabled(false);
        button04.setEnabled(false);
        button05.setEnabled(false);
        button06.setEnabled(false);
        button07.setEnabled(false);
        button08.setEnabled(false);
        button09.setEnabled(false);
        button10.setEnabled(false);
        button11.setEnabled(false);
        button12.setEnabled(false);
        button13.setEnabled(false);
        button14.setEnabled(false);
        button15.setEnabled(false);

        isPremium = getActivity().getResources().getBoolean(R.bool.premium);

        // Registered before the loading task starts, so the SoundLoadCompletedEvent it posts has a
        // subscriber.
        bus.register(this);
        soundManager.register();

        // Load the sounds in the background
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread so that loading the sounds does not block the
                // interface.
                soundManager.initSounds();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so the subscriber can enable and wire the
                // buttons directly.
                bus.post(new SoundLoadCompletedEvent());
            }

        }.execute();
    }

    @Override
    public void onDestroy() {
        // Matches the bus registration made in onViewCreated.
        bus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onSoundLoadCompleted(SoundLoadCompletedEvent event) {

        // Buttons 0–7 are free: each plays its sound by index and then counts against the
        // free-click allowance.
        button00.setEnabled(true);
        button00.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(0);
                checkFreeClicksCount();
            }
        });

        button01.setEnabled(true);
        button01.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(1);
                checkFreeClicksCount();
            }
        });

        button02.setEnabled(true);
        button02.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(2);
                checkFreeClicksCount();
            }
        });

        button03.setEnabled(true);
        button03.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(3);
                checkFreeClicksCount();
            }
        });

        button04.setEnabled(true);
        button04.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(4);
                checkFreeClicksCount();
            }
        });

        button05.setEnabled(true);
        button05.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(5);
                checkFreeClicksCount();
            }
        });

        button06.setEnabled(true);
        button06.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(6);
                checkFreeClicksCount();
            }
        });

        button07.setEnabled(true);
        button07.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(7);
                checkFreeClicksCount();
            }
        });

        // Buttons 8–15 are enabled here, but their listeners are set below by either the locked or
        // the unlocked path.
        button08.setEnabled(true);
        button08.setClickable(true);

        button09.setEnabled(true);
        button09.setClickable(true);

        button10.setEnabled(true);
        button10.setClickable(true);

        button11.setEnabled(true);
        button11.setClickable(true);

        button12.setEnabled(true);
        button12.setClickable(true);

        button13.setEnabled(true);
        button13.setClickable(true);

        button14.setEnabled(true);
        button14.setClickable(true);

        button15.setEnabled(true);
        button15.setClickable(true);

        // Unlock Premium Buttons
        if (isPremium)
            unlockBottomButtons();
        else {
            // A purchase saved earlier by onPurchaseResponse unlocks the bottom buttons in
            // non-premium builds across restarts.
            if (preferences.getBoolean("hasBeenPurchased", false))
                unlockBottomButtons();
            else
                setButtonsToLocked();

        }

        hasLoaded = true;
    }

    /**
     * The decrement happens after the comparison. Starting from 7, the first seven taps only count
     * down to 0. The eighth tap finds 0, posts one PurchaseRequestEvent and leaves -1. Later taps
     * see negative values and post nothing more.
     */
    protected void checkFreeClicksCount() {
        if (isPremium)
            return;

        if (freeClicks-- == 0)
            bus.post(new PurchaseRequestEvent());
    }

    /**
     * Buttons 8–14 share one listener that asks for a purchase instead of playing a sound, and
     * their images are left unchanged.
     */
    private void setButtonsToLocked() {
        Ln.d("Buttons set to locked");
        View.OnClickListener listener = new View.OnClickListener() {

            public void onClick(View view) {
                Ln.d("Clicking and attempting to post to bus...");
                bus.post(new PurchaseRequestEvent());
            }
        };

        button08.setOnClickListener(listener);
        button09.setOnClickListener(listener);
        button10.setOnClickListener(listener);
        button11.setOnClickListener(listener);
        button12.setOnClickListener(listener);
        button13.setOnClickListener(listener);
        button14.setOnClickListener(listener);

        // Restores a previous purchase
        button15.setOnClickListener(new View.OnClickListener() {

            // While locked, button 15 acts as the restore control; unlockBottomButtons later
            // replaces this listener with one that plays its sound.
            public void onClick(View view) {
                bus.post(new PurchaseRestoreEvent(true));
            }
        });
    }

    @Subscribe
    public void onPurchaseResponse(PurchaseResponseEvent event) {

        Ln.d("Purchase successfully!");
        // commit writes synchronously, so the flag is stored before any unlocking and survives
        // restarts; onSoundLoadCompleted reads it back.
        preferences.edit().putBoolean("hasBeenPurchased", true).commit();

        // Before loading finishes the bottom buttons have no listeners yet; onSoundLoadCompleted
        // then reads the saved flag and unlocks them itself.
        if (hasLoaded)
            unlockBottomButtons();

    }

    /**
     * Swaps buttons 8–15 to their unlocked images and replaces any locked or restore listeners
     * with ones that play sounds 8–15. These taps are not counted against free clicks.
     */
    public void unlockBottomButtons() {
        Ln.d("Unlocked");
        button08.setImageResource(R.drawable.selector_button_08);
        button08.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(8);
            }
        });

        button09.setImageResource(R.drawable.selector_button_09);
        button09.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(9);
            }
        });

        button10.setImageResource(R.drawable.selector_button_10);
        button10.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(10);
            }
        });

        button11.setImageResource(R.drawable.selector_button_11);
        button11.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(11);
            }
        });

        button12.setImageResource(R.drawable.selector_button_12);
        button12.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(12);
            }
        });

        button13.setImageResource(R.drawable.selector_button_13);
        button13.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(13);
            }
        });

        button14.setImageResource(R.drawable.selector_button_14);
        button14.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(14);
            }
        });

        button15.setImageResource(R.drawable.selector_button_15);
        button15.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                soundManager.playStaticSound(15);
            }
        });

    }
}
