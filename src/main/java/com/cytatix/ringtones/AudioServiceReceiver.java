/*
 * Registered by an Audio35518 instance. It reads the action of each playback service broadcast and
 * updates that activity's title, play and pause buttons, seek bar, time text, list and menu.
 * Nothing runs unless the activity's playlist is the active one. STATE_CHANGED sets the controls
 * for each player state and then refreshes the list adapter, while each other action changes one
 * thing. The Stopped and NOW_PLAYING_TEXT branches together decide whether the title shows a track
 * name, the no_track text or nothing.
 */
package com.cytatix.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the player controls from playback service broadcasts.
 *
 */
public class AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Every broadcast is ignored unless this activity's playlist is the service's current one.
	 */
	final Audio35518 activity;
	
	/**
	 * Constructs a new instance.
	 */
	public AudioServiceReceiver(Audio35518 audio35518Activity) {
		super();
		activity = audio35518Activity;
	}

	/**
	 * Updates the track title, buttons and SeekBar view.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Initialize.
		String action = intent.getAction();

		// If the playlist is active...
		if (activity.isPlaylistActive()) {

			// If the player state changed...
			if ("com.cytatix.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.cytatix.ringtones.extra.STATE");
				// A missing state or an unknown state name is ignored before the adapter refresh.
				if (state == null) {
					return;
				}
				PlayerState playerState;
				try {
					// valueOf is case-sensitive and matches the names that AudioService sends with
					// name().
					playerState = PlayerState.valueOf(state);
				} catch (IllegalArgumentException ex) {
					return;
				}
				// updatePlayPauseButtons gets true for Preparing and Playing, and false for Paused
				// and Stopped.
				switch (playerState) {
				case Preparing:

					// Show the current track, even if it is not yet ready to
					// play.
					if (activity.audioService != null) {
						// Only while the service is bound. Otherwise the title comes from the
						// NOW_PLAYING_TEXT broadcast that playTrack sends right after.
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}

					// Show the correct play or pause buttons.
					activity.updatePlayPauseButtons(true);

					// Stop blinking the current time.
					activity.stopTimeBlink();

					// Reset the progress bar to the beginning.
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;

				case Playing:

					// Refresh the progress bar for the new or resumed track.
					activity.refreshPlaybackUi();

					// Show the correct play or pause buttons.
					activity.updatePlayPauseButtons(true);

					// Stop blinking the current time.
					activity.stopTimeBlink();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);

					// Blink the current time.
					activity.startTimeBlink();
					break;

				// Stopped may arrive after onStop cleared seekBar, so the view is looked up again.
				case Stopped:

					// Reset the progress bar to the beginning.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					activity.updatePlayPauseButtons(false);

					// Stop blinking the current time.
					activity.stopTimeBlink();

					// Clear the track title if one is shown.
					if ((activity.statusText == null)
							|| (activity.statusText
									.equals(activity.getString(R.string.no_track)))) {
					} else {
						activity.setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Tell the adapter to refresh the UI.
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// If the playback position changed...
			else if ("com.cytatix.ringtones.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// Update the progress bar.
				if (activity.seekBar != null) {
					// The position is applied only while the seek bar is known. The default is 0.
					int position = intent.getIntExtra(
							"com.cytatix.ringtones.extra.SEEK_POSITION", 0);
					// Progress is set to the position in milliseconds, the unit AudioService sends
					// with seekTo.
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter
							.format(position));
				}
			}

			// If the text should change...
			else if ("com.cytatix.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// Set the track title.
				String text = intent
						.getStringExtra("com.cytatix.ringtones.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. While stopped, any other shown
				// title is cleared instead of being replaced.
				if ((text == null) || (text.length() == 0)) {
					// Example: refresh while stopped sends an empty text, because the service has
					// no current track, so no_track is shown.
					text = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null) {
						if (activity.audioService.getPlayerState() == PlayerState.Stopped) {

							// While stopped, clear a title that is shown.
							if ((activity.statusText != null)
									&& !activity.statusText
											.equals(activity.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				activity.setTrackTitle(text);
			}

			// If the track changed...
			else if ("com.cytatix.ringtones.broadcast.TRACK_CHANGED"
					.equals(action)) {

				// Make the options menu again, so the share provider carries the new track.
				activity.supportInvalidateOptionsMenu();
			}

			// If a playback error occurred...
			else if ("com.cytatix.ringtones.broadcast.ERROR".equals(action)) {

				// Get the error message, if one was specified.
				String text = intent
						.getStringExtra("com.cytatix.ringtones.extra.ERROR_MESSAGE");
				// Without a message, the current title is kept.
				if (text != null) {

					// Use the message as the status text.
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
