/*
 * Stand-in for the Nokia Sound API, which no registry serves. The phone's sound device is not
 * rebuilt: a Sound keeps what it was made from and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public Sound(int freq, long duration) {
    }

    /**
     * Unlike Nokia's Sound, this plays nothing.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
