package com.cytatix.ringtones;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

/**
 * List activity for one audio playlist. It shows the tracks, drives the shared playback service
 * and lets a track be set as ringtone, notification or alarm sound.
 */
public class Audio35518 extends SherlockListActivity implements View.OnClickListener {

	//
	// Member variables.
	//

	private boolean playlistExpandable;
	/**
	 * progressVisible means the refresh progress should be shown once the refresh menu item
	 * exists. needRefreshAction decides whether the refresh item stays in the options menu.
	 */
	private boolean progressVisible, needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The track info fields are written to the saved instance state and read back in onCreate, so
	 * the info dialog survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The running metadata task for the info dialog. It is cancelled in onDestroy.
	 */
	TaskHandle trackInfoTask;
	/**
	 * The track whose info is being fetched. A non-null value in saved state makes onCreate load
	 * the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated only when dialog 2 is created. onPrepareDialog and onSaveInstanceState skip their
	 * work while it is null.
	 */
	private View trackInfoView;

	/**
	 * Index of the current activity in the list of available navigation items.
	 */
	int activeListIndex;

	/**
	 * The playback source read from the preferences.
	 */
	PlaybackSource playbackSource;

	/**
	 * Used to show Toast messages.
	 */
	private Toast toast;

	/**
	 * The list of items to play.
	 */
	Playlist playlist;

	/**
	 * A background task that is cancelled when the activity stops.
	 */
	private CacheRefreshTask cacheRefreshTask;

	AudioCache playlistSyncTask;

	/**
	 * Offset added to list positions to get playlist indexes.
	 */
	private int listOffset;

	/**
	 * Whether the playback service is bound.
	 */
	boolean serviceBound;

	/**
	 * Whether binding to the playback service was requested.
	 */
	private boolean bindRequested;

	boolean cacheServiceBound, currentTimeHidden;

	/**
	 * Set while the activity is being recreated for a configuration change.
	 */
	private boolean configurationChanging;

	/**
	 * The state of the list component.
	 */
	private Parcelable listState;

	/**
	 * A reference to the AudioService. If null, the AudioService is not
	 * connected.
	 */
	AudioService audioService;

	/**
	 * A reference to the AudioCacheService. If null, the AudioCacheService is
	 * not connected.
	 */
	AudioCacheService audioCacheService;

	/**
	 * A broadcast receiver for AudioService events. If null, the receiver is
	 * not active.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * A broadcast receiver for SetRingtoneService events. If null, the receiver
	 * is not active.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * A broadcast receiver for PlaylistManager events. If null, the receiver is
	 * not active.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A message text to show in the player UI.
	 */
	String statusText;

	/**
	 * Which context menu and share actions are enabled.
	 */
	private boolean ringtoneEnabled, notificationEnabled, alarmEnabled,
			shareEnabled, shareProviderEnabled;

	//
	// Views.
	//

	SeekBar seekBar;

	/**
	 * View fields are looked up lazily and may be reset to null so the next use finds them again.
	 */
	TextView currentTimeView;

	private TextView totalTimeView, trackTitleView;

	private ImageButton playButton, pauseButton;

	private ImageView backgroundImage;

	/**
	 * Asynchronously updates the view displaying the track's position.
	 */
	DelayedUiUpdater positionUpdater;

	/**
	 * Updates the view displaying the track's position.
	 */
	Runnable positionRunnable;

	/**
	 * UI handler. Used to perform writes to the views.
	 */
	private final Handler uiHandler = new Handler();

	private ServiceConnection audioServiceConnection;

	private ServiceConnection cacheServiceConnection;

	//
	// Methods.
	//

	/**
	 * Constructs a new instance.
	 */
	public Audio35518() {
		super();
		// -1 means not yet resolved. onCreate searches the navigation class list only while it
		// holds this value.
		activeListIndex = -1;
		playbackSource = PlaybackSource.STREAM;
		toast = null;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareProviderEnabled = true;
		currentTimeHidden = false;
		// Each connection is created once so that unbindService receives the same instance that
		// was bound.
		audioServiceConnection = new PlayerServiceConnection(this);
		cacheServiceConnection = new CacheServiceConnection(this);
		positionUpdater = new DelayedUiUpdater(new BlinkRunnable(this));
		positionRunnable = new ProgressUpdater(this);
	}

	/**
	 * Builds the text that will be used for automatically generated status
	 * messages.
	 * 
	 * @return The text to set.
	 */
	private String buildNowPlayingText(AudioItem item) {

		// Initialize.
		String result = "";

		// If there is no track, return an empty string.
		if (item != null) {

			// Translate.
			String text = getString(R.string.listening_to);

			// If the track has a title...
			String trackTitle = item.getTitle();
			// With a title, the result has the form "<listening_to> Title (Album, Artist, Year)".
			// For example, album "A" and year "Y" with no artist give "<listening_to> T (A, Y)".
			if ((trackTitle != null) && (trackTitle.length() > 0)) {

				// Start with the track title.
				result = text + " " + trackTitle;

				// If the track has album, artist or year metadata...
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so "()" never appears.
				if (hasAlbum || hasArtist || hasYear) {

					// Start with opening parenthesis.
					text = result + " (";

					// Add metadata.
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					// Add closing parenthesis.
					text += ")";

					// Use the formatted track information.
					result = text;
				}

				// If the track is Shoutcast, add its URI.
				if (item.isShoutcast()) {
					// A Shoutcast URI is appended after a single space, and only when a title was
					// found.
					if (result.length() > 0) {
						result += " ";
					}
					result += item.getUri();
				}
			} else {
				// Without a title, the text falls back to the URI. If both are empty the result
				// stays "", and callers replace it with generic text.
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					text = getString(R.string.listening_to);
					result = text + " " + item.getUri();
				}
			}
		}

