package com.cytatix.ringtones;

/**
 * Handles audio focus gains and losses.
 */
public interface AudioFocusListener {

    /**
     * Called when the audio gains focus.
     */
    void onFocusGained();
    
    /**
     * Called when the audio loses focus.
     * 
     * @param canDuck True if playback may continue at a lowered volume; otherwise, false.
     */
    void onFocusLost(boolean canDuck);
}
