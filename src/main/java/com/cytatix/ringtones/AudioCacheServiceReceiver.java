/*
 * Extends BroadcastReceiver with an empty onReceive. The public no-argument constructor is the
 * form the system needs to create a receiver declared in the manifest.
 */
package com.cytatix.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache broadcasts without acting on them. The constructor leaves activity null.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio35518 activity;
	
	/**
	 * Constructs a new instance.
	 */
	public AudioCacheServiceReceiver() {
		super();
		activity = null;
	}

	/** 
	 * Receives cache broadcasts. Nothing is updated.
	 * 
	 * @param context
	 * The Context in which the receiver is running. 
	 * @param intent
	 * The Intent being received. 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