		// Return the result.
		return result;
	}

	/**
	 * Sets the playlist item at the specified position as a ringtone,
	 * notification sound or alarm sound.
	 * 
	 * @param position
	 *            The zero-based position of the list item.
	 * @param ringtoneType
	 *            The type of ringtone.
	 */
	private void setAsRingtone(int position, int ringtoneType) {

		// If there is no external storage, notify the user that the ringtone
		// cannot be set.
		String state = Environment.getExternalStorageState();
		// Checks run in this order: storage, playlist, item, live stream, then telephony. The
		// first failure shows a toast and ends the request.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// getRingtoneTypeName throws IllegalArgumentException for an unsupported type, so only
			// the three RingtoneManager types reach this message.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get the playlist item that will be used as the ringtone.
		AudioItem ringtoneItem = null;
		// position is a playlist index, already including listOffset. An invalid index leaves
		// ringtoneItem null, which leads to the generic error toast.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				ringtoneItem = playlist.getItem(position);
			} else {
				ringtoneItem = null;
			}
		} else {
			Toast.makeText(this, R.string.error_no_attached_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (ringtoneItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// If the item is a live stream, notify the user that the ringtone
		// cannot be set.
		if (ringtoneItem.getTrackType().isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// If the device has no phone, a ringtone cannot be set.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephonySupported = true;
		// If the telephony service is unavailable, telephony is assumed to be supported.
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				telephonySupported = false;
			}
		}
		// Only the phone ringtone needs telephony. Notification and alarm sounds are still allowed
		// on devices without a phone.
		if (!telephonySupported && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Build the intent to set the selected item as the ringtone.
		Intent intent = new Intent(this, SetRingtoneService.class);
		// SetRingtoneService reads these three extras. It reports back through SetRingtoneReceiver
		// broadcasts.
		intent.putExtra(
				"com.cytatix.ringtones.SetRingtoneService.AUDIO_ITEM",
				ringtoneItem);
		intent.putExtra(
				"com.cytatix.ringtones.SetRingtoneService.AUDIO_FOLDER",
				playlist.getFolder());
		intent.putExtra(
				"com.cytatix.ringtones.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);

		// Start processing to set the selected item as the ringtone.
		startService(intent);
	}

	/**
	 * Asynchronously loads the playlist.
	 * 
	 * @param maxAge
	 *            The maximum age, in milliseconds, of the cache file contents.
	 */
	private void requestPlaylistLoad(long maxAge) {

		// Initialize.
		Intent intent = new Intent(
				"com.cytatix.ringtones.Audio35518.PlaylistManager.action.LOAD", null, this,
				Audio35518_PlaylistManager.class);
		// The same file name is used by expandPlaylist and savePlaylistToFile, so load, expand and
		// save all share one file.
		intent.putExtra(
				"com.cytatix.ringtones.PlaylistManager.extra.FILENAME",
				"Audio35518_playlist.json");
		// maxAge is in milliseconds. 0L skips the age check, for when onCreate must reload the file
		// whatever its age.
		intent.putExtra(
				"com.cytatix.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		// Start the service.
		startService(intent);
	}

	/**
	 * Assigns an adapter to the list view.
	 * 
	 * @param listView
	 *            The list view.
	 */
	void bindListAdapter(ListView listView) {

		// If the list view is valid...
		if (listView != null) {

			// If there is no adapter...
			if (getListAdapter() == null) {

				// Create an instance.
				setListAdapter(new PlaylistAdapter(this, playlist));
			} else {
				// An existing adapter is reused and only handed the new playlist.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the scroll position.
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// These keys are written by saveListPosition. Missing values default to 0, which
				// scrolls to the top.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Updates the shuffle indicator to match the passed shuffle mode.
	 * 
	 * @param playlistMode
	 *            The passed shuffle mode.
	 */
	void refreshShuffleIcon(PlaybackOrder playlistMode) {

		// Get the image view.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		// If the image view is valid...
		if (imageView != null) {

			// Update the image.
			switch (playlistMode) {
			// playlistMode must not be null, because a switch on a null enum throws
			// NullPointerException. Unknown values show the "off" icon.
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Updates shuffle mode and updates UI elements as needed
	 * 
	 * @param order
	 *            New playlist mode
	 * @param message
	 *            Optional toast message
	 */
	private void setPlaylistMode(PlaybackOrder order, String message) {

		// Update values associated with the current playlist.
		if (playlist != null) {
			// Choosing shuffle reshuffles the displayed playlist every time.
			playlist.setPlaybackOrder(order);
			if (order == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// If the current audio service playlist differs from the playlist
		// displayed in the list view, save settings to it as well.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaybackOrder(order);
			if (order == PlaybackOrder.SHUFFLE) {
				if (playlist != null) {
					// When the service playlist shares its order with the displayed one, it
					// already holds the new shuffle and is not shuffled again.
					if (!servicePlaylist.isIdenticalTo(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle icon.
		refreshShuffleIcon(order);

		// Preserve playlist mode.
		SharedPreferences preferences = this.getSharedPreferences(
				"com.cytatix.ringtones.AudioActivity", MODE_PRIVATE);
		// Both modes live in the "com.cytatix.ringtones.AudioActivity" file. getPlaylistMode and
		// getRepeatMode read them from there first.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				// Save values.
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so a getPlaylistMode call right after this sees the
				// new value.
				editor.commit();
			}
		}

		// Show a status message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator to match the passed repeat mode.
	 * 
	 * @param repeatMode
	 *            The passed repeat mode.
	 */
	void refreshRepeatIcon(RepeatMode repeatMode) {

		// Get the image view.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		// If the image view is valid...
		if (imageView != null) {

			// Update the image.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Updates repeat mode and updates UI elements as needed
	 * 
	 * @param mode
	 *            New repeat mode
	 * @param message
	 *            Optional toast message
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		// Update repeat mode in playback service.
		if (audioService != null) {
			// The service is updated first, so its repeat mode changes even when no playlist is
			// displayed.
			audioService.setRepeatMode(mode);
		}

		// If there is a valid playlist...
		if (playlist != null) {

			// Update the repeat mode in the playlist.
			playlist.setRepeatMode(mode);
		}

		// Update the repeat indicator.
		refreshRepeatIcon(mode);

		// Preserve repeat mode.
		SharedPreferences preferences = this.getSharedPreferences(
				"com.cytatix.ringtones.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				// Save values.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a status message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a transient status message.
	 * 
	 * @param text
	 *            The text of the message.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid messages replace each other instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows either the play or the pause button.
	 * 
	 * @param playing
	 *            A value indicating whether the playback position is changing.
	 */
	void updatePlayPauseButtons(boolean playing) {

		// Initialize.
		boolean active = playing && isPlaylistActive();

		// Retrieve the play button and show or hide it.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of play and pause is visible. Pause shows only while playing and while
			// this activity's playlist is the service's playlist.
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Retrieve the pause button and show or hide it.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Determines whether the specified URI has a cached file.
	 * 
	 * @param uri
	 *            The URI of the track.
	 * @return True if the cached file exists.
	 */
	boolean isCachedFile(String uri) {
		// This returns false while the cache service is not connected, even if the file exists.
		return (audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
				&& new File(audioCacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Starts playing the specified track.
	 * 
	 * @param index
	 *            The zero-based position of the track that will be played.
	 */
	private void playTrackAt(int index) {

		// Update the playlist.
		if (playlist != null) {
			// The current index is set before the checks below, so the selection is kept even when
			// nothing can be played.
			playlist.setCurrentIndex(index);
		}

		// If there is no item at the specified position, do not proceed.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		// getItem takes the same index as the playlist. getListAdapter must be non-null here.
		if (item == null) {
			return;
		}

		// If there is no playback service, do not proceed.
		if (audioService == null) {
			return;
		}

		// Hand the playlist to the playback service.
		audioService.setPlaylist(playlist);
		// The playlist is handed over and marked as user-driven before the play intent is sent, so
		// the service plays from this list.
		audioService.notifyPlaylistChanged();
		audioService.setAutomatic(false);

		// Notify the service that the user chose a track to play.
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		// TRACK_INDEX holds the zero-based playlist index chosen by the user.
		intent.putExtra("com.cytatix.ringtones.extra.TRACK_INDEX", index);

		// Start processing to play the item.
		startService(intent);

		// Clear the track title field.
		trackTitleView = null;

		// If the service is not bound, bind it.
		if (!serviceBound) {
			// bindRequested stops onStart from binding a second time while this bind is pending.
			bindRequested = true;
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			// Update the user interface.
			refreshPlaybackUi();
		}
	}

	/**
	 * Hands a newly loaded playlist to the playback service, carrying over the
	 * current track and the player state when the service plays the same
	 * playlist.
	 * 
	 * @param newPlaylist
	 *            The newly loaded playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// This does nothing until both the service and a new playlist exist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already uses the displayed playlist object, the index search is
				// skipped and only the player state is copied.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A service playing an unrelated playlist is left untouched, and the new
					// playlist is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the track that the service is playing in the new
					// playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it still points at the item being
					// played. Otherwise the item is searched for in the new playlist.
					if ((index == -1)
							|| !AudioItem.matches(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// The search tries an exact item match first, then a URI match. -1
							// means the item was not found.
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Match the player state in the new playlist.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// This is reached only when the service had no playlist or the playlists match.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Sets the total time text.
	 * 
	 * @param text
	 *            The text to set.
	 */
	private void setTotalTimeText(String text) {

		// If the total time field is empty, get it from the UI.
		if (totalTimeView == null) {
			// The view is looked up once and cached, and setText is skipped while the layout lacks
			// it.
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		// If the total time field is valid...
		if (totalTimeView != null) {

			// Set the text in the total time field.
			totalTimeView.setText(text);
		}
	}

	/**
	 * Translates the specified ringtone type to a description.
	 * 
	 * @param ringtoneType
	 *            The ringtone type.
	 * @return A string describing the ringtone type.
	 * @exception IllegalArgumentException
	 *                Thrown if an unsupported ringtone type is specified.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		// Initialize.
		String name;

		// Get the description.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			// Callers must pass one of the three RingtoneManager types.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		// Return the result.
		return (name);
	}

	/**
	 * Sets the current time text.
	 * 
	 * @param text
	 *            The text to set.
	 */
	void setCurrentTimeText(String text) {

		// If the current time field is empty, get it from the UI.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		// If the current time field is valid...
		if (currentTimeView != null) {

			// Set the text in the current time field.
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the track title field in the UI.
	 * 
	 * @param text
	 *            The text to set.
	 */
	final void setTrackTitle(String text) {

		// Update the cached value.
		statusText = text;

		// If the track title field is empty, get it from the UI.
		if (trackTitleView == null) {
			// The status text is kept even when the view is missing, so onSaveInstanceState can
			// save it.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		// If the track title field is valid...
		if (trackTitleView != null) {

			// Set the text in the track title field.
			trackTitleView.setText(text);
		}
	}

	/**
	 * Cancels the pending blink of the current time and makes it visible.
	 */
	void stopTimeBlink() {
		// Until currentTimeView has been looked up, this does nothing and a pending blink stays
		// scheduled.
		if ((positionUpdater != null) && (currentTimeView != null)) {
			DelayedUiUpdater updater = positionUpdater;
			updater.handler.removeCallbacks(updater.runnable);
			updater.pending = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Schedules the blink of the current time, unless one is already pending.
	 */
	void startTimeBlink() {
		if (positionUpdater != null) {
			DelayedUiUpdater updater = positionUpdater;
			// The pending flag ensures at most one blink is posted at a time.
			if (!updater.pending) {
				updater.handler.postDelayed(updater.runnable,
						updater.delayMillis);
				updater.pending = true;
			}
		}
	}

	/**
	 * Starts reconciling the download cache with the playlist and the player.
	 */
	void startCacheRefresh() {
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}

	/**
	 * Cancels the cache refresh, if one is running.
	 */
	void cancelCacheRefresh() {
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
	}

	/**
	 * Refreshes the playlist by expanding items that do not have metadata. This
	 * method uses PlaylistManager service to do the work.
	 */
	final void expandPlaylist() {

		// Build the intent that will be used to start the playlist manager.
		Intent intent = new Intent(
				"com.cytatix.ringtones.Audio35518.PlaylistManager.action.EXPAND", null, this,
				Audio35518_PlaylistManager.class);

		// Initialize the playlist.
		Playlist playlist = new PlaylistBuilder(this)
				.setPath("Audio35518/playlist_314410_286128_35518")
				.setType(PlaylistType.AUTOMATIC).setPlaybackOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setActivityClassName(getClass().getName()).build();

		// If the playlist was successfully initialized...
		if (playlist != null) {

			// Start the playlist manager to expand the playlist.
			intent.putExtra("com.cytatix.ringtones.PlaylistManager.extra.PLAYLIST", playlist);
			// The local playlist shadows the field. The displayed list changes only when
			// PLAYLIST_EXPANDED is received.
			intent.putExtra(
					"com.cytatix.ringtones.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio35518_track_files);
			intent.putExtra(
					"com.cytatix.ringtones.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio35518_track_titles);
			intent.putExtra(
					"com.cytatix.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio35518_track_descriptions);
			intent.putExtra(
					"com.cytatix.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio35518_track_types);
			intent.putExtra(
					"com.cytatix.ringtones.PlaylistManager.extra.FILENAME",
					"Audio35518_playlist.json");
			// The manager saves the expanded playlist to the same file that requestPlaylistLoad
			// reads.
			intent.putExtra(
					"com.cytatix.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			// The progress is hidden again on PLAYLIST_EXPANDED, or on ERROR with status
			// ERROR_EXPANDING.
			startService(intent);

			// Show progress.
			showRefreshProgress();
		} else {

			// Notify the user.
			Toast.makeText(this, "Unable to expand playlist.",
					Toast.LENGTH_LONG).show();

			// Just show what was loaded.
			bindListAdapter(getListView());
		}
	}

	/**
	 * Retrieves the repeat mode from the preferences. If that fails, the value
	 * is obtained from the playlist, then from the playback service, and
	 * otherwise defaults to "off".
	 * 
	 * @return The repeat mode.
	 */
	final RepeatMode getRepeatMode() {

		// Initialize. Try to get the repeat mode from preferences.
		RepeatMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.cytatix.ringtones.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// The default is OFF, so mode is null only when getSharedPreferences returns null. An
			// unknown stored name makes valueOf throw IllegalArgumentException.
			mode = RepeatMode.valueOf(preferences.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}

		// If the repeat mode could not be obtained from preferences, obtain it
		// from the playlist.
		if (mode == null) {

			// If there is no active playlist, try to get the repeat mode from
			// the playback service.
			if (playlist != null) {
				// The fallback order is playlist, then service, then OFF.
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {

				// If no other value was returned, use the default (off).
				mode = RepeatMode.OFF;
			}
		}

		// Return the repeat mode.
		return (mode);
	}

	/**
	 * Retrieves the shuffle mode from the preferences. If that fails, the
	 * value is obtained from the playlist, then from the playback service, and
	 * otherwise defaults to sequential.
	 * 
	 * @return The shuffle mode.
	 */
	final PlaybackOrder getPlaylistMode() {

		// Initialize. Try to get the shuffle mode from preferences.
		PlaybackOrder mode = null;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.cytatix.ringtones.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// The default is SEQUENTIAL. As in getRepeatMode, the fallbacks below run only without
			// preferences, and an unknown stored name throws.
			mode = PlaybackOrder.valueOf(preferences.getString(
					"PLAYLIST_MODE",
					PlaybackOrder.SEQUENTIAL.name()));
		}

		// If the playlist mode could not be obtained from preferences, obtain it
		// from the current playlist.
		if (mode == null) {

			// If there is a current playlist, get the mode from it.
			if (playlist != null) {
				// The fallback order is playlist, then service, then SEQUENTIAL.
				mode = playlist.getPlaybackOrder();
			} else if (audioService != null) {

				// Otherwise, get the mode from the playback service.
				mode = audioService.getPlaybackOrder();
			} else {

				// If no other value was returned, use the default.
				mode = PlaybackOrder.SEQUENTIAL;
			}
		}

		// Return the shuffle mode.
		return mode;
	}

	/**
	 * Preserves the current scroll position.
	 */
	private void saveListPosition() {

		// Get the list state.
		int listIndex = getListView().getFirstVisiblePosition();
		final View child = getListView().getChildAt(0);
		// listTop is the pixel offset of the first visible row, so the restore returns to the
		// exact scroll. An empty list saves 0.
		int listTop = (child == null) ? 0 : child.getTop();

		// If the preferences are valid...
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				// Save the list state.
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				// If there is a valid playlist...
				if (playlist != null) {

					// Save the playlist state.
					editor.putString("playerState",
							playlist.getPlayerState().name());
					// The player state and track index are saved only while a playlist exists. The
					// index may be -1.
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}

				// These values go to the activity's own preferences, not the shared mode file.
				editor.commit();
			}
		}
	}

	/**
	 * Determines whether the current playlist is the one the playback service
	 * uses.
	 * 
	 * @return True if the playlist is active. False, otherwise.
	 */
	final boolean isPlaylistActive() {

		// If both the service and the playlist exist...
		if ((audioService != null) && (playlist != null)) {

			// Compare with the current playlist in the audio service.
			return (playlist.isSamePlaylist(audioService.getPlaylist()));
		}

		// Otherwise the playlist is not active.
		return false;
	}

	/**
	 * Builds the intent used to share the current track.
	 * 
	 * @return The new sharing Intent object.
	 */
	private Intent buildShareIntent() {

		// Try to get the now playing text from the audio service.
		String nowPlaying = "";
		// The service is preferred only when it has a track, even if it plays another playlist.
		if ((audioService != null) && audioService.hasTrack()) {

			// Use the service's current track title.
			String text = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as if it were a title.
			if ((text != null) && (text.length() > 0)
					&& (text.equals(getString(R.string.no_track)) == false)) {
				nowPlaying = getString(R.string.listening_to) + " " + text;
			}

			// If the current track is Shoutcast, add its URI to the text.
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				// As in buildNowPlayingText, a Shoutcast URI is appended after a space.
				if (item.isShoutcast()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			}
		} else {

			// Try to get the now playing text from the playlist.
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Without a service track, the playlist's current item is used only when an index
				// is set.
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		// If necessary, use generic text.
		if (nowPlaying.length() == 0) {
			// The fallback text is "<listening_to> <activity title>". activeListIndex must be
			// resolved by onCreate.
			String categoryTitle = ActionBarHelper.getActivityTitle(this,
					activeListIndex);
			String listeningToText = getString(R.string.listening_to);
			nowPlaying = listeningToText + " " + categoryTitle;
		}

		// Build the intent.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

		// Return the intent.
		return intent;
	}

	/**
	 * Shows a progress indicator where the refresh action button is placed, if
	 * the action bar is showing.
	 */
	private void showRefreshProgress() {

		// If the refresh menu item is present...
		if (refreshMenuItem != null) {

			// Show a progress indicator.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The flag means the progress is still waiting to be shown, so it is cleared once the
			// action view is set.
			progressVisible = false;
		} else {

			// Show the indicator when the menu is created.
			progressVisible = true;
		}
	}

	/**
	 * Stops the progress indicator that shows the playlist is being refreshed.
	 */
	final void hideRefreshProgress() {

		// If the menu item is valid...
		if (refreshMenuItem != null) {

			// Stop the refresh action.
			refreshMenuItem.setActionView(null);
		}

		// There is no progress visible.
		progressVisible = false;
	}

	/**
	 * Refreshes the seek bar, times and buttons from the playback service.
	 * While playing, another refresh is posted after one second.
	 */
	final void refreshPlaybackUi() {

		// Get the seek bar from the UI.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// If the seek bar was obtained...
		if (seekBar != null) {

			// If there is a playback service and the current playlist is
			// active...
			if ((audioService != null) && isPlaylistActive()) {

				// Indicate the playlist is active.
				seekBar.setEnabled(true);

				// If there is a track...
				if (audioService.hasTrack()) {

					// Update track metadata.
					seekBar.setMax(audioService.getDuration());
					// The title is written only after playTrackAt or onStop has cleared
					// trackTitleView. Otherwise broadcasts keep it up to date.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the position.
					int currentTime = audioService.getPosition();
					// -1 means no position is known. The seek bar and time then show 0 and "0:00".
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// If the player is playing, update the progress bar
					// periodically.
					if (audioService.isPlaying()) {
						// positionRunnable is posted one second later, and only while the service
						// reports playing.
						seekBar.postDelayed(positionRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Register an event handler when the user seeks.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

				// Show the play or pause button as needed.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {

				// The playback service uses another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the current playlist to persistent storage.
	 */
	final void savePlaylistToFile() {

		// Build the intent that will be used to start the playlist manager.
		Intent intent = new Intent(
				"com.cytatix.ringtones.Audio35518.PlaylistManager.action.SAVE", null,
				this, Audio35518_PlaylistManager.class);

		// Start the playlist manager to save the playlist.
		intent.putExtra("com.cytatix.ringtones.PlaylistManager.extra.FILENAME",
				"Audio35518_playlist.json");
		// The saved playlist includes the current index and the modes held by the playlist.
		intent.putExtra("com.cytatix.ringtones.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Dispatches a result to an activity. (Not used.)
	 * 
	 * @param requestCode
	 *            The requestCode you supplied to startActivityForResult().
	 * @param resultCode
	 *            The resultCode returned by the child activity through its
	 *            setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the Back button is pressed.
	 */
	@Override
	public void onBackPressed() {

		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Called when the user clicks on a user control. Handles the event.
	 * 
	 * @param v
	 *            A View object corresponding to the affected view.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {

			// Build an intent that will be used to start the audio service.
			int viewId = v.getId();
			// Play hands the displayed playlist to the service first, so play always starts this
			// list.
			if (viewId == R.id.play) {
				if (audioService != null) {

					// Hand the playlist to the playback service.
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// The current index is sent, or 0 when there is no playlist.
					playIntent.putExtra(
							"com.cytatix.ringtones.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
							"com.cytatix.ringtones.extra.PLAYER_TYPE",
							0);

					// Start processing to play the selected track.
					startService(playIntent);
				}
			}

			// If the pause button was clicked, send the pause action.
			else if (viewId == R.id.pause) {

				// If there is an audio service...
				if (audioService != null) {

					// Notify the service that the user chose to pause the
					// track.
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}

			// If the stop button was clicked, stop the audio player.
			else if (viewId == R.id.stop) {

				// If there is an audio service...
				if (audioService != null) {

					// Notify the service that the user chose to stop the track.
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}

			// If the previous or next button was clicked, move to the
			// previous or next track.
			else if ((viewId == R.id.prev) || (viewId == R.id.next)) {

				// If the current playlist is active, let the service skip.
				if (isPlaylistActive()) {
					// isPlaylistActive is true only when audioService is non-null, so the service
					// is dereferenced only in this branch.
					if (viewId == R.id.prev) {

						// Notify the service that the user chose to skip to the
						// previous track.
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(prevIntent);
					} else {

						// Notify the service that the user chose to skip to the
						// next track.
						Intent nextIntent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(nextIntent);
					}
				}

				// If there is a valid playlist, move its current track.
				else if (playlist != null) {
					// Without an active service playlist, only the displayed pointer moves.
					// Nothing starts playing.
					if (viewId == R.id.prev) {
						playlist.previous();
					} else {
						playlist.next(PlaylistTrigger.MANUAL);
					}

					// Tell the adapter to refresh the UI.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				// Notify the user that there is no playlist available.
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			// If the shuffle box was clicked, toggle the shuffle mode setting.
			else if (viewId == R.id.indicator_shuffle_box) {
				// The toggle reads the persisted mode, not the playlist's, so it follows what the
				// icon shows.
				if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(PlaybackOrder.SHUFFLE,
							"Shuffle is on.");
				} else {
					setPlaylistMode(PlaybackOrder.SEQUENTIAL,
							"Shuffle is off.");
				}
			}

			// If the repeat box was clicked, cycle it to the next setting.
			else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							"Repeating current song.");
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							"Repeating all songs.");
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Responds to the selection of a context menu item.
	 * 
	 * @param item
	 *            The selected menu item.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		// Initialize.
		boolean result;

		// If there is an item, it was actually pressed.
		if (item.getItemId() != -1) {
			// The item id holds the raw list position set in onCreateContextMenu. Adding
			// listOffset here turns it into a playlist index.
			int position = listOffset + item.getItemId();

			// Handle the event based on its group ID.
			switch (item.getGroupId()) {

			// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19
			// cache and playback actions. The enabled flags are checked again when an item is
			// chosen.
			case 1:
				if (ringtoneEnabled) {

					// The user wants to set the selected item as the ringtone.
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationEnabled) {

					// The user wants to set the selected item as the
					// notification sound.
					setAsRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmEnabled) {

					// The user wants to set the selected item as the alarm
					// sound.
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (shareEnabled) {

					// Share the selected track.
					Intent intent = null;
					if (playlist != null) {

						// Get the selected item if it exists.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {

							// Build the now playing text.
							String nowPlaying = buildNowPlayingText(audioItem);
							// An empty text, when the item has no title and no URI, falls back to
							// the activity title.
							if (nowPlaying.length() == 0) {
								String categoryTitle = ActionBarHelper.getActivityTitle(
										this, activeListIndex);
								String listeningToText = getString(R.string.listening_to);
								nowPlaying = listeningToText + " "
										+ categoryTitle;
							}

							// Build the intent.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}

					// If there is no playlist, notify the user.
					else {
						Toast.makeText(this,
								R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:

				// If the playlist is valid, use it to get the selected track
				// information.
				if (playlist != null) {

					// Get the selected item.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						// Show the UI.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Downloads are requested only for cacheable items that are not live streams. 11 plays
			// when done, 12 only downloads.
			case 11:

				// Download the selected item and play it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable() == true)
							&& (audioItem.getTrackType().isLiveStream() == false)) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.getUri(),
									false, true);
						} else {
							// Without a bound cache service, the download is started through an
							// intent carrying the same URI and autoplay flag.
							Intent intent = new Intent(
									"com.cytatix.ringtones.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
							intent.putExtra(
									"com.cytatix.ringtones.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.cytatix.ringtones.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			case 12:

				// Download the selected item without playing it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable() == true)
							&& (audioItem.getTrackType().isLiveStream() == false)) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.getUri(),
									false, false);
						} else {
							Intent intent = new Intent(
									"com.cytatix.ringtones.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
							intent.putExtra(
									"com.cytatix.ringtones.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.cytatix.ringtones.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case 13:

				// Cancel the download of the selected item.
				if ((playlist != null) && (audioCacheService != null)) {
					// Cancelling needs a bound cache service. Otherwise the choice is ignored.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			// Start playing the selected track.
			case 14:
				// Groups 14 and 15 both play the track at the selected position.
				playTrackAt(position);
				break;

			case 15:
				playTrackAt(position);
				break;

			// Pause (16) and stop (17) act only when the selected row is the current track of the
			// service's playlist.
			case 16:

				// Pause the selected track if it is the current one.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutomatic(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:

				// Stop the selected track if it is the current one.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutomatic(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case 18:

				// Reset the count of the selected track.
				if ((audioService != null) && (playlist != null)) {
					boolean updateUi = false;
					// For the current track the service count is reset as well. Other rows reset
					// only the cache service count.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutomatic(false);
						audioService.setCount(0);
						if (audioCacheService != null) {
							audioCacheService.setCount(
									playlist.getItemUri(position), 0);
						}
						updateUi = true;
					} else if (audioCacheService != null) {
						audioCacheService.setCount(playlist.getItemUri(position), 0);
						updateUi = true;
					}
					if (updateUi) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Without a bound cache service, the delete goes out as an intent with the URI.
			case 19:
				if (playlist != null) {

					// Delete the cached file of the selected item.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.cytatix.ringtones.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							intent.putExtra(
									"com.cytatix.ringtones.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			// Treat it as not handled.
			default:
				// Unknown groups return straight away, bypassing the result = true below.
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		// Return the result.
		return result;
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on.
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState. Note: Otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Execute default behavior.
		super.onCreate(savedInstanceState);

		// Apply the layout.
		setContentView(R.layout.audio_list);

		// Inflate the music player controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View viewsInflated = stub.inflate();
			if (viewsInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// If the play button is not already obtained, get it from the UI.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// If the play button was found...
		if (playButton != null) {

			// Register a listener for click events.
			playButton.setOnClickListener(this);
		}

		// If the pause button is not already obtained, get it from the UI.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// If the pause button was found...
		if (pauseButton != null) {

			// Register a listener for click events.
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// Find the index of this activity in the navigation list.
		if (activeListIndex == -1) {
			// The array holds class names relative to the package. -1 remains when this class is
			// not listed.
			int position = -1;
			String[] activityClassNames = getResources().getStringArray(
					R.array.activity_classes);
			String currentActivityClassName = getClass().getName();
			String packageName = getPackageName() + ".";
			for (int i = 0, len = activityClassNames.length; i < len; i++) {
				if (currentActivityClassName.equals(packageName
						+ activityClassNames[i])) {
					position = i;
					break;
				}
			}
			activeListIndex = position;
		}
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {

			// Configure the action bar.
			ActionBarHelper.configure(actionBar, false);

			// Get and verify the active list index.
			int activityIndex = activeListIndex;
			// assertTrue throws an AssertionFailedError when the class was not found in the
			// navigation list.
			Assert.assertTrue(activityIndex >= 0);

			// If the action bar is valid...
			if (actionBar != null) {

				// Get a themed context.
				Context themedContext = actionBar.getThemedContext();

				// Get the navigation list contents.
				ArrayAdapter<CharSequence> adapter = ArrayAdapter
						.createFromResource(themedContext,
								R.array.activity_titles,
								R.layout.sherlock_spinner_dropdown_item);

				// Specify a dropdown layout style.
				adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

				// Set up the spinner as a list navigation item.
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

				// Set up a listener to handle selections.
				actionBar.setListNavigationCallbacks(adapter,
						new NavigationCallback(themedContext, activityIndex,
								actionBar));
			}
		}

		// Assign a context menu to the list.
		ListView listView = getListView();
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// Get the background image from the UI.
		backgroundImage = (ImageView) findViewById(R.id.background_image);

		// If the background image is valid...
		if (backgroundImage != null) {

			// Assign the image.
			backgroundImage.setImageResource(R.drawable.audio35518_background_image);
		}

		// Adjust the frosting to change the tint of the background image.
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}

		// Restore instance state, if it exists.
		boolean refreshPlaylist = false;
		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {

			// Update track info state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A track whose info was being fetched forces the playlist file to be reloaded
				// with max age 0.
				refreshPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Update UI state.
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the playlist manager is not loading the playlist...
		if (Audio35518_PlaylistManager.isLoading(this) == false) {

			// If the playlist can be expanded, load it from the file.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {

				// Determine the maximum age of the file.
				needRefreshAction = true;
				// 0L is used when track info was showing or being fetched.
				long maxAge = (showingTrackInfo || refreshPlaylist) ? 0L
						: DateUtils.DAY_IN_MILLIS;

				// Tell the playlist manager to load the file asynchronously.
				requestPlaylistLoad(maxAge);
			}

			// Otherwise build the playlist directly.
			else {

				// Initialize the playlist.
				playlist = new PlaylistBuilder(this)
						.setPath("Audio35518/playlist_314410_286128_35518")
						.setContext(this).setType(PlaylistType.AUTOMATIC)
						.setPlaybackOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setActivityClassName(getClass().getName()).build();

				// Make the playlist available to the list view.
				bindListAdapter(listView);
			}
		}

		// If the playlist is being loaded, wait for it.
		else {
			// While a load is already running, its broadcast supplies the playlist. Only a fresh
			// start recomputes the flags, because recreation restored them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// If an expand is in progress, the progress stays visible across recreation.
			if (Audio35518_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Tell the volume control to modify music volume when changed.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this);
		TrackingHelper.init(this);
	}

	/**
	 * Builds the context menu for a list item.
	 * 
	 * @param menu
	 *            The context menu that is being built
	 * @param view
	 *            The view for which the context menu is being built
	 * @param contextMenuInfo
	 *            Extra information about the item for which the context menu
	 *            should be shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
		// The menu item id stores the raw position without listOffset, because
		// onContextItemSelected adds the offset.
		int position = menuInfo.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the position yields an item. The other entries
				// depend on the enabled flags.
				menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, menuInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, menuInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, menuInfo.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates dialog windows to inform the user or request action
	 * 
	 * @param id
	 *            An integer that identifies which dialog to create
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Initialize.
		Dialog dialog = null;

		// Handle according to type.
		switch (id) {
		// Dialog ids: 0 comes from DialogFactory, 2 shows the track info, and 3 is the progress
		// shown while the info loads.
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;

		case 2:

			// Assign the layout.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);

			// Build the alert dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(R.string.ok,
					new ClickDismissListener(this));
			builder.setOnCancelListener(new CancelDismissListener(this));
			AlertDialog infoDialog = builder.create();
			if (infoDialog != null) {
				dialog = infoDialog;
			}
			break;

		// The task itself starts in onPrepareDialog, which runs every time dialog 3 is shown.
		case 3:
			ProgressDialog taskDialog = new ProgressDialog(this);
			dialog = taskDialog;
			if (taskDialog != null) {
				String text = getString(R.string.getting_track_info);
				taskDialog.setMessage(text);
				taskDialog.setIndeterminate(true);
				taskDialog
						.setOnCancelListener(new CancelTaskListener(this));
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		// Return the result.
		return dialog;
	}

	/**
	 * Initializes the contents of the activity's options menu. This is called
	 * only once, the first time the options menu is displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Initialize.
		MenuInflater inflater = getSupportMenuInflater();

		// Assign the default menu.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If a share action provider may be displayed...
		if (shareProviderEnabled) {

			// Assign the share action provider.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(buildShareIntent());
			}
		}

		// Otherwise remove the share item.
		else {
			menu.removeItem(R.id.share);
		}

		// Assign the preferences menu.
		inflater.inflate(R.menu.default_options_menu, menu);

		// Add refresh button to the action bar.
		if (needRefreshAction) {

			// Assign the refresh item.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// refreshMenuItem is assigned before showRefreshProgress, so a deferred progress is
			// attached and the flag is cleared.
			if (progressVisible) {

				// Show the progress indicator at the position of the refresh
				// menu item.
				showRefreshProgress();
			}
		} else {
			// With no refresh item, showRefreshProgress and hideRefreshProgress only change the
			// flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Performs final cleanup before an activity's destruction.
	 */
	@Override
	protected void onDestroy() {

		LifecycleHelper.onDestroy(this);

		// Perform the default action.
		super.onDestroy();

		// If the track info task is running, stop it.
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the task, and the field is cleared so no result is tied
			// to this instance.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Clear the track.
		trackInfoItem = null;

		// Allow the service reference to be garbage collected.
		audioService = null;

		// Allow the background image to be garbage-collected.
		if (backgroundImage != null) {
			// Both drawables are cleared so the background bitmap is no longer referenced by the
			// view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Called when a list view item is clicked. Responds to a click on a list
	 * element.
	 * 
	 * @param list
	 *            The ListView where the click happened
	 * @param view
	 *            The view that was clicked within the ListView
	 * @param position
	 *            The position of the view in the list
	 * @param id
	 *            The row id of the item that was clicked
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		int index = listOffset + position;
		// Negative indexes, from a negative listOffset, are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Called when an options menu item is clicked. Returns true if the event
	 * is handled.
	 * 
	 * @param item
	 *            A MenuItem object corresponding to the selected option
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Initialize. Set default return value.
		boolean handled = false;

		// Determine which menu item was pressed and handle it.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// The scroll position is saved first so bindListAdapter can restore it after the expanded
		// playlist arrives.
		case R.id.refresh:

			// Save the list position.
			saveListPosition();

			// Expand all saved items using the playlist manager.
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;

		// The shuffle items leave handled false, so ActionBarHelper and super also receive them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaybackOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat items are handled only while a playlist exists. Otherwise they fall
			// through to the default handling.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track_available,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Execute default behavior if the item was not handled.
		if (handled == false) {
			// ActionBarHelper is asked first. super runs only if it returns false.
			handled = ActionBarHelper.handleOptionsItem(this, item)
					|| super.onOptionsItemSelected(item);
		}

		// Return the result.
		return handled;
	}

	/**
	 * Preserves the state of the activity component.
	 */
	@Override
	protected void onPause() {

		LifecycleHelper.onBeforePause();
		LifecycleHelper.onPause(this);

		// Perform default processing.
		super.onPause();

		// Save the list state.
		saveListPosition();

		// Reset the configurationChanging flag.
		configurationChanging = false;
	}

	/**
	 * Prepares or refreshes state-specific dialog contents.
	 * 
	 * @param id
	 *            An integer that identifies which dialog to prepare
	 * @param dialog
	 *            The dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For each field, a non-empty value shows its heading, line and text. An empty or null
		// value hides all three.
		if (id == 2) {

			// If the dialog contents will be displayed...
			if (showingTrackInfo) {

				// Check for null members.
				if (trackInfoView != null) {

					// Set the title.
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null)
								&& (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.no_title));
						}
					}

					// Set the artist.
					View headingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View lineView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView valueView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null)
							&& (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoArtist);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}

					// Set the album title.
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					valueView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null)
							&& (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoAlbum);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}

					// Set the year.
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					valueView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoYear);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}

					// Set the Shoutcast information.
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					valueView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoShoutcast);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}

					// Set the description.
					headingView = trackInfoView
							.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					valueView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoDescription);
							valueView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has been laid out.
							if (scrollView != null) {

								// Restore the scroll position.
								scrollView.post(new ScrollRunnable(this,
										scrollView));
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {

			// If there is a valid track...
			AudioItem item = trackInfoItem;
			if (item != null) {

				// If the track is a live stream...
				if (item.getTrackType().isLiveStream()) {
					// Live streams are queried remotely, assets through a file descriptor, and
					// other items as streams.
					trackInfoItem = item;
					StatusDialogUpdater statusUpdater = new StatusDialogUpdater(
							this, item);
					RemoteTrackInfoLoader remoteTask = new RemoteTrackInfoLoader(
							statusUpdater);
					trackInfoTask = remoteTask;
					remoteTask.execute(item.getUri());
				} else {
					trackInfoItem = item;
					MetadataDialogUpdater updater = new MetadataDialogUpdater(
							this, item);
					boolean local = item.isAsset();
					if (local) {
						MetadataTask localTask = new MetadataTask(updater);
						trackInfoTask = localTask;
						try {
							String path = item.getUri();
							// While recreation reloads the playlist, the folder is the one it is built from.
							String folder = (playlist != null) ? playlist.getFolder()
									: "Audio35518/playlist_314410_286128_35518";
							if ((folder != null) && ("".equals(folder) == false)) {
								// Asset paths are relative to the playlist folder. For example,
								// folder "f" and uri "a.mp3" give "f/a.mp3".
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							localTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							// When the asset cannot be opened, the task state is cleared and the
							// info is shown through ShowTrackInfoRunnable instead.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackInfoRunnable(this,
										item));
							}
						}
					} else {
						StreamTrackInfoLoader streamTask = new StreamTrackInfoLoader(
								updater);
						trackInfoTask = streamTask;
						streamTask.execute(item.getUri());
					}
				}
			} else {
				// With no track selected, the error runnable is posted rather than starting a
				// task.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called before the options menu is shown. Checks the current shuffle and
	 * repeat mode items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Initialize.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = null;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// The checked item follows the persisted mode, matching the icons.
				menuItem = subMenu
						.findItem(getPlaylistMode() == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		subMenu = null;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				// Unknown modes check the "off" item.
				switch (getRepeatMode()) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Return the default action.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads or expands the playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If necessary, expand all saved items using the playlist manager.
		if (playlistExpandable) {

			LifecycleHelper.onRestart();

			// Expand the playlist if it has been expanded before.
			PlaylistStatus status = Audio35518_PlaylistManager.readStatus(this);
			// An expanded playlist is expanded again. A saved one is reloaded if it is under 24
			// hours old. Other statuses do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}

			// If the playlist has been saved, reload it.
			else if (status == PlaylistStatus.SAVED) {

				// Reload the playlist.
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Restores the state of the activity component.
	 * 
	 * @param savedInstanceState
	 *            The Bundle object that was passed to onSaveInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The state is applied in onResume and then cleared, so it is restored only once.
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the list state, if it exists.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Updates activity components when the component is about to be viewed by
	 * the user.
	 */
	@Override
	protected void onResume() {

		// Perform default processing.
		super.onResume();

		// Restore state, if necessary.
		if (listState != null) {
			// This runs after bindListAdapter may have restored the scroll from preferences, so
			// the saved list state wins.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	/**
	 * Called when the activity is destroyed due to a configuration change.
	 * 
	 * @return The saved state object.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The flag stays true only until the next onPause.
		configurationChanging = true;
		return (super.onRetainNonConfigurationInstance());
	}

	/**
	 * Preserves the running state of the activity.
	 * 
	 * @param outState
	 *            The Bundle object that will contain the instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Perform default processing.
		super.onSaveInstanceState(outState);

		// Save the list state.
		listState = getListView().onSaveInstanceState();
		// The state is kept in the field as well as in the bundle.
		outState.putParcelable("listState", listState);

		// Save track info state.
		if (trackInfoItem != null) {
			// The item is saved only while set. onCreate treats its presence as "reload the
			// playlist".
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog view exists. Otherwise the last stored
		// value is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save UI state.
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service if needed, registers the broadcast receivers
	 * and refreshes the player controls.
	 */
	@Override
	protected void onStart() {

		// Execute default behavior.
		super.onStart();

		LifecycleHelper.onStart(this);

		// Select this activity in the navigation list.
		ActionBar bar = getSupportActionBar();
		int index = activeListIndex;
		if (bar != null) {
			// The index must be the value resolved in onCreate.
			bar.setSelectedNavigationItem(index);
		}

		// Refresh the preference value.
		playbackSource = PodcastPreferences.getPlaybackSource(this);

		// If necessary, bind the playback service.
		if ((serviceBound == false) && (bindRequested == false)) {
			// Both flags are reset in onStop, so each start binds once.
			bindRequested = true;
			Intent intent = new Intent(
					"com.cytatix.ringtones.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.cytatix.ringtones.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for playback service events.
		if (audioReceiver == null) {
			// Each receiver is registered only when its field is null. onStop unregisters it and
			// sets the field back to null.
			IntentFilter filter = new IntentFilter(
					"com.cytatix.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.cytatix.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cytatix.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.cytatix.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.cytatix.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Register for ringtone events.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cytatix.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cytatix.ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for playlist manager events.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cytatix.ringtones.Audio35518.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refresh the UI.
		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist if needed, unbinds the playback service and
	 * unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop() {

		// Perform default processing.
		super.onStop();

		// If necessary, save the playlist to a file.
		if (playlistExpandable
				&& (Audio35518_PlaylistManager
						.isSaving(this) == false)) {
			// The playlist is not saved again while a save is already running.
			savePlaylistToFile();
		}

		// If necessary, terminate the background task.
		cancelCacheRefresh();

		// If necessary, unbind the playback service.
		if (serviceBound) {
			// bindRequested is reset together with serviceBound so the next onStart binds again. A
			// bind still pending without serviceBound set is not undone here.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister broadcast receivers.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Allow these members to be garbage-collected.
		trackTitleView = null;
		// Both views are looked up again on next use. refreshPlaybackUi then also rewrites the
		// title.
		seekBar = null;

		// Stop the refresh progress indicator.
		hideRefreshProgress();

		LifecycleHelper.onStop();
	}

	/**
	 * Called when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

}
