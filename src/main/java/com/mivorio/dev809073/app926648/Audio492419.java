/*
 * Shows a track list built from array resources, plays it through a bound AudioService and tracks
 * each track's download state through a bound AudioCacheService. Non-expandable resources are
 * turned into the playlist right away. Expandable ones are loaded, expanded and saved in the
 * background by Audio492419_PlaylistManager, which reports back by local broadcast, and the result
 * is handed to the player through syncWithService. Local broadcasts from the player update the
 * seek bar, times, title and play/pause buttons, but only while the service holds this screen's
 * list. Shuffle and repeat choices persist in shared preferences. Each row's context menu offers
 * track info, sharing, caching, and setting the track as a ringtone, notification or alarm sound
 * after a chain of permission checks.
 */
package com.mivorio.dev809073.app926648;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list. That is why refreshPlaylistView passes this three times to
 * the PlaylistAdapter constructor. Group and item ids added to row context menus come back through
 * onContextItemSelected.
 */
public class Audio492419 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper declared below, using the fixed key
        // "material" together with this activity.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string array resource, so the list can
        // change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this screen shares one helper object.
     */
    private static MivorioActivity.ParentReachability activityHelper = new MivorioActivity.ParentReachability();

    // The app label's string id, for the share text
    int appLabelId = -1;

    /**
     * Preference keys
     */

    // Main activity prefs keys
    private static final String PREFS_KEY = "com.mivorio.dev809073.app926648.AudioActivity";
    /**
     * The shuffle and repeat mode names are stored under these keys in the PREFS_KEY file opened
     * by getPrefs. That file is separate from the getPreferences file that holds the list position
     * keys below.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // List position and player state keys
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * savePosition writes these two keys next to LIST_INDEX_KEY in the activity's getPreferences
     * file. The values are the playlist's playback state name and its current index.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // SetRingtoneService keys
    private static final String AUDIO_ITEM_KEY = "com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra keys for the intent that setAsSound sends to SetRingtoneService. They carry the chosen
     * AudioItem, the playlist folder and a RingtoneManager type constant.
     */
    private static final String AUDIO_FOLDER_KEY = "com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_KEY = "com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Local broadcast actions that SetRingtoneReceiver is registered for in onStart and
     * unregistered from in onStop.
     */
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.mivorio.dev809073.app926648.SetRingtoneService.ERROR";

    /**
     * -1 means no set-as-sound request is in progress. pendingTrackIndex holds the playlist
     * position of that request, as passed to requestWriteSettingsPermission and
     * requestRingtonePermission.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;


    /**
     * Set only by onToolbarSwatchReady, which also paints the music controls background with it.
     */
    private int toolbarColor;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the text of the previous one instead of queuing a second toast.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These tints apply until applyThemeColors runs at the end of onCreate. Play, pause, prev,
     * next, title and times use iconColor; the shuffle and repeat indicators use indicatorColor.
     */
    private int iconColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStart checks both so it does not bind twice while a connection is
     * pending, and onStop checks both so it unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries in onCreateItemContextMenu and the matching cases
     * in onContextItemSelected. shareActionEnabled decides whether the toolbar share item stays in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * This is the last text passed to setTrackTitle, kept even when the title view is missing. It
     * is saved in the instance state. It is compared with the no_track string to decide whether
     * the title may be blanked or replaced.
     */
    private String statusText;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by the blink runnable on each run, so successive runs alternate between showing and
     * hiding the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread, so runnables posted by showTrackInfo and onPrepareDialog
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable hides or shows the current time view and then flips blinkVisible. Each run by
     * the controller therefore toggles it, which makes the elapsed time flash while playback is
     * paused. stopBlinking stops the controller and forces the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            // The visibility is applied from the flag before the flag is flipped. Starting from
            // false, the first run hides the time and the second shows it again.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the toolbar refresh action. It is null until onCreateOptionsMenu finds it, and stays
     * null when needRefreshAction is false and the item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made before the menu existed. onCreateOptionsMenu
     * replays it, and it survives rotation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. It decides whether the refresh menu item is kept, and it
     * is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track resources can be expanded by the playlist manager. Expandable lists are
     * loaded, refreshed and saved through Audio492419_PlaylistManager; other lists are built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * pendingAutoPlay is only ever cleared in this class. When set, the first track would be
     * played once the service is available.
     */
    private boolean pendingAutoPlay;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, either in onServiceConnected or in refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the seek bar and elapsed time from the player's position, then reschedules itself
     * every 1000 ms for as long as the service reports playing. Once playback pauses or stops, the
     * chain ends until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable may still be queued after onDestroy clears audioService, so it exits
            // quietly in that case.
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getPosition();

                // A position of -1 means the player has none to report, so the time text falls
                // back to 0:00 instead of a formatted -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Rescheduling only while playing keeps a paused player from polling every second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Receives the player's local broadcasts for state, position, now-playing text and errors. It
     * is registered in onStart and unregistered in onStop. Every broadcast is ignored unless
     * isPlaylistPlaying shows that the service holds this screen's list, so playback of another
     * list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only update the player controls while this activity's playlist is the one in the service
            if (!isPlaylistPlaying()) {
                return;
            }

            // The state travels as an enum constant name. PlaybackState.valueOf throws for a
            // missing or unknown name, so the sender must use the constant names exactly.
            if ("com.mivorio.dev809073.app926648.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.STATE");
                intent.getIntExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);

                switch (playbackState) {
                    // Preparing resets the bar and time to zero and already shows the pause
                    // button, so the controls look busy while the track is being prepared.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused keeps the current position shown and starts the blinker so the
                    // elapsed time flashes. The blinker stops again on Preparing, Playing or
                    // Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // onStop drops the cached seek bar, so a Stopped broadcast arriving before
                    // updatePlaybackUi runs looks the view up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared on stop unless it already shows the no_track text.
                        // This keeps the no-track message in place once it has been set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the row of the current track
                // reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev809073.app926648.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the seek bar and elapsed time change. The extra defaults to 0 when absent,
                // which moves the bar to the start.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev809073.app926648.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }

            } else if ("com.mivorio.dev809073.app926648.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While the player is stopped, real
                // text is blanked unless the title already shows no_track, matching the Stopped
                // case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev809073.app926648.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev809073.app926648.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A broadcast without a message leaves
                // the title unchanged.
                String errorString = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Redraws the rows, which show each track's cache state, whenever a cache record changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService set and error actions and unregistered in
     * onStop, the same as the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {

            } else if (RINGTONE_ERROR_ACTION.equals(action)) {

            }
        }
    }

    /**
     * cacheService is set only by cacheConnection and stays set after a disconnect. cacheBound
     * tracks the connection itself. Context menu actions fall back to sending intents to
     * AudioCacheService when cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheServiceHandle;

    /**
     * The most recently started reconciliation task. onStop cancels it so a background run does
     * not outlive the screen's bindings.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Runs in the background to bring the cache records for this playlist in line with the caching
     * preference and the files on disk. It also starts queued preloads and keeps the playing
     * track's status current. The result is a Boolean telling onPostExecute whether any record
     * changed, so the list is redrawn only when needed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it immediately. The
         * task reads the activity's playlist and services directly from its worker thread.
         */
        Audio492419 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Set by every branch that writes a flag or status, so that even one changed record
            // triggers a redraw.
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both network preferences are read once per run, so a change made during the loop
                // takes effect on the next run.
                boolean caching = NetworkPrefs.allowCaching();
                boolean preloading = NetworkPrefs.allowPreloading();

                // With the player bound, the loop also handles preloading and playing states.
                // Without it, only the downloaded flags and DOWNLOADED status are reconciled.
                if (activity.audioService != null) {
                    // If this playlist is currently active, then we can prioritize the current track
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a list the service is not playing, AudioItem.empty() stands in for the
                    // current item, so isSameAs below never marks any row as current.
                    AudioItem currentItem = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();

                    // Checking isCancelled on each pass lets onStop's cancel end a long list
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only URLs that already have a cache record are reconciled. Tracks never
                        // cached are skipped, apart from the current-item update at the bottom of
                        // the loop.
                        if (activity.cacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A record flagged as downloaded stays flagged only while caching is
                            // allowed and its file exists. For example, caching switched off or a
                            // deleted file clears the flag.
                            if (cacheItem.downloaded) {
                                if (caching && activity.isCachedFile(url)) {
                                } else {
                                    // Has been flagged, but no caching now (or file does not exist). Clear flag.
                                    activity.cacheService.setItemFlag(url, false);

                                    modified = true;
                                }

                            } else {
                                // An unflagged record in the DOWNLOADED state is repaired. If
                                // caching is on and the file is present it is flagged; otherwise
                                // its status is reset to NONE. Either way modified becomes true.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFile(url)) {
                                        // Not flagged, but caching should be in use. Flag it.
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // No caching, and not flagged. Reset status to NONE
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // With preloading allowed, download is called for every queued,
                            // downloadable, non-live item the loop meets, not just the first.
                            if (preloading && itemState == CacheItem.CacheState.QUEUED) {
                                // Start the next preload item
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.cacheService.download(item.url);
                                }

                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the current item of the list the service holds.
                                // Marks left behind by an earlier track are cleared this way.
                                if (!isActivePlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                    modified = true;
                                }
                            }
                        }

                        // Make sure the active item's state is up to date
                        if (isActivePlaylist && isCurrentItem) {
                            // The current track's status is rewritten on every run: STREAMING or
                            // PLAYING by the service's isStreaming, or PAUSED. In any other player
                            // state it is left as it is.
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(url,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);

                                modified = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                modified = true;
                            }
                        }
                    }

                    // No current audio service, so we can just review the cache regarding this playlist
                } else {
                    // Runs when no player is bound. It repeats only the flag reconciliation above;
                    // preloading and playing states are left untouched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.cacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                // This is the negation of the first branch's keep condition: a
                                // flag is cleared whenever caching is off or the cached file is
                                // missing.
                                if (!caching || !activity.isCachedFile(url)) {
                                    activity.cacheService.setItemFlag(url, false);

                                    modified = true;
                                }

                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFile(url)) {
                                        // Not flagged, but caching should be in use. Flag it.
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // No caching, and not flagged. Reset status to NONE
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }


            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so the generic Object result can carry the flag to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean modified = (Boolean) o;

            // A cancelled run, a run with no changes, or a missing view skips the redraw.
            // onPostExecute runs on the main thread, so touching the adapter here is allowed.
            if (!this.isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the player binding made in onStart and playTrack. On connect it refreshes the
     * controls, restarts the pause blink, shares or adopts the playlist, plays any auto-play track
     * and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service. get() may return null, which the later
            // checks on audioService allow for.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.service.get();
            serviceBound = true;

            // Update the activity
            updatePlaybackUi();

            // The controls were already refreshed just above; this block only restarts the blink
            // when the service is paused on this screen's list.
            if (audioService != null) {
                // Start the blinking if the current player is paused
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState s = audioService.getPlaybackState();

                    if (s == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Share our playlist with the service
            if (playlist != null && audioService != null) {
                // If the service has no tracks, it takes this screen's list. If it already holds
                // an equivalent list, the activity adopts the service's own instance so both share
                // one object. A different list, from another screen, is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist. Assign our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    // After this swap the adapter is pointed at the service's instance too, so
                    // rows show the service's current index and state.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play index takes precedence over pendingAutoPlay. Both are
                // cleared once used, so a later reconnect does not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are read back from preferences rather than the service, so the saved
            // choice is what the user sees.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to its data file, a second data file is preloaded,
     * and a reconciliation task is started now that cacheService is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.service.get();
            cacheBound = true;

            // switchTo runs before preload, so the preload applies to the file that is active
            // after the switch.
            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audio492419_cache.dat");

            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio492419.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            cacheServiceHandle = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis along
     * with the file name. The answer arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final String playlistFile = "Audio492419_playlist.json";

        Intent intent = new Intent("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.LOAD",
                null, this, Audio492419_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The intent carries only the file name. The playlist itself is handed over through the
     * manager's static setCurrentPlaylist, which must be called before startService so the service
     * finds it when it runs.
     */
    private void savePlaylist() {
        final String playlistFile = "Audio492419_playlist.json";

        Intent intent = new Intent("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.SAVE",
                null, this, Audio492419_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", playlistFile);
        Audio492419_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    /**
     * Installs newPlaylist in the service. When the service was playing an equivalent list, its
     * current index is carried over. It returns early without touching the service when the
     * service is playing an unrelated list.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // Callers assign playlist = newPlaylist first, so this equals check compares the
            // service's list with the new list. The index recovery below runs only when they
            // differ.
            if (!servicePlaylist.equals(playlist)) {
                // Service playlist is not the current playlist.
                // Only sync when the new playlist is the service's playlist.

                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return; // New playlist is not the service's playlist; don't sync
                }

                int currentIndex = servicePlaylist.getCurrentIndex();

                // The index is recomputed when it is unset or no longer points at the service's
                // current item. The search is by item, then by URL. For example, if the playing
                // track sat at index 4 and the new list has its URL at index 2, the new list's
                // current index becomes 2.
                if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // The service's current item has changed.
                    // Determine the new current index.

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null) {
                        currentIndex = newPlaylist.indexOf(current);

                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUrl(current.url);
                        }

                    } else {
                        currentIndex = -1;
                    }
                }

                // An invalid result, including -1 when the track has vanished, leaves the new
                // list's own current index unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The playback state is copied so the rows and the state saved by savePosition match
            // the player.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached whenever the service is bound and newPlaylist is not null, unless the early
        // return above fired. The start index is reset to 0 with every hand-over.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Starts a background expansion of the track resources. A template playlist carrying the
     * current modes and id is passed through setCurrentPlaylist, and the intent carries the four
     * resource array ids. The manager saves after expanding and announces PLAYLIST_EXPANDED, which
     * stops the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent expandService = new Intent("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio492419_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio492419/playlist_926648_809073_492419";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the activity's class name, the same id the non-expandable path in onCreate
        // uses, so lists built either way carry the same id.
        expander.id = this.getClass().getName();

        Audio492419_PlaylistManager.setCurrentPlaylist(expander.build());

        expandService.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492419_track_files);
        expandService.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492419_track_titles);
        expandService.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492419_track_descriptions);
        expandService.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492419_track_types);

        expandService.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", "Audio492419_playlist.json");
        // Because the manager saves the result itself, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        expandService.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandService);

        startRefreshAnimation();
    }

    /**
     * If the menu already exists, the refresh item's action view is expanded now. Otherwise the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start an animation that
     * is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded or expanded lists replace the current one,
     * take the saved modes, go to the service and the view, and loaded ones are saved again. A
     * failed load falls back to expanding, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so isSameAs compares the service's list
                // with the old list. A bound service with no list also counts as continuing.
                boolean continuePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences, not from the loaded file, so the user's latest
                // choice wins over the saved one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio492419_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeat();
                    // The loaded list is saved straight back, so the modes just applied are
                    // written to the file.
                    savePlaylist();

                    // The service gets the new instance again with its start index reset.
                    // syncWithService may already have installed it.
                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // Start the blinking if the current player is paused
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState s = audioService.getPlaybackState();

                            if (s == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                }

            } else if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resources, which also
                // starts the refresh animation.
                expandPlaylist();

            } else if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, except that no save follows, since the
                // expansion was told to save itself. The animation stops even when no playlist
                // arrived.
                boolean continuePlaying = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio492419_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeat();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum constant name. valueOf throws if the manager sends a name
                // PlaylistStatus does not define.
                String status = intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        // Only an expansion error affects the UI, by stopping the refresh spinner
                        // that expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns false without a bound cache service or for a null or empty URL.
     */
    private boolean isCachedFile(String url) {
        if (cacheService == null || url == null || url.length() == 0) {
            return false;
        }

        // The cache service maps the URL to a local path; only the file's existence is checked,
        // not its size or completeness.
        File file = new File(cacheService.getCachedPath(url));
        return file.exists();
    }

    /**
     * The track info fields are filled by showTrackInfo, saved and restored through the instance
     * state, and written into the info dialog by updateTrackInfo.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The track whose info is being fetched. Saved in the instance state; when restored, onCreate
     * treats the screen as showing track info and onPrepareDialog(3) starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata, asset or artwork fetch. It is cancelled by the progress dialog's
     * cancel listener or in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * The info dialog's scroll offset. onSaveInstanceState records it and updateTrackInfo scrolls
     * back to it.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog(2) fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String getEventName() {
        String type = "Audio".toLowerCase();
        return (type + "_event");
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        String eventName = getEventName();
        String name = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position;
     * onContextItemSelected reads both back. For row 5, the entries are (6,5) info, (1,5)
     * ringtone, (2,5) notification, (3,5) alarm and (4,5) share, each present only if enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is added only for a real item; a null item gets the generic header
            // and only the sound and share entries.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasTelephony also returns true when no TelephonyManager is available, so the ringtone
        // entry is hidden only on devices that report no phone type.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492419_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the controls and list and restores the saved instance state. It then builds the
     * playlist or starts loading it, sets the volume stream, adds the content ad, records the
     * display rotation and applies the theme colors. Service binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all four receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492419_activity_title);

        // The controls layout is supplied through a ViewStub; it is inflated here so the button
        // lookups below can find its views.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout gives its root instead of assigning a new
            // one.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflated = musicControlsStub.inflate();

            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code calls methods on recyclerView
        // without checking it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label id has not been looked up yet.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Restoring the instance.
        boolean restoringTrackInfo;
        // Restores the track info state, the status text and the refresh and expandability flags.
        // Without saved state, nothing is being restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // lastBadUrl is restored under the same LastBad7Html key that onSaveInstanceState
            // writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A fetch that was still running when the state was saved also counts as showing track
            // info, so the playlist load below uses an age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");

            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored from the saved status text before any service connects, so the
            // title does not flash empty.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack selects a track to start once the player connects, and -1 means none.
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is not already busy, this run decides the source: an expandable list is
        // loaded with a max age, and any other list is built in place from the resource arrays. If
        // a load or expand is in flight, for example after rotation, its broadcast will deliver
        // the list.
        if (!Audio492419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492419_track_types,
                    R.array.Audio492419_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long timeSinceLastRefresh;
                if (showingTrackInfo || restoringTrackInfo) {
                    timeSinceLastRefresh = 0L;  // Make sure we don't refresh until they quit viewing.
                } else {
                    timeSinceLastRefresh = DateUtils.DAY_IN_MILLIS;   // Only refresh after a day
                }

                loadPlaylist(timeSinceLastRefresh);

            } else {
                // Non-expandable lists are built synchronously with the saved modes and the
                // class-name id and shown at once. They are never written to the JSON file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio492419/playlist_926648_809073_492419";
                Playlist.PlaylistExpander tracks = expander.setTracks(this,
                        R.array.Audio492419_track_files,
                        R.array.Audio492419_track_titles,
                        R.array.Audio492419_track_descriptions,
                        R.array.Audio492419_track_types);
                tracks.creationMode = Playlist.CreationMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }

        } else {
            // The flags are computed only on a fresh start; after rotation they were restored from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492419_track_types,
                        R.array.Audio492419_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh spinner for an expansion that survived a configuration change.
            if (Audio492419_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdHelper.addContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        //
        // Record the current rotation
        //

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored as the Display rotation constant; -1 stays if no
            // display is available.
            displayRotation = display.getRotation();
        }

        // -1 equals 0xffffffff as an int, so this call takes the branch that reads the icon color
        // from the toolbar theme.
        applyThemeColors(-1);
    }

    private void updateShuffleAndRepeat() {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist.RepeatMode repeatMode = getRepeatMode();

        updateShuffleIndicator(shuffleMode);
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Tints the controls. The color 0xffffffff (int -1) means use the toolbar theme's text color;
     * if the theme attribute does not resolve, iconColor keeps its previous value. Any other color
     * is used as given. onCreate passes -1, and onToolbarSwatchReady passes the swatch foreground.
     */
    private void applyThemeColors(int color) {
        if (color == 0xffffffff) {
            final int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }

        // indicatorColor starts equal to iconColor and is replaced by the theme's secondary text
        // color, with iconColor passed along, whenever toolbar_theme resolves.
        this.indicatorColor = this.iconColor;

        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (resId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), this.iconColor);
        }

        // SRC_IN tints each icon with the color while keeping the icon's own alpha shape.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators use the secondary color. updateShuffleIndicator and
        // updateRepeatIndicator later switch the active mode to iconColor.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
    }

    /**
     * -1 until onCreate reads the rotation from the default display.
     */
    private int displayRotation = -1;

    /**
     * Saves the track info fields, the pending request, the refresh flags and the status text so
     * onCreate can rebuild the same state. The scroll offset is written only while the info dialog
     * is showing; otherwise restoring reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the live dialog view at save time, since
        // trackInfoScrollY may be out of date.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);

        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the service is bound and its playlist isSameAs this screen's list, whether it is
     * playing, paused or stopped. Every receiver and control update uses it to ignore other
     * screens' playback.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The view is looked up lazily and cached. A layout without time_current makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current, hands the whole list to the service and asks it to play the
     * index. If no adapter item exists or no service is bound, only the current index changes. If
     * the player is not bound yet, the play intent is also used to bind, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int selectedPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedPosition);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(selectedPosition);
        }

        // The adapter is asked for the item at this position so that a stale position does not
        // reach the service.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev809073.app926648.extra.TRACK_INDEX", selectedPosition);

            startService(intent);

            // Clearing the cached title view forces setTrackTitle to look it up again. It also
            // makes updatePlaybackUi take the new track's title from the service.
            trackTitleView = null;

            // serviceBinding is set before bindService so onStart does not bind a second time
            // while the connection is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and updated afterwards.
     * The method also starts cache reconciliation when both services are bound, scrolls to the
     * saved row, and may start an auto-play track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // A null adapter marks the first call; the adapter is built with this screen's row layout.
        final boolean first = recyclerView.getAdapter() == null;

        if (first) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492419);

            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The cache check needs the playlist and both services.
        if (playlist != null && audioService != null && cacheService != null) {
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        // The row saved by savePosition under LIST_INDEX_KEY in the same getPreferences file,
        // defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int scrollPosition = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Auto-play starts only when the service is preparing, or paused on a different list. For
        // example, with autoPlayTrack 3 and the service paused on another screen's list, track 3
        // plays. The index is cleared either way, so the request is not retried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request the method ends here and pendingAutoPlay is left
                // unchanged.
                return;
            }

            pendingAutoPlay = false;

        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds every control from the player. When the service is missing or holds another list,
     * everything is reset to idle and the rows are redrawn. Otherwise the seek bar gets the
     * duration and position, the title may come from the service, the updater starts while
     * playing, and a fresh listener sends user drags to the service.
     */
    private void updatePlaybackUi() {
        // The seek bar is always looked up again, because onStop sets the cached field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Idle state: disabled bar, both times at 0:00, the no_track title and no blinking.
            if (audioService == null || !isPlaylistPlaying()) {
                // Disable the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Enable the seekbar
            seekBar.setEnabled(true);

            if (!audioService.hasTrack()) {
                seekBar.setProgress(0);

            } else {
                // The duration becomes the bar maximum, so positions reported in the same unit map
                // directly onto progress.
                seekBar.setMax(audioService.getDuration());

                // The service's title is used only when no title is cached or the current one is
                // the no_track text. A title or error already shown is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int playbackPosition = audioService.getPosition();
                String time;

                if (playbackPosition != -1) {
                    seekBar.setProgress(playbackPosition);
                    time = TimeFormatter.format(playbackPosition);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                // -1 means the duration is unknown, shown as 0:00.
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                // Keep updating the seekbar while playing
                if (audioService.isPlaying()) {
                    // This starts the progress chain, which then keeps itself going while the
                    // player plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // The listener is replaced on every refresh; only onProgressChanged acts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {

                }

                @Override
                public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this screen's list;
                    // programmatic progress updates from the updater and receivers are ignored.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    }
                }
            });

            // The final button state follows isPlaying. updatePlayPauseButtons also re-checks that
            // the list is this screen's.
            updatePlayPauseButtons(audioService.isPlaying());

        }

    }

    /**
     * Lazily looked up and cached like the current time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();
        // Forcing the view visible means a stop in mid-blink never leaves the time hidden. Before
        // the view is first looked up, the method returns without stopping the blinker.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * This named file holds the shuffle and repeat choices. It is separate from the getPreferences
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * playing is combined with isPlaylistPlaying, so playback of another list shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Exactly one of play and pause is visible when both views exist: pause while this
        // screen's list plays, play otherwise.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL as the default. The playlist or service
     * fallback below runs only when no preferences object is returned, because getString with a
     * default never yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // valueOf throws if the stored string is not a ShuffleMode constant name;
            // setShuffleMode stores mode.name(), so only names written there are read back.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with iconColor. SEQUENTIAL and any other
     * mode reset the shuffle icon and use the dimmer indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            // No drawable is set for SHUFFLE, so the icon set by the layout or a previous
            // SEQUENTIAL call is reused.
            case SHUFFLE:
                b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's list and the service's list. The local list is
     * reshuffled on SHUFFLE. The choice is saved with a synchronous commit and shown as a toast
     * when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list also gets the mode, even when it belongs to another screen.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it does not hold the same tracks as
                // this screen's list, or when there is no local list. A list that shares tracks
                // with the local one, which was just shuffled above, is not shuffled a second
                // time.
                if (playlist != null? !servicePlaylist.hasSameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors getShuffleMode, with OFF as the default; the fallback runs only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Unlike shuffle, repeat is set on the service through its own setter and on the local list's
     * field; it is then shown on the indicator and saved with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);

        if (b == null) {
            return;
        }

        switch (mode) {
            case OFF:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            // ALL_TRACKS shows the plain repeat icon in the full iconColor; OFF shows the same
            // icon in indicatorColor.
            case ALL_TRACKS:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                b.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            // ONE_TRACK is the only mode with the repeat-one drawable.
            case ONE_TRACK:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts in setAsSound.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
            {
                // Any type other than alarm, notification or ringtone throws. Callers pass only
                // these three constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * Hands a track to SetRingtoneService, which makes it the sound of the given type. It refuses,
     * with a toast, when external storage is not mounted, there is no playlist, the position is
     * invalid, the track is a live stream, or a ringtone is asked for on a device without
     * telephony. The service's reply comes back as a SetRingtoneReceiver broadcast.
     */
    private void setAsSound(int selectedPosition, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        // Storage is checked first, so the missing-storage toast appears even if the position is
        // bad.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;

            if (playlist == null) {
                Toast.makeText(Audio492419.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // An invalid position becomes null and is reported with the could-not-get-item toast
            // below.
            item = playlist.isValidIndex(selectedPosition) ? playlist.getItem(selectedPosition) : null;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(Audio492419.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The telephony rule applies only to TYPE_RINGTONE; notification and alarm sounds
                // work without a phone.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio492419.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The item and folder travel as extras; the folder lets the service locate asset
                // tracks relative to the playlist.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(AUDIO_ITEM_KEY, item);
                intent.putExtra(AUDIO_FOLDER_KEY, playlist.folder);
                intent.putExtra(RINGTONE_TYPE_KEY, ringtoneType);
                startService(intent);
                return;

            } else {
                Toast.makeText(Audio492419.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

        } else {
            // Report that need to have external storage
            Toast.makeText(Audio492419.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and outside taps, which trigger neither button.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Codes 1, 2 and 3 are the request codes used by onContextItemSelected for ringtone,
     * notification and alarm. pendingTrackIndex holds the playlist position here. The pending
     * state is cleared whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including codes handed to the superclass, so a stale
        // position never reaches a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only Marshmallow and
     * later check it at runtime.
     */
    private boolean canWriteSystemSettings() {
        final int apiVersion = Build.VERSION.SDK_INT;

        if (apiVersion >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen. OK
     * launches it with request code 50; onActivityResult then resumes with
     * requestRingtonePermission. Cancel or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selectedPosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedPosition;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens this app's toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev809073.app926648"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of the chain. It stores the request, then checks the storage write permission.
     * When granted, setAsSound runs at once. Otherwise the system dialog is requested, after a
     * rationale dialog when Android asks for one, and onRequestPermissionsResult finishes with the
     * same request code.
     */
    private void requestRingtonePermission(final int requestCode, final int selectedPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = selectedPosition;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // The result is compared against PERMISSION_GRANTED; any other value starts the request
        // path.
        int hasPermissions = ContextCompat.checkSelfPermission(this, permission);

        if (hasPermissions != PackageManager.PERMISSION_GRANTED) {
            // Need permissions. Do we need a rationale for first time?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // clicked, which still holds the value stored at the top
                                        // of this method.
                                        ActivityCompat.requestPermissions(Audio492419.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(Audio492419.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

        } else {
            // Saving the file is authorized
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context
                // menu group ids; the pending state is cleared right after.
                case 1: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for one track. Title, artist, album and year are joined, then the URL
     * is appended for link-shareable items, and the result goes through the listening_to format.
     * For example, title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)". A track
     * without a title uses its URL alone, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item !=  null) {
            String info = item.title;

            if (info != null && info.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part appears only when at least one of artist, album or year
                // is present, and the parts are separated by commas in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";

                    if (hasArtist) {
                        info += artist;

                        if (hasAlbum) {
                            info += ", " + album;
                        }

                        if (hasYear) {
                            info += ", " + year;
                        }

                    } else if (hasAlbum) {
                        info += album;

                        if (hasYear) {
                            info += ", " + year;
                        }

                    } else if (hasYear) {
                        info += year;
                    }

                    info += ")";
                }

                // The URL is appended with a space only for link-shareable items.
                if (item.isLinkShareable()) {
                    if (info.length() > 0) {
                        info += " ";
                    }

                    info += item.url;
                }

                text = info;

            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    // The track has no title; use the URL
                    text = item.url;
                }
            }
        }

        // The text is always passed through listening_to, even when it is empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Decodes the context menu choice: the item id is the row position and the group id is the
     * action. Groups 1 to 4 and 6 are the entries added by onCreateItemContextMenu; the other
     * groups are handled the same way by position. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int position = item.getItemId();

        // An item id of -1 carries no row position, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        boolean isStream = audioItem.source.isLiveStream();

                        pendingItem = audioItem;

                        // pendingItem is set first because onPrepareDialog(3) reads it to choose
                        // and start the info fetch.
                        showDialog(3);
                    }
                }

                break;
            }

            case 1: {
                // Tries to set the ringtone

                if (ringtoneMenuEnabled) {
                    // The permission chain for sound actions: write-settings permission if it is
                    // missing, then storage permission, then setAsSound. The request code is also
                    // the group id, so every step knows which sound type is wanted.
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(1, position);

                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            }

            case 2: {
                // Tries to set the notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(2, position);

                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            }

            case 3: {
                // Tries to set the alarm sound.

                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(3, position);

                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            }

            // Shares the row's text from buildNowPlayingText through the system send chooser. A
            // missing item or playlist shows a toast instead, and no share is started.
            case 4: {
                // Share the selected track's name plus its URL

                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String info = buildNowPlayingText(audioItem);

                            // An empty text is replaced with the listening_to phrase using the app
                            // label.
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);

                        } else {
                            Toast.makeText(Audio492419.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(Audio492419.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        // Share the item
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Pause acts only when the row is the current index of the list the service holds;
            // other rows are ignored.
            case 16: {
                // Pause the selected track, if it's the current track of the service's playlist

                if (audioService != null && playlist != null) {
                    // Stop (group 17) applies the same check as pause.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case 17: {
                // Stop the selected track, if it's the current track of the service's playlist

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            // Rewinds a row. The current track of the service's list seeks to 0 and its cached
            // progress is reset. Any other row only has its saved cache progress reset, which
            // needs the cache service. The rows are redrawn when either path applies.
            case 18: {
                // Seek to beginning
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    // If the lists are functionally identical, and the item is current track, seek to 0
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            // The cache progress is keyed by the playlist's URI for the row, not
                            // the raw item URL.
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        handled = true;

                    } else {
                        // Without the cache service there is nothing to reset for a non-current
                        // row, so handled stays false and no redraw happens.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }

                break;
            }

            // Downloads the track and plays it when the download completes. Live streams and items
            // that are not downloadable are skipped. The play request is wrapped in a
            // PendingIntent for the cache service to fire.
            case 11: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem audioItem = this.playlist.getItem(position);

                // Group 12 below applies the same guard.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) {
                    // DO NOT CACHE STREAMING CONTENT!
                    break;
                }

                Intent playIntent;
                // Each PendingIntent gets a fresh request code because extras are not part of
                // PendingIntent matching. With a reused code and flags 0, a later track
                // would get back an earlier track's play intent.
                int playRequestCode = IdGenerator.next();
                PendingIntent pendingIntent;
                String title = audioItem.title;

                // The play intent targets AudioService directly with the row index, player type 0,
                // the playlist id, the manager's action prefix and, when known, the title.
                playIntent = new Intent("com.mivorio.dev809073.app926648.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev809073.app926648.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);

                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYLIST_ID", playlist.id);
                }

                // The manager prefix and the nested load intent let the player identify and reload
                // this screen's playlist.
                String playlistPrefix = Audio492419_PlaylistManager.getActionPrefix();

                playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);

                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev809073.app926648.extra.TITLE", title);
                }

                // The load intent gets its own fresh request code, following the same matching
                // rule as the play intent.
                Intent loadIntent = Audio492419_PlaylistManager.createLoadIntent(this, "Audio492419_playlist.json");
                int loadRequestCode = IdGenerator.next();
                // Flags of 0 keep an existing matching PendingIntent as is; fresh request codes
                // make every one distinct.
                PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                        loadRequestCode,
                        loadIntent,
                        0);

                // The nested PendingIntent is a Parcelable, so it can travel as an extra inside
                // the play intent.
                playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                pendingIntent = PendingIntent.getService(this,
                        playRequestCode,
                        playIntent,
                        0);

                // A null PendingIntent means the play request could not be built, so the user is
                // told and no download starts.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // With the cache service bound the call is direct. Otherwise the same download and
                // autoplay request is sent as an intent, which starts the service.
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.url, false, true, pendingIntent);

                } else {
                    Intent manualIntent = new Intent("com.mivorio.dev809073.app926648.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    manualIntent.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", audioItem.url);

                    manualIntent.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY", true);
                    manualIntent.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY_INTENT", pendingIntent);

                    this.startService(manualIntent);
                }

                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();

                break;
            }

            // Group 12 downloads without autoplay, directly or through an intent with AUTOPLAY
            // false.
            case 12: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem audioItem = this.playlist.getItem(position);

                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) {
                    // DO NOT CACHE STREAMING CONTENT!
                    break;
                }

                // The bound service downloads directly; the intent path below is used only before
                // binding completes.
                if (cacheService != null) {
                    cacheService.download(audioItem.url);

                } else {
                    Intent manualIntent;

                    manualIntent = new Intent("com.mivorio.dev809073.app926648.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    manualIntent.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", audioItem.url);
                    manualIntent.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY", false);
                    this.startService(manualIntent);
                }

                break;
            }

            // Cancelling needs the bound service, since no cancel intent exists here; without it
            // the choice is ignored.
            case 13: {
                if (this.playlist == null || cacheService == null) {
                    break;
                }

                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;

                cacheService.cancelDownload(audioItem.url);

                break;
            }

            // Group 19 deletes the cached copy, directly or through a DELETE intent when the
            // service is not bound.
            case 19: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem audioItem = this.playlist.getItem(position);

                if (audioItem == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.deleteItem(audioItem.url);

                } else {
                    Intent manualIntent;

                    manualIntent = new Intent("com.mivorio.dev809073.app926648.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    manualIntent.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", audioItem.url);
                    this.startService(manualIntent);
                }

                break;
            }

            // Groups 14 and 15 both play the chosen row.
            case 15:
            case 14: {
                playTrack(position);

                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Called when an info fetch finishes, possibly off the main thread. It clears the pending
     * request, then posts to the handler, where it closes the progress dialog, fills the info
     * fields and opens the info dialog. Artist, album and year are cleared on each call, so only
     * the title, stream status and description are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;

        // handler is final and assigned at construction, so this check always passes.
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next showDialog(3)
                // creates it again and onPrepareDialog runs for the new item.
                Audio492419.this.removeDialog(3);

                String shoutcast = "";
                // Stream data is used only for real info; null or the shared TrackInfo.empty()
                // value leaves just the item title.
                if (info != null && info != TrackInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    String streamName = info.getStreamTitle();

                    // A non-empty stream title is appended after a blank line, using the platform
                    // line separator.
                    Audio492419.this.trackTitle = (streamName.length() > 0) ?
                            item.title + separator + separator + streamName : item.title;

                    // Builds the stream text: online or offline, then current and unique
                    // listeners, then peak, max and bitrate, one line each.
                    shoutcast = getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator;

                    shoutcast += getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) + separator;

                    shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator;

                    shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator;

                    shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                } else {
                    Audio492419.this.trackTitle = item.title;
                }

                Audio492419.this.trackShoutcast = shoutcast;
                Audio492419.this.trackArtist = "";
                Audio492419.this.trackAlbum = "";
                Audio492419.this.trackYear = "";
                Audio492419.this.trackDescription = item.description;

                trackInfoScrollY = 0;
                // Set before showDialog(2) because onPrepareDialog fills the dialog only while
                // showingTrackInfo is true.
                showingTrackInfo = true;

                showDialog(2);

                Audio492419.this.isNewUrl(item.url);
            }
        });
    }

    /**
     * Ends the pending request, so a later save does not restart it.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A new info dialog always opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * volatile guarantees that a write from any thread is seen by isNewUrl. The value is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * Returns false for a null URL or for the URL stored in lastBadUrl. Such streams skip the
     * metadata fetch and show empty info.
     */
    private boolean isNewUrl(String url) {
        // equals is called on the URL, so a null lastBadUrl simply never matches.
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * A delayed ad load repeats the content ad placement made in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.addContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Set when dialog 2 is first created. updateTrackInfo and onSaveInstanceState use it to reach
     * the dialog's views.
     */
    private View trackInfoView;


    /**
     * Managed dialogs: the activity calls this once per id until removeDialog, and onPrepareDialog
     * on every show. Id 2 is the track info dialog and id 3 is the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is kept in a field because the dialog is reused across shows and refilled
            // from the fields each time.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Back on the progress dialog cancels a running fetch and forgets its
                        // item, so a rotation does not restart it.
                        if (infoTask != null) {
                            // A request is currently pending. Cancel it.

                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            // Removing the dialog makes the next request build a fresh one.
                            Audio492419.this.removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the track info view from the track fields. Nothing happens before the view exists.
     */
    void updateTrackInfo() {
        if (trackInfoView != null) {
            // The title falls back to the track_has_no_title string when no title is known.
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                final String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                tv.setText(title);
            }

            // Configure the artist elements
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section, artist, album, year, trackShoutcast and description, has a heading, a
            // divider line and a text view, all hidden when the value is empty and shown with the
            // text otherwise.
            if (trackArtist == null || trackArtist.length() == 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            // Configure the album elements
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackAlbum == null || trackAlbum.length() == 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            // Configure the year elements
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackYear == null || trackYear.length() == 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            // Configure the shoutcast elements
            final View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackShoutcast == null || trackShoutcast.length() == 0) {
                if (scHeading != null) {
                    scHeading.setVisibility(View.GONE);
                }

                if (scLine != null) {
                    scLine.setVisibility(View.GONE);
                }

                if (scText != null) {
                    scText.setVisibility(View.GONE);
                }
            } else {
                if (scHeading != null) {
                    scHeading.setVisibility(View.VISIBLE);
                }

                if (scLine != null) {
                    scLine.setVisibility(View.VISIBLE);
                }

                if (scText != null) {
                    scText.setText(trackShoutcast);
                    scText.setVisibility(View.VISIBLE);
                }
            }

            // Configure the description elements
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackDescription == null || trackDescription.length() == 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied only when the description is shown, since
                    // that section is what makes the content long enough to scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the content height is known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio492419.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Id 2 refills the info dialog while it is meant to be showing. Id 3 starts the fetch for
     * pendingItem: stream metadata for live streams with a new URL, asset details for packaged
     * tracks, artwork details for other URLs. A missing item closes the dialog again through a
     * posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo) {
            updateTrackInfo();

        } else if (id == 3) {
            AudioItem item = pendingItem;

            // No pending item, for example after a cancel, so the progress dialog is removed on
            // the next loop pass.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio492419.this.removeDialog(3);
                            Audio492419.this.pendingItem = null;
                        }
                    });
                }

                return;
            }

            boolean isStream = item.source.isLiveStream();

            if (isStream) {
                // Stream metadata is fetched only for URLs not recorded in lastBadUrl.
                if (isNewUrl(item.url)) {
                    // A live stream whose URL matches lastBadUrl skips the metadata request and
                    // shows empty info straight away.
                    pendingItem = item;

                    MetadataTask metadataTask = new MetadataTask(new TrackInfoResultListener(this, item));
                    infoTask = metadataTask;

                    metadataTask.execute(new String[]{ item.url });

                } else {
                    showTrackInfo(item, TrackInfo.empty());
                }

            } else {
                // Non-stream tracks report through TrackDetailsCallback, whichever task does the
                // work.
                pendingItem = item;
                TrackDetailsCallback callback = new TrackDetailsCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;

                    try {
                        String assetUrl = item.url;
                        // Asset paths are resolved relative to the playlist folder when one is
                        // set. For example, folder "sounds" and URL "a.mp3" give "sounds/a.mp3"; a
                        // null or empty folder uses the URL as it is.
                        String assetFolder = playlist != null ? playlist.folder : null;

                        if (!(assetFolder == null || "".equals(assetFolder))) {
                            assetUrl = assetFolder + "/" + assetUrl;
                        }

                        // openFd throws IOException for a missing or compressed asset, which leads
                        // to the catch below.
                        assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetUrl) });

                    } catch (IOException e) {
                        // The dialog still moves on after a failure, because ShowTrackInfoRunnable
                        // shows the info without metadata.
                        e.printStackTrace();

                        // The pending state is cleared before posting so that saving the state
                        // does not restart a failed fetch.
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }

                } else {
                    // Tracks that are neither streams nor assets have their details read from the
                    // URL by ArtworkTask.
                    ArtworkTask artworkTask = new ArtworkTask(callback);
                    infoTask = artworkTask;
                    artworkTask.execute(new String[]{ item.url });
                }
            }

        }

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkedShuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                // ONE_TRACK maps to single, ALL_TRACKS to all, and any other mode to off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);

                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar with its icon, or
     * removed when sharing is disabled. The refresh item is kept only for expandable lists, and
     * any animation requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // setShowAsAction is applied twice with the same value; the second block also sets the
        // share icon.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                //noinspection ConstantConditions
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set before startRefreshAnimation so the deferred request can expand it at
        // once.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Empty messages are ignored. Otherwise the shared toast is created once and its text
     * replaced, so rapid toggles show only the latest message.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Handles the toolbar and overflow items. Items this method does not mark handled are offered
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final String statusMessage;

        switch (item.getItemId()) {
            // This item always reports that there is no current track.
            case R.id.goto_current_track: {
                statusMessage = getString(R.string.no_current_track);
                Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // Stop goes to the player through its stop action, even when it is playing another
            // screen's list.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            // Share text comes from the player's current title, ignoring the no_track text, plus
            // its URL when link-shareable. Without a player track it comes from this list's
            // current item, and as a last resort it is the listening_to phrase with the app label.
            case R.id.share: {
                String text = "";

                // The player's track is used only while hasTrack is true.
                if (audioService != null && audioService.hasTrack()) {
                    String info = audioService.getCurrentTitle();

                    if (info != null && info.length() > 0 && !info.equals(getString(R.string.no_track))) {
                        text = info;
                        text = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isLinkShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This fallback needs a current index other than -1, since buildNowPlayingText
                    // takes the list's current item.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text is replaced so the share intent never carries an empty body.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved first so refreshPlaylistView can return to it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();

                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            default: {
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Handles the control buttons. Play hands this list to the player and plays its current index.
     * Pause and stop go to the player. Prev and next go to the player only when it holds this
     * list; otherwise they move this list's cursor and redraw the rows. The indicators cycle the
     * shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        int id = -1;

        if (v != null) {
            id = v.getId();
        }

        if (id == R.id.play) {
            if (audioService != null) {
                // Play replaces whatever list the service holds with this screen's list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // The index defaults to 0 without a playlist; with one, the list's current index
                // is sent.
                int index = 0;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev809073.app926648.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);

                startService(intent);

                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            }

        } else if (id == R.id.prev) {
            // Prev and next leave another screen's playback alone; without this screen's list in
            // the player, only the highlighted row moves.
            if (isPlaylistPlaying()) {
                Intent playerIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);

            } else if (playlist != null) {
                // Moving the cursor locally only changes the current index; nothing plays until
                // play is pressed.
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String statusMessage = getString(R.string.error_no_playlist);

                Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();

            }

        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent playerIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(playerIntent);

            } else if (playlist != null) {
                // Next uses the MANUAL advance reason, the same call the player path would route
                // through the service.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String statusMessage = getString(R.string.error_no_playlist);

                Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();

            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (mode) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                default:
                    break;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen launched by requestWriteSettingsPermission.
        // Its result code is not used: whether the screen changed anything is read from
        // canWriteSystemSettings.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // The chain resumes only if a request is still pending; a cleared code or index of
                // -1 means it was abandoned.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when the device has a phone radio. It also returns true when the
     * TelephonyManager cannot be obtained, so only a reported PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Reads the player type, binds the player unless a binding exists or is pending, starts and
     * binds the cache service, registers the four local receivers, and refreshes the controls.
     * onStop undoes the bindings and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            final Intent startIntent = new Intent("com.mivorio.dev809073.app926648.audio.action.START",
                    null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);
            // The player is bound, not started; playTrack and the controls start it with play
            // intents.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so that a running download outlives the screen.
        startService(new Intent("com.mivorio.dev809073.app926648.AudioCache.action.START", null, this, AudioCacheService.class));
        // The cache service is bound on every onStart, matching the unconditional unbind in
        // onStop.
        bindService(new Intent("com.mivorio.dev809073.app926648.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Null checks keep a receiver from being registered twice; onStop unregisters it and sets
        // the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts that carry that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs before the player connects, so the controls show the idle state until
        // onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    /**
     * Only expandable lists are checked on return.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. Status EXPANDED starts a new expand,
        // SAVED loads with the one-day limit, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            // The manager's last status decides the action.
            PlaylistStatus status = Audio492419_PlaylistManager.getStatus(this);

            // An EXPANDED status triggers a fresh expansion on return, including the refresh
            // animation.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // A SAVED list is reloaded with the one-day age limit.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list row is saved on every pause, so returning or recreating the screen scrolls back
        // to it.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, since
     * findFirstCompletelyVisibleItemPosition then returns -1. getPreferences(MODE_PRIVATE) is the
     * same file refreshPlaylistView reads.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, firstVisibleIndex);

                if (playlist != null) {
                    // The state is stored by enum name; the playlist's playbackState must be
                    // non-null here.
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());

                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * reconciliation, unbinds both services, unregisters every receiver, drops the cached title
     * and seek bar views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes of the same file from
        // overlapping.
        if (playlistExpandable && !Audio492419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is included because a bind still pending must also be released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service is bound unconditionally in onStart, so it is unbound unconditionally
        // here.
        unbindService(cacheConnection);

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these cached views makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Cleared after the info task is cancelled, so a late progressUpdater run finds no service
        // and exits.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Receives the toolbar colors once they are known and applies them to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 marks no background color, and the controls keep their current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The foreground goes to applyThemeColors, where 0xffffffff means use the toolbar theme's
        // text color.
        applyThemeColors(foregroundColor);
    }
}
