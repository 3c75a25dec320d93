/*
 * Shows one fixed audio playlist as a scrolling track list with play, pause, previous, next,
 * shuffle and repeat controls, and sends every playback command to a bound AudioService instead of
 * playing audio itself. The playlist is built straight from resource arrays or, when expandable,
 * is loaded, expanded and saved by Audio492420_PlaylistManager, which hands the Playlist object
 * back through a static slot and reports progress with local broadcasts. Four BroadcastReceivers
 * are registered in onStart and removed in onStop; through them the audio service, playlist
 * manager, ringtone service and cache service drive the UI. The `playlist` field and the service's
 * playlist are compared with isSameAs and, where possible, made the same instance, so current
 * index and modes stay in step. Track info dialogs, ringtone permission requests and cache state
 * repair (CacheSyncTask) run as separate asynchronous flows that keep their pending state in
 * fields.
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
 * The activity is its own click listener for the transport and mode buttons, and its own listener
 * for row clicks and row context menus from PlaylistAdapter. The adapter is built in
 * refreshTrackList with `this` passed for these roles.
 */
public class Audio492420 extends com.mivorio.dev809073.app926648.MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Doubles as the analytics activity type and as the stem of getEventName, which turns "Audio"
     * into "audio_event".
     */
    private static final String EVENT_PROPERTY_KEY = "Audio";

    /**
     * ACTION_START is the intent used to bind AudioService in onStart. ACTION_PLAY is wrapped in
     * the pending intent that the cache service fires after a download-and-play request.
     */
    private static final String ACTION_START = "com.mivorio.dev809073.app926648.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev809073.app926648.audio.action.PLAY";

    /**
     * Actions sent to the Audio492420_PlaylistManager service. Each one is answered by one of the
     * PLAYLIST_* broadcasts or BROADCAST_ERROR below, and PlaylistManagerReceiver filters for
     * those in onStart.
     */
    private static final String ACTION_LOAD_PLAYLIST
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
        = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.broadcast.ERROR";

    /**
     * Local broadcasts from AudioService. AudioServiceReceiver filters for them and, for this
     * playlist only, turns them into title, button and progress updates.
     */
    private static final String BROADCAST_STATE_CHANGED
        = "com.mivorio.dev809073.app926648.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED
        = "com.mivorio.dev809073.app926648.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED
        = "com.mivorio.dev809073.app926648.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED
        = "com.mivorio.dev809073.app926648.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_PLAYER_ERROR
        = "com.mivorio.dev809073.app926648.broadcast.ERROR";

    /**
     * Broadcast names and extras shared with SetRingtoneService. setTrackAsSound fills the three
     * extras, and SetRingtoneReceiver listens for the two results.
     */
    private static final String BROADCAST_RINGTONE_SET
        = "com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR
        = "com.mivorio.dev809073.app926648.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_TRACK_ENTRY
        = "com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER
        = "com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE
        = "com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Used only when the cache service is not bound yet. The activity then sends these actions
     * with startService instead of calling the service object. ACTION_CACHE_START is also used to
     * start and bind the service in onStart.
     */
    private static final String ACTION_CACHE_START
        = "com.mivorio.dev809073.app926648.AudioCache.action.START";
    private static final String ACTION_CACHE_DOWNLOAD
        = "com.mivorio.dev809073.app926648.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE
        = "com.mivorio.dev809073.app926648.AudioCache.action.DELETE";

    /**
     * Name of the shared-preferences file that holds the shuffle and repeat modes (see getPrefs).
     * The list position is kept apart from it, in the activity's own getPreferences file, by
     * savePlaybackState.
     */
    private static final String PREFS_NAME = "com.mivorio.dev809073.app926648.AudioActivity";

    /**
     * The first three keys are written to the activity's own preferences by savePlaybackState. The
     * last two are written to the PREFS_NAME file by setShuffleMode and setRepeatMode, and read
     * back by getShuffleMode and getRepeatMode.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER = "playerState";
    private static final String STATE_TRACK_INDEX = "currentTrack";
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for the track info dialog. onSaveInstanceState writes them and onCreate reads
     * them, so an open or pending dialog survives recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle keys for the refresh spinner, the refresh menu item, the expandable flag and the last
     * title text. They are saved and restored next to the track info keys.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The three storage codes are both runtime-permission request codes and values of
     * pendingRequestCode. requestStoragePermission and onRequestPermissionsResult map them to the
     * ringtone, notification and alarm types. REQUEST_SYSTEM_WRITE_SETTINGS is the activity-result
     * code for the system write-settings screen.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Extras carried on intents to AudioService: track index, title, player type, playlist id, the
     * manager's action prefix and the reload intent. The state, seek position, now-playing text
     * and error message extras come back on its broadcasts.
     */
    private static final String EXTRA_TITLE = "com.mivorio.dev809073.app926648.extra.TITLE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev809073.app926648.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev809073.app926648.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev809073.app926648.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev809073.app926648.extra.PLAYLIST_ID";
    private static final String EXTRA_STATE = "com.mivorio.dev809073.app926648.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev809073.app926648.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev809073.app926648.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev809073.app926648.extra.ERROR_MESSAGE";

    /**
     * Extras for cache download requests sent by intent. They carry the source url, whether to
     * play after the download, and the pending intent that starts playback.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev809073.app926648.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev809073.app926648.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev809073.app926648.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT
        = "com.mivorio.dev809073.app926648.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Extras for the playlist manager: the JSON file name, the status string in error broadcasts,
     * the maximum age for loading, the four resource array ids for expanding, and whether to save
     * after expanding.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_FILENAME
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING
        = "com.mivorio.dev809073.app926648.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Context menu groups
    private static final int PLAYLIST_MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids for row context-menu entries. onContextItemSelected switches on the group id.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups, while the remaining groups have handlers in onContextItemSelected.
     */
    private static final int PLAYLIST_MENU_CATEGORY_DOWNLOAD = 12;
    private static final int PLAYLIST_MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_MENU_CATEGORY_PLAY_BEFORE = 14;
    private static final int PLAYLIST_MENU_CATEGORY_PLAY_AFTER = 15;
    private static final int PLAYLIST_MENU_CATEGORY_PAUSE = 16;
    private static final int PLAYLIST_MENU_CATEGORY_STOP = 17;
    private static final int PLAYLIST_MENU_CATEGORY_RESET_POSITION = 18;
    private static final int PLAYLIST_MENU_CATEGORY_DELETE_DOWNLOAD = 19;
    private static final int PLAYLIST_MENU_CATEGORY_SET_AS_RINGTONE = 1;
    private static final int PLAYLIST_MENU_CATEGORY_SET_AS_NOTIFICATION = 2;
    private static final int PLAYLIST_MENU_CATEGORY_SET_AS_ALARM = 3;
    private static final int PLAYLIST_MENU_CATEGORY_SHARE = 4;
    private static final int PLAYLIST_MENU_CATEGORY_TRACK_INFO = 6;

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this screen. isParentReachable uses it with
     * the "material" argument.
     */
    private static com.mivorio.dev809073.app926648.MivorioActivity.ParentReachability navChecker
        = new com.mivorio.dev809073.app926648.MivorioActivity.ParentReachability();

    /**
     * trackList is looked up in onCreate, and code elsewhere calls trackList.getAdapter() without
     * a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The views from here to pauseButton are looked up lazily with findViewById the first time a
     * setter needs them. onStop sets trackTitleView and progressBar back to null so they are
     * looked up again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist this screen shows. Once the audio service holds an equal playlist (isSameAs),
     * the activity adopts the service's instance, so the current index and modes are shared rather
     * than copied.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when
     * needRefreshAction is false. startRefreshSpinner uses refreshSpinning instead while this is
     * null.
     */
    private MenuItem refreshItem;
    /**
     * Content view of DIALOG_TRACK_INFO. It is inflated once in onCreateDialog and used by
     * updateTrackInfo to fill the dialog and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /*package*/ int trackInfoScrollY;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set to null in onStop. This keeps a second onStart from registering it
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate. All four receivers use local broadcasts through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when cacheConnection connects. While it is null, download and delete requests go to
     * AudioCacheService as intents, cancel and reset-progress requests are skipped, and
     * isCachedFileAvailable reports false.
     */
    private AudioCacheService cacheService;
    /**
     * Set when audioConnection connects and set to null in onDestroy. Almost every playback path
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheApi cacheLoader;

    /*package*/ AudioItem pendingItem;
    /*package*/ TrackInfoTask infoTask;
    /*package*/ volatile String lastBadUrl;

    /**
     * -1 means the application label id has not been looked up yet. onCreate fills it once, and
     * the share actions use it for their fallback text.
     */
    private int appLabelId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle, even when the view was missing. Several paths compare
     * it with the no_track string to decide whether to overwrite the title. It is saved in the
     * instance state.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. Whichever comes
     * first, refreshTrackList or onServiceConnected, plays it once and clears it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * A start-spinner request made while the refresh menu item did not exist yet.
     * onCreateOptionsMenu honours it and startRefreshSpinner clears it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays must be expanded by the playlist manager. It decides between
     * loading the saved file and building the list at once in onCreate, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /*package*/ boolean showingTrackInfo;
    /**
     * Set to true here and gating the share action bar item and the context-menu entries. No code
     * in this class assigns them again.
     */
    private boolean showShareAction = true;
    private Toast toast = null;
    private PlayerType selectedType = PlayerType.STREAM;
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called. onStart checks both to avoid binding twice, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tracks the cache service connection. Unlike the audio connection, onStop unbinds
     * cacheConnection without checking this flag, because onStart binds it every time.
     */
    private boolean cacheBound;
    /**
     * Whether the next blinker tick shows the time view. The blinker flips it on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. Dialog work
     * coming from lookup callbacks goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * The most recent cache sync task. onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean retainingConfig;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Start values that last until applyThemeColor resolves the text and accent colors from the
     * toolbar theme or from the swatch.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background color of the music controls, taken from the start color of the toolbar swatch.
     */
    private int toolbarColor;

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Runs on every blinker tick while paused, toggling the current time between visible
            // and invisible. stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts setting a track as ringtone, notification or alarm sound once write-external-storage
     * is granted. The request code and track index are kept in pendingRequestCode and
     * pendingTrackIndex, because the answer arrives later in onRequestPermissionsResult. -1 in
     * both means nothing is pending. If the permission is already held, the sound is set at once
     * and both fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored before any dialog or permission request, because the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult all read the pending values instead of
        // these parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user refused before, a rationale dialog comes first. OK then starts the
            // system request, and Cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which still equals requestCode here, so
                                // the answer reaches onRequestPermissionsResult under the same
                                // code.
                                ActivityCompat.requestPermissions(
                                        Audio492420.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Permission cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Permission cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system request starts at once. The answer comes
                // back under requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Each storage request code maps to one RingtoneManager type. Any other code sets
                // nothing but still clears the pending values below.
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts an asynchronous load of the saved list file. The result comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED. maxAge is in milliseconds, and callers pass one day or 0.
     */
    private void loadPlaylist(long maxAge) {
        // The file name matches savePlaylist, requestPlaylistExpand and the download-and-play
        // reload intent, so all of them read and write the same saved playlist.
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio492420_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, "Audio492420_playlist.json");
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE, maxAge);
        startService(intent);
    }

    /*package*/ void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Cleared before posting, so an onSaveInstanceState that happens now does not store
        // pendingItem and restart the lookup after recreation.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the main-thread handler because lookup tasks report from their own
            // callbacks, and dialog calls belong on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // TrackInfo.empty() is compared by reference as the "no stream data" value.
                    // Example: item title "Radio" with stream title "Song" gives "Radio", two line
                    // separators, then "Song". An empty stream title leaves just "Radio".
                    if ((info != null) && (info != TrackInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ?
                            (item.title + newLine + newLine + info.getStreamTitle()) : item.title;
                        // online is tested as non-zero. The shoutcast text then builds five lines:
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // from a format resource.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners,
                            info.maxListeners) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate,
                            info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Emptied so updateTrackInfo hides the artist, album and year sections, which
                    // this dialog does not fill.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll goes back to the top, and showingTrackInfo tells onPrepareDialog to
                    // fill the view through updateTrackInfo before the dialog is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Ends the pending lookup, as showTrackInfo does first, so a later save does not restart it.
     */
    /*package*/ void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /*package*/ void prepareTrackInfoDialog() {
        // Puts the scroll offset back to the top, so the next updateTrackInfo does not scroll to
        // the previous track's position.
        trackInfoScrollY = 0;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share clickListener, and the listener tells them apart by the `which`
        // argument. The cancel listener covers dismissal by back or by touching outside.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Builds share text for one item. The title is followed by the non-empty artist, album and
     * year in parentheses joined by ", ", and the url is appended when isLinkShareable is true.
     * Without a title only the url is used. The result is always wrapped in the listening_to
     * format, so a null item still gives that format with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song", artist "A", album "B", no year gives "Song (A, B)". Title
                // "Song" with only an album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title +=  ")";
                }
                // The url follows the title after one space. The length check only guards the
                // separator.
                if (item.isLinkShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                description = title;
            } else {
                // Items without a title fall back to their url. When the url is also missing or
                // empty, description stays "".
                String audioLink = item.url;
                if ((audioLink != null) && (audioLink.length() > 0)) {
                    description = item.url;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * False whenever the cache service is not bound, or when the url is null or empty. An unbound
     * service therefore counts as "file missing".
     */
    private boolean isCachedFileAvailable(String url) {
        // The short-circuit order means getCachedPath is called only with a bound service and a
        // non-empty url.
        return (cacheService != null) && (url != null) && (url.length() > 0)
            && new File(cacheService.getCachedPath(url)).exists();
    }

    /**
     * Returns false for a null uri. When lastBadUrl is null, any non-null uri differs and the
     * method returns true.
     */
    private boolean differsFromLastBadUrl(String uri) {
        return ((uri != null) && (!uri.equals(lastBadUrl)));
    }

    /**
     * One Toast object is created lazily and reused, so each new message replaces the text of the
     * same toast instead of creating another. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Records the pending request and asks the user to open the system write-settings screen.
     * After that screen, onActivityResult checks canWriteSettings and, when granted, continues
     * with requestStoragePermission using the saved code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        // Schedule pending permission change and request it from user

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This action string is the one behind
                            // Settings.ACTION_MANAGE_WRITE_SETTINGS. The package: uri opens the
                            // screen for this app only.
                            Intent intentPerm = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intentPerm.setData(Uri.parse("package:com.mivorio.dev809073.app926648"));
                            startActivityForResult(intentPerm, REQUEST_SYSTEM_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Permission cancelled
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Permission cancelled
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void setTotalTime(String time) {
        // Looked up on first use, so the call does nothing when the layout has no R.id.time_total.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void applyThemeColor(int color) {
        // -1 means "take the text color from the toolbar theme". When the theme attribute is
        // missing, textColor keeps its previous value. Any other color is used as given.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev809073.app926648.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // The accent is derived from the text color through the toolbar theme's secondary text
        // color. Without a toolbar theme it equals textColor.
        this.accentColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev809073.app926648.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.textColor);
        }

        // Transport buttons, title and both time labels take the text color. The shuffle and
        // repeat indicators below take the accent, which updateShuffleIcon and updateRepeatIcon
        // use again for their "off" states.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackInfo = (TextView) findViewById(R.id.track_title);
        if (trackInfo != null) {
            trackInfo.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(textColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and, for ringtones only, that the device has
     * phone service. Each failure ends in a long toast. Otherwise it starts SetRingtoneService
     * with the item, playlist folder and type, and the result comes back as RINGTONE_SET or ERROR.
     * getSoundTypeLabel throws for any type other than the three RingtoneManager constants.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem entry = null;
                if (playlist.isValidIndex(trackIndex)) {
                    entry = playlist.getItem(trackIndex);
                }
                if (entry != null) {
                    if (entry.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Check Phone service availability for ringtones

                        if (!hasPhoneService() && (ringtoneType ==  RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_RINGTONE_TRACK_ENTRY, entry);
                            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily, like the total time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Puts the bar and elapsed label back to zero. It does not change the bar's maximum or the
     * total label.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter, so index
     * must be valid in the adapter's list. With an item and a service, it hands the playlist to
     * the service and sends the play action with EXTRA_TRACK_INDEX. When the item is missing or
     * the service is null nothing plays, but the playlist's index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem entry = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            entry = adapter.getItem(index);
        }
        if (entry != null) {
            if (audioService != null) {
                // startIndex 0 and autoplay off keep the service from starting on its own, so the
                // explicit play intent below chooses the track.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Issue play command with new playlist and track index

                final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                // Clearing the view reference makes refreshPlaybackUi take the title from the
                // service again, because its title check includes trackTitleView == null.
                trackTitleView = null;
                // Binding with the same play intent covers the case where the service was never
                // bound. onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    bindAudioService(intent);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Service connection for AudioService
    /*package*/ ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service object. get() may return null, which the null checks
            // below cover.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Restore paused state of blinking time
            //
            if (audioService != null) {
                // A paused track of this playlist makes the time blink again after reconnecting,
                // as it did before the screen stopped.
                if (isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets this activity's instance, so both sides share the current
                // index and modes from here on.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    // Necessary to use the same instance of Playlist used by audio service

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Take the current play list from audio service
                    //
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An autoplay request from the launching intent waits for the binding and is used
                // here once. Clearing both fields keeps refreshTrackList from playing it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Icons come from the stored preferences rather than from either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    //
    // Handle events from AudioService
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist isSameAs this one, so playback
            // from another screen's playlist does not change this UI.
            if (!isPlayingThisPlaylist()) {
                // Not our playlist or currently no playlist in use
                return;
            }

            if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty or missing text shows no_track. Example: service stopped, text "Song",
                // statusText "Song" gives "", while statusText equal to no_track keeps "Song".
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    // Clear leftover text once playback has stopped

                    if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (BROADCAST_STATE_CHANGED.equals(action)) {
                String strState = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // EXTRA_STATE must hold a PlaybackState name exactly, because Enum.valueOf throws
                // for null or unknown names.
                switch (AudioService.PlaybackState.valueOf(strState)) {
                    case Playing:
                        // Playing refreshes the bar, which restarts the one-second progress
                        // updates, shows the pause button and ends any blinking.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped clears progress and blinking, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Keep the track title previously set if "no track"
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button at once, before any
                    // position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Refresh current track icon
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (progressBar != null) {
                    // The position uses the same units as the bar's maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_PLAYER_ERROR.equals(action)) {
                String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Player errors are shown in the title area, where they stay until a later title
                // update replaces them.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index when there is a playlist, to the activity's own
     * preferences. refreshTrackList later scrolls back to the stored row. commit writes
     * synchronously. Nothing is written when layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        edit.putString(STATE_PLAYER, playlist.playbackState.name());
                        edit.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it when the mode is SHUFFLE, then to the
     * service's playlist. The service's list is shuffled again only when it does not have the same
     * tracks as this one, so a shared instance is not shuffled twice. The mode is stored in
     * PREFS_NAME, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the playlist used by the audio service too
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATE_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon, stores the mode in
     * PREFS_NAME, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATE_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Hands the manager an empty playlist shell with the shared cacheKey, modes and id through the
     * static slot, then sends the resource array ids to expand into it. SAVE_AFTER_EXPANDING makes
     * the manager write the JSON file itself. The spinner started here is stopped by
     * PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
            Audio492420_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The cacheKey and the id set here must match the ones used in onCreate, because isSameAs and
        // the saved file identify this playlist by them.
        expander.cacheKey = "Audio492420/playlist_926648_809073_492420";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The manager reads this static slot. PlaylistManagerReceiver later reads the same slot
        // back with getCurrentPlaylist.
        Audio492420_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID,
            com.mivorio.dev809073.app926648.R.array.Audio492420_track_files);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID,
            com.mivorio.dev809073.app926648.R.array.Audio492420_track_titles);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID,
            com.mivorio.dev809073.app926648.R.array.Audio492420_track_descriptions);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID,
            com.mivorio.dev809073.app926648.R.array.Audio492420_track_types);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, "Audio492420_playlist.json");
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        startRefreshSpinner();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. Enum.valueOf never returns null, so the
     * fallbacks below apply only when getPrefs returns null. A stored string that is not a
     * ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same pattern as getShuffleMode with OFF as the default. The fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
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

    private static String getEventName() {
        // Example: "Audio" becomes "audio_event".
        return EVENT_PROPERTY_KEY.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492420_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_PROPERTY_KEY;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M the permission is granted with the app, so the method returns true there
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types have labels. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void bindAudioService(Intent intent) {
        // Set before binding, so onStop unbinds even when the connection has not arrived yet.
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    /*package*/ void startRefreshSpinner() {
        // With the menu item present, the spinner starts now and no request stays pending.
        // Otherwise refreshSpinning makes onCreateOptionsMenu start it once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Request refresh spinner when action will be ready

            refreshSpinning = true;
        }
    }

    /*package*/ void stopRefreshSpinner() {
        // The flag is cleared even without a menu item, so a stale request does not start the
        // spinner after the work has ended.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /*package*/ Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The elapsed label then shows "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Keep refreshing while playing
                    if (audioService.isPlaying()) {
                        // Re-posts itself on the bar every 1000 ms while the service plays, and
                        // stops scheduling once playback stops.
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /*package*/ void refreshPlaybackUi() {
        // Ensure the progress bar has been set (won't be true on
        // first run unless we manually refresh it).

        progressBar = (SeekBar) findViewById(R.id.seekbar);
        // The first branch applies while this playlist is the service's. Otherwise the bar is
        // disabled and every field reset to its empty look.
        if (progressBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);

                if (!audioService.hasTrack()) {
                    progressBar.setProgress(0);
                } else {
                    // The bar's maximum is the track duration in the same units as
                    // getPosition, so progress and seekTo use one scale.
                    progressBar.setMax(audioService.getDuration());
                    // The service title replaces the text only when the view was not looked up,
                    // when no text was ever set, or when it shows no_track. An error or other text
                    // stays.
                    if ((trackTitleView == null)
                        || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    // The current position sets the bar and elapsed label first, then getDuration
                    // sets the total label. -1 from either call gives "0:00".
                    int duration = audioService.getPosition();
                    String label = "0:00";
                    if (duration != -1) {
                        progressBar.setProgress(duration);
                        label = TimeFormatter.format(duration);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime(label);

                    label = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        label = TimeFormatter.format(duration);
                    }
                    setTotalTime(label);

                    // If playing, keep refreshing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater chain while the service is
                        // playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // A new listener is attached on each refresh. Only drags by the user seek, and the
                // seek goes to the service only while this playlist is playing. The elapsed label
                // follows the drag either way.
                progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar arg0) {
                        }
                    });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Nothing from this playlist is loaded in the service, so the bar stops accepting
                // touches.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    // Refresh current track icon
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so comparisons that use it stay correct even
     * when the view is missing.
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
     * Compares only playlist identity. It is true while the service holds this playlist, whether
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The pause button shows only while playing this playlist, and the play button shows in every
     * other case. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Passes the current playlist through the manager's static slot, then asks the manager to
     * write it to the shared JSON file. The manager answers with PLAYLIST_SAVED or an ERROR_SAVING
     * status.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio492420_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, "Audio492420_playlist.json");
        Audio492420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as its listeners, and afterwards
     * only swaps the playlist. It starts a cache sync when everything needed is available, scrolls
     * back to the stored row, and then uses a pending autoplay request once.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                com.mivorio.dev809073.app926648.R.layout.audio_list_row_audio492420);

            trackList.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The cache check needs the playlist and both services.
        if (playlist != null && audioService != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // Restores the row stored by savePlaybackState, or row 0 when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore the saved list position
            int index = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Autoplay never interrupts this playlist. Example: service paused on this playlist,
            // nothing is played. Service paused on another playlist, or stopped, the requested
            // track plays.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (autoPlayFirst) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(PLAYLIST_MENU_CATEGORY_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService()) {
                menu.add(PLAYLIST_MENU_CATEGORY_SET_AS_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(PLAYLIST_MENU_CATEGORY_SET_AS_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(PLAYLIST_MENU_CATEGORY_SET_AS_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(PLAYLIST_MENU_CATEGORY_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL draws the shuffle icon in the accent color, SHUFFLE in the text color. An
        // unexpected mode gets the default look and returns early.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev809073.app926648.R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev809073.app926648.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev809073.app926648.R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev809073.app926648.R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev809073.app926648.R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColor(this, com.mivorio.dev809073.app926648.R.attr.colorPrimary));
                    color = textColor;
                    break;
                default:
                    image.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev809073.app926648.R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service first switches to the shared "audio_cache.dat" store, then
            // preloads this screen's own cache file, and only then starts a sync, so the sync
            // reads the loaded records.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audio492420_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio492420.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private void stopBlinking() {
        // Ends blinking and forces the time back to visible, so a stop during an invisible tick
        // does not leave it hidden. It does nothing before the view has been looked up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Handle events from AudioCacheService
    //

    // Redraws the rows, which show each track's cache state, whenever a cache record changes.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //
    // Handle events from SetRingtoneService
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    //
    // Handle events from PlaylistManager
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist source = null;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean emptyPlaylist;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before `playlist` is replaced. It is true when the service is bound and
                // holds no playlist or one that isSameAs the old list, and then the new instance
                // is handed to the service below.
                emptyPlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameAs(playlist));

                // Retain shuffle and repeat state of old playlist
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Locate the Playlist loaded from file

                source = Audio492420_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is redrawn, so the adapter and the
                    // service use the same instance and current track.
                    syncPlaylists(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the just-loaded list back through the manager, so the saved file
                    // holds this instance with the modes set above.
                    savePlaylist();

                    if (emptyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // A paused track of this playlist resumes blinking after the reload, as in
                        // onServiceConnected.
                        if (isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // The saved file could not be used, so the list is rebuilt from the resource
                // arrays. The answer arrives as PLAYLIST_EXPANDED.
                requestPlaylistExpand();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as for a loaded list, without savePlaylist here, because
                // requestPlaylistExpand asked the manager to save after expanding.
                emptyPlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Locate the Playlist expanded by playlist manager

                source = Audio492420_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (emptyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // The status must be a PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING needs handling, because the spinner would otherwise wait for an
                // EXPANDED broadcast that never arrives.
                String strState = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
                if (strState != null) {
                    switch (PlaylistStatus.valueOf(strState)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Called with `playlist` already set to source. When the service holds an older instance
         * of the same list, the new list takes the service's current track. It keeps the old index
         * when that row still matches the playing item, and otherwise looks the item up in source
         * by item, then by url. Example: old index -1, playing url X, X at row 5 of source gives
         * 5. A different, non-matching list in the service returns early and stays there.
         */
        private void syncPlaylists(Playlist source) {
            // Issue the new playlist to AudioService; if it is still playing an older version of it,
            // point the new playlist at the same track.

            if ((audioService != null) && (source != null)) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.prepare();
                    if (!current.equals(playlist)) {
                        if (!current.isSameAs(source)) {
                            return;
                        }
                        // Perform track replacement by matching item or uri

                        int trackIndex = current.getCurrentIndex();
                        if ((trackIndex == -1)
                            || (!AudioItem.isSameItem(current.getItem(trackIndex), audioService.getCurrentItem()))) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                trackIndex = source.indexOf(item);
                                if (trackIndex == -1) {
                                    trackIndex = source.indexOfUrl(item.url);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (source.isValidIndex(trackIndex)) {
                            source.setCurrentIndex(trackIndex);
                        }
                    }

                    // The new list takes over the service's playback state before the service
                    // receives it.
                    source.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(source);
                audioService.startIndex = 0;
            }
        }
    }

    // Brings cache item states in line with the files on storage and the playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. Its creator sets it before execute.
         */
        Audio492420 activity;

        CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean isCacheCorrected = false;

            // No playlist or no bound cache service means nothing to compare, so it reports no
            // change.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(isCacheCorrected);
            }
            // A downloaded file only counts while NetworkPrefs.allowCaching() is true. If it
            // is false, every entry marked downloaded loses the flag below, even when its file
            // still exists.
            boolean saveDownloads = NetworkPrefs.allowCaching();
            // Queued downloads are started only when NetworkPrefs.allowPreloading() allows it.
            // Otherwise they stay QUEUED until a later pass.
            boolean clearQueue = NetworkPrefs.allowPreloading();

            if (activity.audioService != null) {
                // With the audio service bound, each record is also checked against playback. When
                // another playlist is playing, an empty item is used as currentItem, and the
                // playback checks below also require samePlaylist.
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                // isCancelled is tested on each iteration, so cancelling in onStop ends the loop
                // early.
                for (int currentTrack = 0; (currentTrack < size) && !isCancelled();
                     currentTrack++) {
                    AudioItem playlistItem = activity.playlist.getItem(currentTrack);
                    if (playlistItem != null) {
                        String entryUri = playlistItem.url;
                        boolean isPlaying = playlistItem.isSameAs(currentItem);

                        if (activity.cacheService.isCached(entryUri)) {
                            CacheItem item = activity.cacheService.getItem(entryUri);
                            // Example: a record flagged downloaded whose file is gone loses the
                            // flag and counts as a correction.
                            if (item.downloaded) {
                                boolean fileExists = saveDownloads && activity.isCachedFileAvailable(entryUri);
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(entryUri, false);
                                    isCacheCorrected = true;
                                }
                            } else {
                                // State DOWNLOADED is synced with the existence of the cache file

                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // when the file exists, or goes back to NONE otherwise. Either
                                    // way it counts as a correction.
                                    boolean fileExists = saveDownloads && activity.isCachedFileAvailable(entryUri);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(entryUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(entryUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    isCacheCorrected = true;
                                }
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued entries start downloading only when preloading is allowed and
                            // the item is downloadable and not a live stream. This alone does not
                            // count as a correction.
                            if (clearQueue
                                && (state == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable()
                                    && (!playlistItem.source.isLiveStream())) {
                                    activity.cacheService.download(playlistItem.url);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING)
                                || (state == CacheItem.CacheState.STREAMING))
                                && (!samePlaylist || !isPlaying)) {
                                activity.cacheService.setItemStatus(entryUri, CacheItem.CacheState.STOPPED);
                                isCacheCorrected = true;
                            }
                        }

                        // Mirror the playback state of the item played by the audio service

                        if (samePlaylist && isPlaying) {
                            // The playing item gets STREAMING or PLAYING according to isStreaming,
                            // and a paused one gets PAUSED. A stopped service leaves the record as
                            // it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(entryUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(entryUri, CacheItem.CacheState.PLAYING);
                                }
                                isCacheCorrected = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(entryUri, CacheItem.CacheState.PAUSED);
                                isCacheCorrected = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the downloaded flag and state are repaired.
                // Playback states are left alone, and `continue` skips records that need no
                // change.
                int size = activity.playlist.size();
                for (int currentTrack = 0; (currentTrack < size) && !isCancelled();
                     currentTrack++) {
                    AudioItem playlistItem = activity.playlist.getItem(currentTrack);
                    if (playlistItem != null) {
                        String entryUri = playlistItem.url;

                        if (activity.cacheService.isCached(entryUri)) {
                            CacheItem item = activity.cacheService.getItem(entryUri);
                            if (item.downloaded) {
                                if (saveDownloads && activity.isCachedFileAvailable(entryUri)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(entryUri, false);
                            } else {
                                // State DOWNLOADED is synced with the existence of the cache file

                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (saveDownloads && activity.isCachedFileAvailable(entryUri)) {
                                    activity.cacheService.setItemFlag(entryUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(entryUri, CacheItem.CacheState.NONE);
                                }
                            }
                            isCacheCorrected = true;
                        }
                    }
                }
            }
            return new Boolean(isCacheCorrected);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task or a pass without changes leaves the list
            // alone.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed) {
                if ((activity.trackList != null)) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: if writing is now allowed and a request is
        // pending, the storage permission step follows with the saved code and index. Otherwise
        // the pending request is dropped.
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission denied

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and plays its current index, or 0 without a
            // playlist, whether or not the service held this list before.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Issue play command with new playlist and track index

                    final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are service commands.
                // Otherwise only the playlist's own current index moves and the rows are redrawn,
                // without any audio.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context-menu entries carry the action category as group id and the playlist position as item
     * id, as set in onCreateItemContextMenu. An item id of -1 or an unknown group goes to the default
     * handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int category = menuItem.getGroupId();

        switch (category) {
            case PLAYLIST_MENU_CATEGORY_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLiveStream();
                        // Storing the item comes before showDialog, because onPrepareDialog reads
                        // pendingItem to start the lookup.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_SET_AS_RINGTONE:
                if (canSetRingtone) {
                    // Write-settings permission comes first, then storage permission. Example: on
                    // Android M or later without write access, requestWriteSettingsPermission,
                    // then onActivityResult, then requestStoragePermission, then setTrackAsSound.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_SET_AS_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, index);
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_SET_AS_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, index);
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_SHARE:
                if (canShare) {
                    Intent activityIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Share text comes from describeTrack, and the app label is used when
                            // that text is empty.
                            String description = describeTrack(item);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                    AppInfo.getLabel(this, appLabelId));
                            }

                            activityIntent = new Intent(Intent.ACTION_SEND);
                            activityIntent.setType("text/plain");
                            activityIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (activityIntent != null) {
                        startActivity(activityIntent);
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_PLAY_BEFORE:
            // Both entries play the chosen track at once.
            case PLAYLIST_MENU_CATEGORY_PLAY_AFTER:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PLAYLIST_MENU_CATEGORY_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);

                    // Do not allow unplayable or live streams
                    if ((item != null) && item.isDownloadable() && !item.source.isLiveStream()) {

                        // Fresh request codes from IdGenerator keep these pending intents separate
                        // from earlier ones, since PendingIntent matches existing ones by request
                        // code and intent.
                        int requestCode = IdGenerator.next();
                        Playlist commandPlaylist = playlist;
                        String commandTrack = item.title;

                        // Create an intent to play the track
                        final Intent playIntent = new Intent(ACTION_PLAY, null,
                            this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (commandPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, commandPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio492420_PlaylistManager.getActionPrefix());
                        if ((commandTrack != null) && (!commandTrack.isEmpty())) {
                            playIntent.putExtra(EXTRA_TITLE, commandTrack);
                        }

                        // Create an intent to load the playlist

                        Intent loadIntent = Audio492420_PlaylistManager.createLoadIntent(this,
                            "Audio492420_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(
                            this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent trackIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                        if (trackIntent != null) {
                            // A bound service starts the download directly with the play intent
                            // attached. Otherwise the same request goes out as an intent with
                            // EXTRA_AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.startDownload(item.url, false, true, trackIntent);
                            } else {
                                // Request download and auto play the track after the file has been downloaded.

                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, item.url);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, trackIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Plain download, with the same checks as download-and-play but no play
                    // intent.
                    if ((item != null) && item.isDownloadable() && (!item.source.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(item.url);
                        } else {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item.url);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case PLAYLIST_MENU_CATEGORY_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service and has no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_PAUSE:
                // Pause and stop act only when the row is the current track of this playlist in
                // the service. A command from any other row is ignored.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Issue pause command

                    final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case PLAYLIST_MENU_CATEGORY_STOP:
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Issue stop command

                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case PLAYLIST_MENU_CATEGORY_RESET_POSITION:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the track in play, playback seeks to 0 and the saved progress is
                    // cleared. For other rows only the saved progress is cleared, and that needs
                    // the bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case PLAYLIST_MENU_CATEGORY_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Deletion goes to the bound service or, failing that, through an
                        // ACTION_CACHE_DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(item.url);
                        } else {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DELETE, null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // True marks the menu item as handled.
        return true;
    }

    //
    // Build activity
    //

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492420_activity_title);

        // setInflatedId(View.NO_ID) makes the inflated root keep the id from its layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Watch for button clicks.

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

        ImageButton img = (ImageButton) findViewById(R.id.prev);
        if (img != null) {
            img.setOnClickListener(this);
        }

        img = (ImageButton) findViewById(R.id.next);
        if (img != null) {
            img.setOnClickListener(this);
        }

        img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setOnClickListener(this);
        }

        img = (ImageButton) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setOnClickListener(this);
        }

        // Other methods use trackList without null checks, so this lookup must succeed.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog and spinner state. gettingTrackInfo is true when a track info lookup was
        // pending at save time.
        if (b != null) {
            showingTrackInfo = b.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUrl = b.getString(STATE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) b.getParcelable(STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = b.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = b.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = b.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = b.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = b.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = b.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = b.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = b.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored text goes to the title view at once, before the service reports.
                setTrackTitle(statusText);
            }
            refreshSpinning = b.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = b.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = b.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already loading, an expandable list is loaded from the saved
        // file, with maxAge 0 when a track info dialog was open or pending and one day otherwise.
        // A fixed list is built at once from the resource arrays.
        if (!Audio492420_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                com.mivorio.dev809073.app926648.R.array.Audio492420_track_types,
                com.mivorio.dev809073.app926648.R.array.Audio492420_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Issue asynchronous load intent to playlist manager
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Use predefined playlist

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same cacheKey and id as requestPlaylistExpand.
                expander.cacheKey = "Audio492420/playlist_926648_809073_492420";
                Playlist.PlaylistExpander loaded = expander.setTracks(this,
                    com.mivorio.dev809073.app926648.R.array.Audio492420_track_files,
                    com.mivorio.dev809073.app926648.R.array.Audio492420_track_titles,
                    com.mivorio.dev809073.app926648.R.array.Audio492420_track_descriptions,
                    com.mivorio.dev809073.app926648.R.array.Audio492420_track_types);
                loaded.creationMode = Playlist.CreationMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshTrackList();
            }
        } else {
            // The manager is busy and its result will arrive through PlaylistManagerReceiver.
            // Without a saved bundle, the expandable and refresh flags are computed again here.
            if (b == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev809073.app926648.R.array.Audio492420_track_types,
                    com.mivorio.dev809073.app926648.R.array.Audio492420_track_files);
            }

            if (Audio492420_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }


        // Enable volume control of streams used in the app

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is added here and again in onDelayedAdLoad.
        com.mivorio.dev809073.app926648.AdHelper.addContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColor take the colors from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated once and kept in trackInfoView, because managed dialogs are
            // reused. OK and cancel both clear showingTrackInfo, so a later save does not restore
            // the dialog.
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, clears the pending item and
                // removes the dialog, so the next showDialog creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Stop processing.

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev809073.app926648.R.menu.audio_list_options_menu,
            menu);

        // The share item is always shown as an action when allowed, and removed otherwise.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(com.mivorio.dev809073.app926648.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.mivorio.dev809073.app926648.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev809073.app926648.R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev809073.app926648.R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev809073.app926648.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        com.mivorio.dev809073.app926648.AdHelper.addContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup. Setting audioService to null makes later callbacks skip their
        // service work.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doSuperHandling = true;
        switch (item.getItemId()) {
            // Stop works whatever playlist the service holds.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                doSuperHandling = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doSuperHandling = false;
                break;

            case R.id.refresh:
                // Save playback state first, as the current item could change
                // upon loading the playlist.

                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                doSuperHandling = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are handled only with a playlist. Without one they fall through
                // to the superclass, as the shuffle entries always do.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doSuperHandling = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doSuperHandling = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doSuperHandling = false;
                }
                break;

            case R.id.share:
                String trackName = "";
                // Check if song is playing or just paused
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isLinkShareable())) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackName = describeTrack(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                        AppInfo.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                doSuperHandling = false;
                break;

            default:
                break;
        }

        if (doSuperHandling) {
            // Returns false only for unhandled items that the superclass also declines.
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored at every pause, so refreshTrackList can restore it later.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog's view, when it exists, from the track info fields. Each section
     * (heading, divider and text) is hidden when its value is null or empty.
     */
    /*package*/ void updateTrackInfo() {
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                    trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text is laid out, and the
                        // restored offset is not limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Both dialogs are filled here rather than in onCreateDialog, because managed dialogs are
     * built once and then reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The dialog view is filled only while showingTrackInfo is set, which showTrackInfo
            // and the saved instance state both provide.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    updateTrackInfo();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                // No pending item means the lookup already ended. The dialog is removed through a
                // post, so removal happens after showDialog has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams report their status through the stream metadata

                if (item.source.isLiveStream()) {
                    // Live-stream metadata is fetched only when the uri differs from lastBadUrl.
                    // Otherwise the dialog shows the item without stream data.
                    if (differsFromLastBadUrl(item.url)) {
                        pendingItem = item;
                        // infoTask is kept so the progress dialog's cancel and onDestroy can
                        // cancel the lookup.
                        MetadataTask metadataTask = new MetadataTask(new Audio492420TrackInfoListener(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                        break;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    break;
                }

                pendingItem = item;
                PlaylistLoadCallback listener = new Audio492420TrackDetailsListener(this, item);

                // Bundled assets are read from the playlist folder. Example: folder "audio" and
                // url "a.mp3" give "audio/a.mp3". If openFd fails, the dialog is shown through a
                // posted task.
                if (item.isAsset()) {

                    // Read the track info from the bundled asset

                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetPath = item.url;
                        String folderName = playlist != null ? playlist.folder : null;
                        if ((folderName != null) && (!"".equals(folderName))) {
                            assetPath = folderName + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch(IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio492420ShowTrackInfoTask(this, item));
                        }
                    }
                    break;
                }

                // Any other track is looked up by its url.
                ArtworkTask artworkTask = new ArtworkTask(listener);
                infoTask = artworkTask;
                artworkTask.execute(new String[]{item.url});
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat radio entries that match the stored modes each time the
        // menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request made by requestStoragePermission. pendingTrackIndex holds the
     * track index saved when the request was made. An empty grantResults, which the platform
     * delivers when the request is interrupted, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including codes passed to the superclass, so no stale request
        // remains.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. EXPANDED status triggers a new
        // expansion, SAVED a load of a file up to one day old, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            com.mivorio.dev809073.app926648.AdHelper.reset();

            // Reload or re-expand the playlist depending on the last state of the playlist manager

            PlaylistStatus currentStatus = Audio492420_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // A pending lookup is saved so onCreate can pass maxAge 0 to the load and onPrepareDialog
        // can start the lookup again.
        if (pendingItem != null) {
            b.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        b.putString(STATE_LAST_BAD7_HTML, lastBadUrl);
        b.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                b.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        b.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        b.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        b.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        b.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        selectedType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start. The ACTION_START intent creates the service when needed.
        if (!serviceBound && !bindRequested) {
            final Intent intent = new Intent(ACTION_START, null,
                this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindAudioService(intent);
        }
        // Started as well as bound, so that a running download outlives the screen.
        startService(new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class));
        bindService(new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class), cacheConnection,
            Context.BIND_AUTO_CREATE);

        // Every receiver listens on the local broadcast manager with the default category.
        if (audioReceiver == null) {
            IntentFilter receiverFilter
                = new IntentFilter(BROADCAST_STATE_CHANGED);
            receiverFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            receiverFilter.addAction(BROADCAST_POSITION_CHANGED);
            receiverFilter.addAction(BROADCAST_TRACK_CHANGED);
            receiverFilter.addAction(BROADCAST_PLAYER_ERROR);

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter
                = new IntentFilter(BROADCAST_RINGTONE_SET);
            receiverFilter.addAction(BROADCAST_RINGTONE_ERROR);

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter
                = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            receiverFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            receiverFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            receiverFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            receiverFilter.addAction(BROADCAST_ERROR);

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter receiverFilter
                = new IntentFilter("com.mivorio.dev809073.app926648.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, receiverFilter);
        }

        // Brings the controls up to date from the service, or resets them when it is not bound
        // yet.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes an expandable list to its file unless the manager is already saving.
        if (playlistExpandable && !Audio492420_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, and clears
        // both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service every time, so it is unbound every time.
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

        // The next setTrackTitle and refreshPlaybackUi calls look these views up again.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int startColor, int endColor) {
        // -1 means the swatch has no start color, and the controls keep their background. endColor
        // goes to applyThemeColor, where -1 again means the toolbar theme's color.
        if (startColor != -1) {
            toolbarColor = startColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(endColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
