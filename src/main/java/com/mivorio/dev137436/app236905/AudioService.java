/*
 * Plays audio through one MediaPlayer, which it creates on first use, resets for each new source
 * and releases on stop or completion. Sources are tracks of the shared static playlist, filtered
 * to the subclass's two track types and addressed by an index into that filtered list, or a URL.
 * Each start of playback asks for audio focus first; a stop gives focus up and removes the
 * foreground notification; a pause always refreshes the notification and gives up focus unless the
 * pause came from a focus loss. FocusManager turns focus changes into pauses, ducking and resumes,
 * working on the outer service's player and state fields.
 */
package com.mivorio.dev137436.app236905;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of the playlist handed over by the playlist manager, or a URL, through one
 * MediaPlayer, holding audio focus and a foreground notification with the playback actions while
 * it plays. Subclasses name the actions, the track types they play and how focus is asked for.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String EXTRA_INDEX = "com.mivorio.dev137436.app236905.extra.INDEX";
    static final String EXTRA_URL = "com.mivorio.dev137436.app236905.extra.URL";
    static final String BROADCAST_PREPARED = "com.mivorio.dev137436.app236905.AudioService.broadcast.PREPARED";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Rewinding within this many milliseconds of a track's start goes to the previous track.
     */
    private static final int REWIND_TO_PREVIOUS_MS = 3000;

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    interface PlayerControl {
        enum Capability {
            SEEK_TO
        }

        boolean supports(Capability capability);

        void seekTo(int msec);
    }

    /**
     * Static and volatile, so a playlist handed over by onPlaylistLoaded or onPlaylistExpanded is
     * seen by every instance and thread; getTracks copies the reference once per call.
     */
    private static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    FocusManager focusManager;
    MediaPlayer player;
    private int trackIndex;
    private String currentSource = "";
    private String currentTitle = "";

    /**
     * supports ignores which capability is asked about: it answers true whenever a player exists
     * and is not preparing.
     */
    final PlayerControl playbackController = new PlayerControl() {
        @Override
        public boolean supports(Capability capability) {
            return player != null && playbackState != PlaybackState.Preparing;
        }

        @Override
        public void seekTo(int msec) {
            if (player != null) {
                player.seekTo(msec);
            }
        }
    };

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract int getPrimaryType();

    abstract int getSecondaryType();

    abstract AudioFocusRequest getFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackReset();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackStopped();

    protected abstract void onTrackChanged(String track);

    protected abstract void onTrackProgress(String track, long msec);

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * The current playlist's tracks of the primary or secondary type.
     */
    private List<Playlist.Track> getTracks() {
        // Built afresh on each call, so trackIndex indexes the filtered list as it is at that
        // moment; with no playlist the list is empty.
        List<Playlist.Track> tracks = new ArrayList<Playlist.Track>();
        Playlist current = playlist;
        if (current != null) {
            for (Playlist.Track track : current.tracks) {
                if (track.type == getPrimaryType() || track.type == getSecondaryType()) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }

    /**
     * Plays the track at the intent's INDEX, or the current track when it has none.
     */
    void startPlayback(Intent intent) {
        // A null intent, or one without INDEX, replays the current trackIndex.
        int index = (intent != null) ? intent.getIntExtra(EXTRA_INDEX, trackIndex) : trackIndex;
        playTrack(index);
    }

    void startUrlPlayback(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null && url.length() > 0) {
            play(url, url);
        }
    }

    private void playTrack(int index) {
        List<Playlist.Track> tracks = getTracks();
        // An out-of-range index is ignored and leaves trackIndex as it was; for example, with 3
        // matching tracks, index 3 does nothing.
        if (index >= 0 && index < tracks.size()) {
            trackIndex = index;
            play(tracks.get(index).file, tracks.get(index).title);
        }
    }

    /**
     * Prepares the player asynchronously from a URI, URL or path; onPrepared takes over.
     */
    private void play(String source, String title) {
        requestAudioFocus();
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(getAudioAttributes());
            player.setOnPreparedListener(this);
            // On completion the player is released through stopPlayback, so the next play() builds
            // a new player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlaybackCompleted();
                    stopPlayback();
                }
            });
        } else {
            // Reset returns a reused player to the idle state so that setDataSource can be called
            // again.
            player.reset();
            onPlaybackReset();
        }
        currentSource = source;
        currentTitle = title;
        onTrackChanged(source);
        try {
            player.setDataSource(this, Uri.parse(source));
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that can't be opened stops everything, which also releases focus and the
            // notification.
            stopPlayback();
        }
    }

    /**
     * Starts the prepared player and tells listeners.
     */
    void notifyPrepared() {
        if (player != null) {
            player.start();
        }
        Intent intent = new Intent(BROADCAST_PREPARED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the prepared source so that listeners can match the broadcast to what they asked
        // to play.
        intent.putExtra(EXTRA_URL, currentSource);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Pauses a playing track; releaseFocus also gives up audio focus, as a user's pause does.
     */
    void pausePlayback(boolean releaseFocus) {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // The position is read after pausing, so the reported progress is where playback
            // halted.
            onTrackProgress(currentSource, player.getCurrentPosition());
            onPlaybackPaused();
            showNotification(currentTitle);
        }
        // Focus is given up even when nothing was playing.
        if (releaseFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    /**
     * Resumes a paused track, or else starts playback.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused && player != null) {
            requestAudioFocus();
            player.start();
            setPlaybackState(PlaybackState.Playing);
            showNotification(currentTitle);
        } else {
            startPlayback(intent);
        }
    }

    void skipTrack() {
        int count = getTracks().size();
        if (count > 0) {
            // Wraps to the first track; for example, with 5 tracks and trackIndex 4, the next
            // index is 0.
            playTrack((trackIndex + 1) % count);
        }
    }

    /**
     * Back to the start of the track, or to the previous track when near its start.
     */
    void rewindTrack() {
        // For example, at 5000 ms the track restarts; at 1000 ms on index 2, index 1 plays; on
        // index 0 it always restarts. While preparing, or with no player, it goes back a track if
        // one exists.
        if (player != null && playbackState != PlaybackState.Preparing
                && (player.getCurrentPosition() > REWIND_TO_PREVIOUS_MS || trackIndex == 0)) {
            player.seekTo(0);
        } else if (trackIndex > 0) {
            playTrack(trackIndex - 1);
        }
    }

    void stopPlayback() {
        if (player != null) {
            // The position has to be read before releasePlayer, since the player is released and
            // set to null there.
            onTrackProgress(currentSource, player.getCurrentPosition());
        }
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Shows the foreground notification with this text and the playback actions.
     */
    void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one with an ID that is already registered does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.action_rewind), actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_play, getString(R.string.action_play), actionIntent(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.action_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.action_skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_delete, getString(R.string.action_stop), actionIntent(getStopAction()));
        // Repeated calls post under the same ID, so the notification is replaced, not duplicated.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        // The explicit component is the concrete subclass. All requests use code 0, so the action
        // alone keeps the five PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes a matching
        // one.
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Requests and abandons audio focus, and follows focus changes: a loss pauses playback, a
     * loss that may duck lowers the volume, and a gain restores it and resumes what a loss paused.
     */
    class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;
        /**
         * Set only in the loss branch, so a gain resumes only playback that a loss paused.
         */
        private boolean resumeOnGain;

        FocusManager(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * Uses an AudioFocusRequest, which the AudioManager call needs API 26 or later for.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The stream-type form registers this object as the listener, for AUDIOFOCUS_GAIN.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (player != null) {
                    player.setVolume(1.0f, 1.0f);
                }
                // Playback that the user paused stays paused, because resumeOnGain is false unless
                // the loss found it playing.
                if (resumeOnGain && playbackState == PlaybackState.Paused && player != null) {
                    player.start();
                    setPlaybackState(PlaybackState.Playing);
                }
                resumeOnGain = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focusState = FocusState.NoFocusCanDuck;
                if (player != null) {
                    // Ducks to 20% volume; the next gain restores full volume.
                    player.setVolume(0.2f, 0.2f);
                }
            } else {
                // Any other change, such as AUDIOFOCUS_LOSS or AUDIOFOCUS_LOSS_TRANSIENT, pauses
                // playback but keeps focus registered (pausePlayback(false)), so a later gain can
                // still arrive.
                focusState = FocusState.NoFocusNoDuck;
                resumeOnGain = playbackState == PlaybackState.Playing;
                pausePlayback(false);
            }
        }
    }
}
