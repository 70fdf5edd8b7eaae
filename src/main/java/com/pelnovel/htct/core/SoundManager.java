/*
 * Plays a fixed list of raw sound resources through one SoundPool. register must run before
 * initSounds, which loads every resource and keeps its pool id at the same index, so
 * playStaticSound(i) plays SOUNDS[i]; cleanup releases the pool.
 */
package com.pelnovel.htct.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pelnovel.htct.R;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

/** Plays the board's sounds; one per activity, shared by the activity and its fragment. */
@ContextSingleton
public class SoundManager {

    // The 16 button sounds, then the shake sound
    static final int[] SOUNDS = { R.raw.sound_00, R.raw.sound_01, R.raw.sound_02, R.raw.sound_03,
            R.raw.sound_04, R.raw.sound_05, R.raw.sound_06, R.raw.sound_07, R.raw.sound_08,
            R.raw.sound_09, R.raw.sound_10, R.raw.sound_11, R.raw.sound_12, R.raw.sound_13,
            R.raw.sound_14, R.raw.sound_15, R.raw.bloodthirsty };

    @Inject
    Context context;

    SoundPool soundPool;

    private final int[] soundIds = new int[SOUNDS.length];

    public void register() {
        // At most four streams play at once, all on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    public void initSounds() {
        for (int i = 0; i < SOUNDS.length; i++)
            soundIds[i] = soundPool.load(context, SOUNDS[i], 1);
    }

    public void playStaticSound(int index) {
        soundPool.play(soundIds[index], 1, 1, 1, 0, 1);
    }

    public void playBloodthirsty() {
        // The last entry of SOUNDS, index 16, is the shake sound.
        playStaticSound(SOUNDS.length - 1);
    }

    public void cleanup() {
        soundPool.release();
    }
}
