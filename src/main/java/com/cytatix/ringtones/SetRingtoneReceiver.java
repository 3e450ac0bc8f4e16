/*
 * Listens for the two result broadcasts that SetRingtoneService sends and tells them apart by
 * their action alone.
 */
package com.cytatix.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService broadcasts.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Both SetRingtoneService actions are received, but neither changes the activity. The service
	 * reports results only through these broadcasts.
	 */
	final Audio35518 activity;

	/**
	 * Constructs instances.
	 */
	public SetRingtoneReceiver(Audio35518 audio35518) {
		super();
		// Keeps the activity the receiver was built for; onReceive gets its Context as a parameter
		// instead.
		activity = audio35518;
	}

	/**
	 * Responds to broadcasts from SetRingtoneService.
	 * 
	 * @param context
	 *            The context in which the receiver is running
	 * @param intent
	 *            The intent being received
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Initialize.
		String action = intent.getAction();

		// If the ringtone was set...
		if ("com.cytatix.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {}

		// If an error occurred...
		else if ("com.cytatix.ringtones.SetRingtoneService.ERROR".equals(action)) {}
	}
}
