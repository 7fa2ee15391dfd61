package com.nokia.mid.sound;

/**
 * Stand-in for the phone vendor's own sound class, which no package registry serves. It has only
 * what SoundManager calls, so that the game compiles and runs; it plays nothing.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }
}
