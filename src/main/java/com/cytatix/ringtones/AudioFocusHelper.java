package com.cytatix.ringtones;

import android.content.Context;
import android.media.AudioManager;

/**
 * A helper class for requesting and abandoning audio focus.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /** The AudioManager for the current context. */
    AudioManager audioManager;
    
    /** The listener that will be notified of audio focus changes. */
	AudioFocusListener listener;
	
    /**
     * Constructs an AudioFocusHelper for the given context and listener.
     * 
     * @param context The current context.
     * @param listener A listener that will be notified when focus is gained or lost.
     */
    public AudioFocusHelper(Context context,  AudioFocusListener listener) {
    	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	this.listener = listener;
    }
    
    /**
     * Abandons audio focus.
     * 
     * @return True if the request was granted, false otherwise.
     */
    public final boolean abandonFocus() {
    	// The same helper instance must be passed here as in requestFocus, because focus is
    	// abandoned for that listener.
    	return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }
    
    /**
     * Requests audio focus on the music stream for the specified duration.
     * 
     * @param duration The duration to request audio focus for.
     * @return True if focus is granted, false otherwise.
     */
    public final boolean requestFocus(int duration) {
        // duration is one of the AudioManager focus gain constants. Focus is always requested for
        // the music stream.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, duration);
    }
    
    /**
     * Notifies the listener whether focus was gained, lost with ducking allowed, or lost.
     * 
     * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
     */
    @Override
    public final void onAudioFocusChange(int focusChange) {
       // With no listener, focus changes are dropped.
       if (listener != null) {
	        switch (focusChange) {
	        	case AudioManager.AUDIOFOCUS_GAIN:
	        		listener.onFocusGained();
	        		break;
	        	// Permanent and transient loss are both reported as a loss without ducking.
	        	case AudioManager.AUDIOFOCUS_LOSS:
	        	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	        		listener.onFocusLost(false);
	        		break;
	            // Only this code allows ducking. Other codes, such as a transient gain, fall
	            // through and are ignored.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            	listener.onFocusLost(true);
	            	break;
	        }
       }
    }
}
