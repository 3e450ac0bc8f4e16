/*
 * Reacts to the playlist manager's broadcasts on behalf of an Audio35518 activity, whose playlist
 * and audioService fields it reads and replaces directly. A loaded or expanded playlist replaces
 * the displayed one, gets the persisted repeat and order settings, and refreshes the list and
 * icons. It is also given to the bound service when that service plays nothing or the same
 * playlist. A failed load triggers expansion, and expansion errors hide the progress indicator.
 */
package com.cytatix.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the displayed playlist when Audio35518_PlaylistManager loads,
 * expands or fails to handle it.
 *
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Keeps the displayed playlist in step with the playlist manager's broadcasts.
	 */
	final Audio35518 activity;

	/**
	 * Constructs a new instance.
	 */
	public PlaylistManagerReceiver(Audio35518 activity) {
		super();
		// Every update below goes through this activity's fields and methods, so the receiver must
		// only run while the activity is alive.
		this.activity = activity;
	}

	/**
	 * Displays the playlist after it is loaded or expanded. If the playlist
	 * could not be loaded, it is expanded using Audio35518_PlaylistManager.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Initialize.
		String action = intent.getAction();

		// If the playlist was loaded...
		if ("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Check whether the service plays no playlist or the displayed one.
			boolean servicePlaylistMatches = false;

			// This is evaluated before activity.playlist is replaced, so the comparison uses the
			// previously displayed playlist. It is true only when a service is bound.
			if (activity.audioService != null) {

				// A match means the service holds a playlist with the same id, compared by
				// isSamePlaylist; a different playlist in the service is left untouched.
				if ((activity.audioService.getPlaylist() != null)
						&& activity.audioService.getPlaylist()
								.isSamePlaylist(activity.playlist)) {
					servicePlaylistMatches = true;
				} else if (activity.audioService.getPlaylist() == null) {
					// A service with no playlist also takes the new one.
					servicePlaylistMatches = true;
				}
			}

			// Get persisted playback options.
			RepeatMode repeatMode = activity.getRepeatMode();
			// Both modes are read before the playlist is replaced, and they override the modes
			// stored in the broadcast playlist.
			PlaybackOrder shuffleMode = activity.getPlaylistMode();

			// Get the newly-loaded playlist.
			Playlist p = intent.getParcelableExtra("com.cytatix.ringtones.PlaylistManager.extra.PLAYLIST");
			// A broadcast without the playlist extra changes nothing.
			if (p != null) {
				// The persisted modes override the ones stored in the loaded playlist.
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				// Setting SHUFFLE makes a new play order unless the loaded one already fits the
				// list size.
				activity.playlist.setPlaybackOrder(shuffleMode);

				// Hand the new playlist to the playback service.
				activity.syncServicePlaylist(activity.playlist);

				// Update the list adapter's contents.
				activity.bindListAdapter(activity
						.getListView());

				// Update shuffle and repeat indicators.
				activity.refreshShuffleIcon(activity.getPlaylistMode());
				// Both icons reflect the persisted modes, which were just applied to the playlist.
				activity.refreshRepeatIcon(activity.getRepeatMode());

				// Save the playlist.
				activity.savePlaylistToFile();

				// If required, give the playlist to the service.
				if (servicePlaylistMatches) {
					// audioService is non-null here, because the match flag is set only inside the
					// null check.
					activity.audioService.setPlaylist(activity.playlist);
					// The service gets the same object the activity shows, so later changes to
					// either are seen by both.
					activity.audioService.notifyPlaylistChanged();
				}

				// Refresh the player controls.
				activity.refreshPlaybackUi();
				if ((activity.audioService != null)
						&& (activity.audioService.getPlayerState() == PlayerState.Paused)) {
					// The time display blinks only when the service is bound and paused.
					activity.startTimeBlink();
				}
			}
		}

		// If the playlist was not loaded...
		else if ("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to rebuilding the playlist through expansion.
			activity.expandPlaylist();
		}

		else if ("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Check whether the service plays no playlist or the displayed one.
			boolean servicePlaylistMatches = false;

			// The same match rule as for a loaded playlist, again checked against the playlist
			// shown before replacement.
			if (activity.audioService != null) {

				if ((activity.audioService.getPlaylist() != null)
						&& activity.audioService.getPlaylist()
								.isSamePlaylist(activity.playlist)) {
					servicePlaylistMatches = true;
				} else if (activity.audioService.getPlaylist() == null) {
					servicePlaylistMatches = true;
				}
			}

			// Get persisted playback options.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaybackOrder shuffleMode = activity.getPlaylistMode();

			// Get the newly-expanded playlist.
			Playlist p = intent.getParcelableExtra(
					"com.cytatix.ringtones.PlaylistManager.extra.PLAYLIST");
			// Unlike the loaded case, an expanded playlist is not saved here and does not start
			// the time blink.
			if (p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(shuffleMode);

				// Hand the new playlist to the playback service.
				activity.syncServicePlaylist(activity.playlist);

				// Update the list adapter's contents.
				activity.bindListAdapter(activity
						.getListView());

				// Update shuffle and repeat indicators.
				activity.refreshShuffleIcon(activity.getPlaylistMode());
				// The icons come from the persisted modes, matching what was set on the playlist
				// above.
				activity.refreshRepeatIcon(activity.getRepeatMode());

				// If required, give the playlist to the service.
				if (servicePlaylistMatches) {
					// audioService is non-null here, because the match flag is set only inside the
					// null check.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}

			// Hide the progress indicator.
			activity.hideRefreshProgress();
		}

		// If the playlist was saved...
		else if ("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}

		// If the playlist manager reported an error...
		else if ("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Get the status code.
			String code = intent.getStringExtra("com.cytatix.ringtones.PlaylistManager.extra.STATUS");
			// An error broadcast without a status extra is ignored.
			if (code != null) {

				// Perform a case-sensitive switch on the status code.
				PlaylistStatus status;
				// An unknown status name is ignored. Only ERROR_EXPANDING hides the progress.
				try {
					status = PlaylistStatus.valueOf(code);
				} catch (IllegalArgumentException ex) {
					return;
				}
				switch (status) {
				case ERROR_EXPANDING:

					// Hide the progress indicator.
					activity.hideRefreshProgress();
					break;

				default:
					// Every status other than ERROR_EXPANDING leaves the display as it is.
					break;
				}
			}
		}
	}
}
