/*
 * Drives a playlist screen with a music-control bar, keeping the list, the bar and two bound
 * services in step: AudioService plays tracks and AudioCacheService keeps per-track download
 * records. onStart binds both services and registers local broadcast receivers for player state,
 * cache changes, ringtone results and playlist-manager results, and onStop undoes all of it. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio492261_PlaylistManager, whose results arrive as broadcasts and replace the playlist field.
 * Shuffle and repeat choices persist in shared preferences. Row context menus set tracks as
 * sounds, share them, show track info dialogs and manage downloads.
 */
package com.mivorio.dev809073.app926648;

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
 * Acts as its own click listener for the control buttons, and as the PlaylistAdapter row-click and
 * context-menu listener; refreshPlaylistAdapter passes this activity for both when it creates the
 * adapter.
 */
public class Audio492261 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of the screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentReachability sParentChecker = new MivorioActivity.ParentReachability();
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it only while it is still
     * -1.
     */
    int appLabelId = -1;
    /**
     * Mirror of the text last passed to setTrackTitle, kept even when no title view exists. It is
     * saved as StatusText and restored in onCreate, and several paths compare it with the no_track
     * string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    private int toolbarSwatchColor;
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * The which values a dialog reports for its positive and negative buttons.
     */
    private static final int WRITE_PERMISSION_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    private static final int WRITE_PERMISSION_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi activeLoader;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the visible text
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Fallback tints used until applyThemeColors runs. activeTint colours the main controls and
     * mode icons that are on; inactiveTint colours mode icons that are off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Compared by hasChangedFrom: a live stream whose url equals this value gets empty track info
     * without a metadata fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. onPrepareDialog fills
     * the dialog only while it is true, and onCreate uses it when choosing the playlist load age
     * after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Id for the managed showDialog, removeDialog, onCreateDialog and onPrepareDialog calls. This
     * one is the info dialog; GETTING_TRACK_INFO_DIALOG below is the progress dialog shown while a
     * fetch runs.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved while the dialog shows and
     * reapplied by updateTrackInfo after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. fillTrackInfo writes them, onSaveInstanceState and
     * onCreate carry them across recreation, and updateTrackInfo hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * The row whose info is being fetched and the task doing it. A non-null pendingTrackItem is
     * saved, so after recreation the restored progress dialog's onPrepareDialog starts the fetch
     * again; resetTrackInfo and a cancel of the progress dialog clear both.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * The sound request and the row, carried across the rationale dialog, the write-settings
     * screen and the permission callback. -1 in either means nothing is pending, and each end of
     * the flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Used both as the permission-type argument and as the requestPermissions request code, so
     * onRequestPermissionsResult can map the code back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Row to play once the player is available, taken from the AutoPlayTrack intent extra; -1
     * means none. onServiceConnected or refreshPlaylistAdapter consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Cached title view. playTrack and onStop set it to null, and refreshPlayerUi rewrites the
     * title whenever it is null, so a new track's title replaces whatever was shown.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set when bindService is issued, serviceBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true and then
     * clears both, so the player connection is not bound twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and set
     * back to null in onStop, which pairs every registration with one unregistration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started cache sync, replaced by each new sync from cacheConnection or
     * refreshPlaylistAdapter; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Switches for the context-menu entries; onCreateItemContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the flag again. shareInActionBar decides
     * between pinning the share item to the action bar and removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private static final String UNKNOWN = "";
    /**
     * The refresh menu item, or null before the menu is built and when refreshNeeded is false.
     * refreshSpinnerOn records a spinner request made while the item was null, so
     * onCreateOptionsMenu can show it later; both spinner flags and refreshNeeded are saved with
     * the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerOn;
    /**
     * pendingAutoPlay asks for row 0 to be played once the player is ready; onCreate starts it
     * false and each consumer clears it. playlistExpandable tells whether the track resources go
     * through the manager's expansion, and selects loading, saving and restart behaviour.
     */
    private boolean pendingAutoPlay;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Visibility the blinker applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that constructs the activity. showTrackInfo and onPrepareDialog post
     * their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Blinks the elapsed-time text while playback is paused. Each run flips it between visible and
     * invisible, and stopBlinking forces it back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Trace from a fresh blinker: run one hides the time (flag false, then true), run
                // two shows it (flag true, then false), and so on. Without a time view nothing
                // flips.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Constant flags; most callers ignore the result.
    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isSeekDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Builds the share text for one track. A titled track gives its title, then album, artist and
     * year joined by ", " in parentheses, then the url when isLinkShareable; an untitled track
     * gives its url alone. Example: title "Song", no album, artist "Band", year "1999", not
     * shareable gives "Song (Band, 1999)". The result always goes through the listening_to format
     * string, also for a null track.
     */
    private String describeTrack(AudioItem track) {
        String title = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, so "Song" with none of them stays plain.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Reached only for titled tracks, so the url follows the title after one space;
                // the untitled branch below uses the url in place of a title.
                if (track.isLinkShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    title = track.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request first so the dialog callbacks and onRequestPermissionsResult can read
     * it. With storage permission already granted it sets the sound at once; otherwise it explains
     * via a confirm dialog or requests the permission directly, and the work resumes in
     * onRequestPermissionsResult with the stored row.
     */
    private void checkPermissionAndSetSound(int permissionType, int trackIndex) {
        this.pendingPermissionRequest = permissionType;
        this.pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied before without choosing never-ask-again, so the
            // explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case WRITE_PERMISSION_POSITIVE:
                                        // The request code is the stored type, which equals
                                        // permissionType, so onRequestPermissionsResult sees the
                                        // same code on both paths.
                                        ActivityCompat.requestPermissions(Audio492261.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case WRITE_PERMISSION_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // A type other than the three request codes sets nothing but still clears the pending
            // fields.
            switch (permissionType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk, the caching preferences
     * and the live player state, on an AsyncTask worker thread. The activity field must be set
     * before execute, since doInBackground dereferences it. The result is a Boolean telling
     * whether any record changed, and onPostExecute redraws the list only for true when the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492261 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // doInBackground always returns a non-null Boolean, so the unboxing here never sees
            // null. The isCancelled check drops results after onStop cancelled the task.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;

            updated = false;
            // Without both a playlist and a bound cache service the pass changes nothing and
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching = NetworkPrefs.allowCaching();
                boolean preloading = NetworkPrefs.allowPreloading();
                // With a player bound, records are also aligned with playback; without one, the
                // else branch below only reconciles the downloaded flag and the DOWNLOADED state.
                if (activity.audioService != null) {
                    // When this screen's playlist is not the player's, currentItem is
                    // AudioItem.empty(), so each isCurrentTrack comparison below is made against
                    // an empty item.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                // A pinned record stays pinned only while caching is allowed and
                                // its file still exists. Otherwise the pin is dropped.
                                if (cachedItem.downloaded) {
                                    if (!(caching && activity.isCachedFileOnDisk(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFileOnDisk(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Queued records start downloading only when preloading is
                                // allowed, and never for live streams or items that are not
                                // downloadable. Starting a download does not set updated. Records
                                // left PLAYING or STREAMING are set to STOPPED unless they are the
                                // player's current track in this very playlist.
                                CacheItem.CacheState state = cachedItem.state;
                                if (preloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Runs whether or not the row had a saved record. While the player
                            // plays, the record becomes STREAMING or PLAYING according to
                            // isStreaming; while paused it becomes PAUSED; in other player states
                            // it is left alone.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same flag and DOWNLOADED repair as the player branch, without touching play
                    // states.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                if (cachedItem.downloaded) {
                                    if (!(caching && activity.isCachedFileOnDisk(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFileOnDisk(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }
            return new Boolean(updated);
        }
    }

    /**
     * Returns false when the cache service is unbound or the url is null or empty. Otherwise
     * it checks the path the service resolves for that url.
     */
    private boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachedPath(url)).exists();
    }

    /**
     * One listener serves both buttons and tells them apart by the which value, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. The cancel listener covers dismissal by back or an outside touch, which
     * fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and, for a ringtone, that the device has telephony. Passing all
     * hands the item, the playlist folder and the type to SetRingtoneService; each failing check
     * shows its own toast. type must be one of the three RingtoneManager types, since
     * getSoundTypeName throws for others.
     */
    private void setAudioAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer releases
     * ask the system.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null manager is treated as having telephony. PHONE_TYPE_NONE, as on a device without a
     * phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then offers to open the system screen where the user lets this app
     * change system settings. The answer comes back through onActivityResult with
     * WRITE_SETTINGS_REQUEST; the negative button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionRequest = permissionType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case WRITE_PERMISSION_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen show this app's own
                                // switch.
                                intent.setData(Uri.parse("package:com.mivorio.dev809073.app926648"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case WRITE_PERMISSION_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * tint -1 takes the active colour from the toolbar theme's text colour, keeping the previous
     * activeTint when the theme attribute is missing; any other value is used as is. inactiveTint
     * is the theme's secondary text colour derived from activeTint, or activeTint itself without a
     * theme. Play, pause, prev, next, the title and both time texts get activeTint; the shuffle
     * and repeat indicators get inactiveTint.
     */
    private void applyThemeColors(int tint) {
        if (tint == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            activeTint = tint;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeTint);
        }


        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeTint);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeTint);
        }
        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeTint);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev809073.app926648.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist with
     * the manager's current one, reapply the stored modes, sync the player and rebind the list;
     * LOADED also saves and refreshes the control bar, while EXPANDED hides the refresh spinner.
     * NOT_LOADED starts an expansion from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the player has no playlist or holds this one. Only then is the loaded
                // playlist pushed to the player. It is computed before playlist is replaced,
                // because isSameAs must be checked against the old object.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Read from preferences before the swap, so a loaded playlist takes the user's
                // last shuffle and repeat choices whatever the file held.
                Playlist.RepeatMode repeatMode = Audio492261.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio492261.this.getShuffleMode();
                Playlist loaded = Audio492261_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Writes the loaded playlist back through the manager with the reapplied
                    // modes.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isUiRefreshEnabled();
                    refreshPlayerUi();
                    isSeekDebugEnabled();
                    // Restores the paused blink when the player is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the track resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio492261.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio492261.this.getShuffleMode();
                Playlist loaded = Audio492261_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        // ERROR_EXPANDING falls through after hiding the spinner; save and load
                        // errors do nothing here.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands loaded to the player while keeping the player on its current track. At both call sites
     * playlist already equals loaded. If the player holds a different object that isSameAs loaded,
     * the row index is carried over; if it holds an unrelated playlist, the player is left
     * untouched. The player's playback state is copied into loaded, and when the player has no
     * playlist at all, loaded is simply set.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // Example: the player's playlist has current index 3 and its row 3 is the
                    // player's current item, so loaded is set to row 3. If that index is -1 or now
                    // points elsewhere, the player's current item is searched in loaded, first as
                    // an item and then by url; no current item gives -1, and loaded's index then
                    // stays as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copied whenever the player had a playlist, including when it was this same one.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the file name and maxAge
     * in milliseconds under MAX_AGE_MILLISECS. The outcome reaches PlaylistManagerReceiver as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.LOAD", null, this, Audio492261_PlaylistManager.class);
        load.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", "Audio492261_playlist.json");
        load.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * On connect it takes the service from the binder's reference, refreshes the bar and
     * reconciles playlists: a player playlist that isSameAs this one is adopted so both sides
     * share one object, and a player without tracks receives this one. Then at most one queued
     * play runs, autoPlayTrack before pendingAutoPlay, and both are cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlayerUi();
            isSeekDebugEnabled();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty player playlist counts as none, so this screen's playlist replaces it.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Sharing the player's object means index, modes and playback state
                        // changed by either side are seen by both.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the service switches to one record file and preloads this screen's record file,
     * then a sync pass starts so rows show fresh cache states. On disconnect only the flag and the
     * loader reference change; audioCacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheConnected = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.preload("Audio492261_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio492261.this;
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            activeLoader = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * "Audio" lowercased plus "_event" gives "audio_event"; the lowercasing uses the default
     * locale.
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Localised name of a RingtoneManager sound type for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492261_activity_title);
    }

    /**
     * Private preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE. Scroll row
     * and playback position go to getPreferences instead, the per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev809073.app926648.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored; Enum.valueOf
     * throws IllegalArgumentException for a stored name outside ShuffleMode. The fallback to the
     * playlist, then the player, then SEQUENTIAL runs only when prefs is null. getRepeatMode below
     * follows the same steps with OFF.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * null or empty text shows nothing. The first call creates the toast; later calls change its
     * text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * SEQUENTIAL resets the shuffle drawable and uses inactiveTint; SHUFFLE keeps the current
     * drawable with activeTint; any other mode resets the drawable with inactiveTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveTint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted with activeTint. Any other mode gets the plain
     * icon in inactiveTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes come from preferences, so the icons follow the stored choice rather than the
     * player's.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the mode on this screen's playlist, reshuffling it on SHUFFLE, then on the player's
     * playlist. The player's list is reshuffled only when there is no screen playlist or its
     * tracks differ, so a shared object or a list with the same tracks is not shuffled a second
     * time. The icon, the stored preference and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the file before returning, on the calling thread.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the player through setRepeatMode, to this playlist, to the icon and to
     * the stored preference, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar, wires the buttons and the list, restores saved state, reads the
     * auto-play request and obtains a playlist: loaded or expanded by the manager for expandable
     * resources, or built here for fixed ones. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492261_activity_title);

        // The control bar comes from a ViewStub, set to the music_controls layout before
        // inflating.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id it has in the music_controls
            // layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        boolean gettingTrackInfo = false;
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout of the list on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // appLabelId holds the app label's string id, which AppInfo.getLabel turns into text
        // for the share text.
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getLabelId(this);
        }
        // Restores the info dialog texts, the status title, the menu spinner flags and the
        // expandable flag; the title is pushed to the view at once. The dialogs themselves come
        // back through the managed dialog mechanism.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is idle, expandable resources are loaded from the saved JSON and fixed
        // ones are built here at once. While it is busy, its result will arrive as a broadcast, so
        // only the flags are set on a fresh start and the spinner is shown during an expansion.
        if (!Audio492261_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492261_track_types, R.array.Audio492261_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A pending or open track info dialog passes 0 instead of one day.
                loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio492261/playlist_926648_809073_492261";
                Playlist.PlaylistExpander withResources = expander.setTracks(this, R.array.Audio492261_track_files, R.array.Audio492261_track_titles, R.array.Audio492261_track_descriptions, R.array.Audio492261_track_types);
                withResources.creationMode = Playlist.CreationMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the restored flags are kept instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492261_track_types, R.array.Audio492261_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio492261_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.addContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyThemeColors(-1);
    }

    /**
     * Publishes an empty playlist with the stored modes as the manager's current one, then asks
     * the service to fill it from the track resource arrays and save it to the JSON file
     * afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio492261/playlist_926648_809073_492261";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio492261_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492261_track_files);
        expand.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492261_track_titles);
        expand.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492261_track_descriptions);
        expand.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492261_track_types);
        expand.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", "Audio492261_playlist.json");
        expand.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners, or gives the
     * existing adapter the current playlist. It then starts a cache sync, restores the saved
     * scroll row and consumes any queued play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492261));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The cache check needs the playlist and both services.
        if (playlist != null && audioService != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // listIndex is the first fully visible row saved by savePlaylistState; 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A queued play starts only when the player is preparing, or is paused on a different
        // playlist; the request is cleared either way. Example: autoPlayTrack 2 with the player
        // paused on this same playlist plays nothing and resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * True when the bound player's playlist isSameAs this one. The player does not have to be
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Marks the row current in this playlist, then, if the adapter has the row and a player
     * reference exists, hands the playlist to the player with auto-play off and starts its play
     * action with the row index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev809073.app926648.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces refreshPlayerUi to rewrite the title for the new track.
            titleView = null;
            // A player reference without a live connection is rebound with the same intent, and
            // onServiceConnected then refreshes the bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks the seek bar up each time; with none found nothing changes. With the player on this
     * playlist it shows the track's duration, position, title and play state and listens for
     * drags; otherwise it resets the bar to the no-track look and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, nothing was shown, or
                    // no_track is shown, so an error or now-playing text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    String position;
                    // -1 means no known position, shown as 0:00 at the start of the bar.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);
                    int duration = audioService.getDuration();
                    position = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(position);
                    // Starts the once-a-second progress updates, which stop by themselves when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, so progress set by the updater or by
                        // broadcasts does not seek back into the player.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
            }
        }
    }

    /**
     * Moves the bar and the time text to the player's position and reposts itself one second later
     * while the player plays. A paused or stopped player, or a null seekBar after onStop, ends the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 goes to setProgress as is, which ProgressBar clamps to its minimum, and
                    // the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isSeekDebugEnabled();
            }
        }
    };

    /**
     * Redraws the rows, which show each track's cache state, whenever a cache record changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and playback position whenever the screen loses the foreground.
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A manager status of EXPANDED starts a
        // new expansion, SAVED reloads the file with a one-day max age, and other statuses leave
        // the playlist as is.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio492261_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reread on each start, so a preference changed elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // The connection callback completes the setup once the bind succeeds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev809073.app926648.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so that a running download outlives the screen.
        startService(new Intent("com.mivorio.dev809073.app926648.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent("com.mivorio.dev809073.app926648.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Player broadcasts: state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev809073.app926648.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev809073.app926648.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // Draws the bar from whatever player reference is held, before the connection callbacks
        // run again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only while the manager is neither saving nor expanding, so a running job is not
        // overlapped.
        if (this.playlistExpandable && !Audio492261_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the sync so it does not redraw a stopped screen.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unconditional, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The title view is looked up anew after a restart, and a null seek bar ends the progress
        // chain at its next run.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist, which happens before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.SAVE", null, this, Audio492261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", "Audio492261_playlist.json");
        Audio492261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the per-activity preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. Playing on another playlist counts as not playing, so
     * this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view exists, and forces it visible because the blinker may have
     * stopped on a hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True for any non-null string other than lastBadUrl. null always gives false.
     */
    private boolean hasChangedFrom(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Play hands this playlist to the player and plays its current row, or row 0 without a
     * playlist. Pause and stop send actions to the player. Prev and next drive the player when it
     * holds this playlist, else only move this playlist's own cursor and redraw. Shuffle toggles
     * between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev809073.app926648.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * With real info, the title gets the stream title appended after an empty line, and the server
     * status lists online state, current and unique listeners, peak, maximum and bitrate, one per
     * line. A null info or one identical to TrackInfo.empty() keeps only the title and an empty
     * status. Artist, album and year are always set to UNKNOWN; the description comes from the
     * item. Example: title "Radio" and stream title "Song" give "Radio", two line separators, then
     * "Song".
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String serverStatus;
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            serverStatus = getString(info.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            serverStatus = "";
        }
        trackInfoShoutcast = serverStatus;
        trackInfoArtist = UNKNOWN;
        trackInfoAlbum = UNKNOWN;
        trackInfoYear = UNKNOWN;
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then on the handler's thread removes the progress dialog,
     * fills the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        resetTrackInfo();
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    prepareTrackInfoDialog();
                    // Must precede showDialog, because onPrepareDialog fills the dialog only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedFrom(item.url);
                }
            });
        }
    }

    /**
     * Ends the pending lookup, so that a rotation does not start it again.
     */
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * A new info dialog always opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView for updateTrackInfo and for saving
     * its scroll. Cancelling the progress dialog cancels the running fetch, clears the pending
     * item and removes the dialog, so the next showDialog builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the managed dialog instance, so a later request
                            // does not reuse this one.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows each section of the info dialog only when its text is non-empty. Nothing happens
     * before the dialog view exists.
     */
    void updateTrackInfo() {
        ScrollView scrollView;
        if (this.trackInfoView != null) {
            String title;
            View lineView;
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows track_has_no_title instead of hiding the section.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View viewHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            lineView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            viewHeading = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            viewHeading = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            viewHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            viewHeading = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                // Without a description view the method stops here and the scroll offset is not
                // restored.
                if (textView == null) {
                    return;
                }
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the view has been laid out with the new
                    // text.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio492261.this.trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For the progress dialog, this is where the fetch starts. The fetch therefore restarts
     * whenever the dialog is prepared again, including when managed dialogs are restored after
     * rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (this.showingTrackInfo) {
                    updateTrackInfo();
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                if (this.pendingTrackItem != null) {
                    final AudioItem trackItem = this.pendingTrackItem;
                    // Live streams are read with MetadataTask on the URL, assets through an
                    // AssetFileDescriptor, and anything else with ArtworkTask. A live stream whose
                    // URL equals lastBadUrl skips the fetch and shows empty info.
                    if (trackItem.source.isLiveStream()) {
                        if (!hasChangedFrom(trackItem.url)) {
                            showTrackInfo(trackItem, TrackInfo.empty());
                            return;
                        }
                        this.pendingTrackItem = trackItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio492261TrackInfoListener(this, trackItem));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    this.pendingTrackItem = trackItem;
                    Audio492261TrackDetailsListener listener = new Audio492261TrackDetailsListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.pendingTask = task;
                        try {
                            String filepath = trackItem.url;
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; an empty
                            // folder opens "a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filepath = playlist.folder + "/" + filepath;
                            }
                            AssetFileDescriptor asset = getAssets().openFd(filepath);
                            task.execute(new AssetFileDescriptor[]{asset});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio492261ShowTrackInfoTask(this, trackItem));
                            }
                            return;
                        }
                    }
                    ArtworkTask artworkTask = new ArtworkTask(listener);
                    this.pendingTask = artworkTask;
                    artworkTask.execute(new String[]{trackItem.url});
                    return;
                } else if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio492261.this, getString(R.string.error_could_not_get_mp3_track_info_with_title, ""), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Cancels any running info fetch and drops the player reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the info-dialog state, the status title and the menu flags for onCreate. The scroll
     * offset is read from the live view only while the info dialog shows; otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerOn);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. The refresh item survives only
     * when refreshNeeded and is remembered so the spinner methods can expand it; a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerOn) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument onCreateOptionsMenu belongs to MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Collapsing the refresh item's action view ends the spinner; a stored request is cleared too.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinnerOn = false;
    }

    /**
     * With the item available its action view is expanded at once and no request stays pending;
     * without it the request is stored for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinnerOn = false;
            return;
        }
        this.refreshSpinnerOn = true;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Items handled here return true without reaching super. Both shuffle items are applied and
     * still passed on to super, since they leave handled false; repeat items apply only with a
     * playlist and otherwise reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.share:
                String trackInfo = "";
                // Share text in order of preference: the player's current title with its shareable
                // url, then describeTrack of this playlist's current row, then the app label.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A no_track title is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLinkShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(this.playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll row before rebuilding the playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                Audio492261.getEventName();
                Audio492261.this.getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected decodes. Here group 6 is track info, added only for a non-null item; 1
     * is ringtone, 2 notification, 3 alarm and 4 share, each behind its flag. An invalid row gets
     * no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone, matching the check in setAudioAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index and the group id selects the action. Groups 1 to 3 set a sound,
     * 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and
     * 15 play, 16 pauses, 17 stops, 18 restarts from zero and 19 deletes the cached file. A listed
     * group returns true even when it did nothing; unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            AudioItem localItem;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access comes first; once it is granted, onActivityResult
                        // continues with the storage permission check.
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(PERMISSION_REQUEST_SET_RINGTONE, index);
                            return true;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                            return true;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(PERMISSION_REQUEST_SET_ALARM, index);
                            return true;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            localItem = this.playlist.getItem(index);
                            if (localItem != null) {
                                String trackInfo = describeTrack(localItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        localItem = playlist.getItem(index);
                        if (localItem != null) {
                            localItem.source.isLiveStream();
                            // Set before showDialog, because onPrepareDialog reads it to start the
                            // fetch.
                            pendingTrackItem = localItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        localItem = playlist.getItem(index);
                        if (localItem != null && localItem.isDownloadable() && !localItem.source.isLiveStream()) {
                            // Download, then play: playPendingIntent is handed over as the
                            // AUTOPLAY_INTENT for this index. Its play intent carries the playlist
                            // id, the manager prefix and a PendingIntent that loads the JSON
                            // playlist file. Each PendingIntent gets its own request code from
                            // IdGenerator.next().
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = localItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev809073.app926648.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev809073.app926648.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYLIST_MANAGER_PREFIX", Audio492261_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev809073.app926648.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio492261_PlaylistManager.createLoadIntent(this, "Audio492261_playlist.json");
                            playIntent.putExtra("com.mivorio.dev809073.app926648.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same url and auto-play
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(localItem.url, false, true, playPendingIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev809073.app926648.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", localItem.url);
                                download.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        localItem = playlist.getItem(index);
                        if (localItem != null && localItem.isDownloadable() && !localItem.source.isLiveStream()) {
                            // Same choice as above, with auto-play off.
                            if (audioCacheService != null) {
                                audioCacheService.download(localItem.url);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev809073.app926648.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", localItem.url);
                            intent.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        localItem = playlist.getItem(index);
                        if (localItem != null) {
                            audioCacheService.cancelDownload(localItem.url);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the row the player is currently on in this
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the player's current row, playback seeks to 0 and the saved progress
                        // resets; for another row only the saved progress resets, which needs the
                        // cache service. The list is redrawn when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        localItem = playlist.getItem(index);
                        if (localItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(localItem.url);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev809073.app926648.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", localItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other row is played.
        if (index >= 0) {
            playTrack(index);
            Audio492261.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch, leaving the control-bar background as it was; the toolbar colour is
        // applied either way, with -1 falling back to the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Player broadcasts are acted on only while the player holds this playlist. STATE_CHANGED
     * updates buttons, blinking, seek bar and title per state and redraws the rows;
     * POSITION_CHANGED moves the bar when it exists; NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio492261.this.isPlayingThisPlaylist()) {

            } else if ("com.mivorio.dev809073.app926648.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.STATE");
                intent.getIntExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        isUiRefreshEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title already showing no_track is kept; any other title is blanked.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the coming track's title and the pause button, and restarts
                    // the time at 0:00.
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
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev809073.app926648.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev809073.app926648.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    isSeekDebugEnabled();
                }
            } else if ("com.mivorio.dev809073.app926648.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: with the player stopped and statusText
                // "Song", a new non-empty text blanks the title instead of showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev809073.app926648.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev809073.app926648.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Adds the content ad again when it loads late.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.addContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The request code names the sound type and the row comes from pendingTrackIndex. Only the
     * first grant result is checked, since one permission is requested. The pending request is
     * cleared whatever the outcome, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }
}
