/*
 * A playback service built on AudioService for the soundboard: it supplies the action strings and
 * type codes, builds the audio-focus request, and maps incoming intent actions onto the inherited
 * playback methods. Focus is requested and abandoned with an AudioFocusRequest on Android O and
 * later, and by stream type before that. focusState changes only when the focus manager reports
 * success. Most playback callbacks are left empty; onPrepared marks the track as playing, shows a
 * notification and notifies listeners.
 */
package com.mivorio.dev137436.app236905;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app236905.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app236905.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app236905.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app236905.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app236905.soundboard.action.REWIND";
    }

    @Override
    final int getPrimaryType() {
        return 1;
    }

    @Override
    final int getSecondaryType() {
        return 2;
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // The request is built once and cached, so abandonAudioFocus passes the same instance that
        // requestAudioFocus used. AudioFocusRequest exists only from API 26, and this method is
        // called only inside the SDK_INT >= O branches.
        if (this.audioFocusRequest == null) {
            // Transient focus that lets other audio duck; willPauseWhenDucked tells the system
            // this app handles ducking itself instead of being lowered automatically, and delayed
            // gain lets the system grant focus later through the listener.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).
                    setAudioAttributes(getAudioAttributes()).
                    setAcceptsDelayedFocusGain(true).
                    setWillPauseWhenDucked(true).
                    setOnAudioFocusChangeListener(this.focusManager).
                    build();
        }

        return this.audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Does nothing when focus is already held or no focus manager exists; the state
            // becomes Focused only if the request succeeds.
            if (this.focusState != FocusState.Focused && this.focusManager != null &&
                    this.focusManager.requestFocus(getFocusRequest())) {
                this.focusState = FocusState.Focused;
            }
        } else if (this.focusState != FocusState.Focused && this.focusManager != null &&
                this.focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only when it is held, and the state drops to NoFocusNoDuck only if
            // the manager confirms the release.
            if (this.focusState == FocusState.Focused && this.focusManager != null &&
                    this.focusManager.abandonFocus(getFocusRequest())) {
                this.focusState = FocusState.NoFocusNoDuck;
            }
        } else if (this.focusState == FocusState.Focused && this.focusManager != null &&
                this.focusManager.abandonFocus()) {
            this.focusState = FocusState.NoFocusNoDuck;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a LocalBinder wrapping this service, so a client in the same process can
        // call the service directly.
        return new LocalBinder<>(this);
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onTrackChanged(String track) {
    }

    @Override
    protected final void onTrackProgress(String track, long msec) {
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The notification text is the current title followed by the localized "playing" string in
        // parentheses.
        this.setPlaybackState(PlaybackState.Playing);
        this.showNotification(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.notifyPrepared();
    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (this.playbackState == PlaybackState.Playing && this.playbackController != null && this.playbackController.supports(PlayerControl.Capability.SEEK_TO)) {
            // Seeking to 0 happens only when the controller reports SEEK_TO support; the base
            // startPlayback then runs either way.
            this.playbackController.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is any action not listed below.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app236905.soundboard.action.PLAY".equals(action)) {
                this.startPlayback(intent);
            } else if ("com.mivorio.dev137436.app236905.soundboard.action.PAUSE".equals(action)) {
                this.pausePlayback(true);
            } else if ("com.mivorio.dev137436.app236905.soundboard.action.SKIP".equals(action)) {
                this.skipTrack();
            } else if ("com.mivorio.dev137436.app236905.soundboard.action.STOP".equals(action)) {
                this.stopPlayback();
            } else if ("com.mivorio.dev137436.app236905.soundboard.action.REWIND".equals(action)) {
                this.rewindTrack();
            } else if ("com.mivorio.dev137436.app236905.soundboard.action.URL".equals(action)) {
                this.startUrlPlayback(intent);
            } else if ("com.mivorio.dev137436.app236905.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app236905.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }
}
