/*
 * Tests SoundboardService playback against Robolectric's shadow media player and audio manager.
 * setUp registers media info for three URLs so the shadow player can prepare them. It then saves
 * and reloads a two-track playlist through the manager, so the service gets its playlist the same
 * way the app does, and finally creates the service without starting it. send() delivers one
 * action and idles. Tests then read playbackState, focusState, the current title and the last
 * foreground notification.
 */
package com.mivorio.dev137436.app236905;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev137436.app236905.Android.app;
import static com.mivorio.dev137436.app236905.Android.handOn;
import static com.mivorio.dev137436.app236905.Android.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mivorio.dev137436.app236905.soundboard.action.";
    /**
     * Only the first two URLs go into the playlist. The third is used by the URL test alone.
     */
    private static final String[] FILES = {"https://example.com/a.mp3", "https://example.com/b.mp3", "https://example.com/url.mp3"};
    private SoundboardService service;

    @Before
    public void setUp() throws Exception {
        for (String file : FILES) {
            // Each source is registered with a 60000 ms duration, so no track ends during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The playlist reaches playback the way the app hands it over: loaded by the manager.
        Radio54661_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("sb", "Board")
                .addTracks(Arrays.copyOf(FILES, 2), new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"1", "2"}).build());
        // Saving and then loading replaces the current playlist with the copy read back from
        // board.pl.
        handOn(Radio54661_PlaylistManager.class, new Intent("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.SAVE")
                .putExtra("com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME", "board.pl"));
        handOn(Radio54661_PlaylistManager.class, Radio54661_PlaylistManager.createLoadIntent(app(), "board.pl"));
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action) {
        // Every call reuses start id 1.
        service.onStartCommand(new Intent(ACTION + action), 0, 1);
        idle();
    }

    private String notificationTitle() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // This title is the text the service placed in the notification's EXTRA_TITLE.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void playStartsTheFirstTrackWithFocusAndAPlayingNotification() {
        send("PLAY");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.isPlaying());
        // For example, the first track shows as "A (" + the playing string + ")".
        assertEquals("A (" + app().getString(R.string.audio_notification_playing) + ")", notificationTitle());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        List<String> buttons = new ArrayList<>();
        // The action of each notification button's pending intent is collected, so the button
        // order can be compared with the service's action getters.
        for (Notification.Action button : shadowOf(service).getLastForegroundNotification().actions) {
            buttons.add(shadowOf(button.actionIntent).getSavedIntent().getAction());
        }
        assertEquals(Arrays.asList(service.getRewindAction(), service.getPlayAction(), service.getPauseAction(),
                service.getSkipAction(), service.getStopAction()), buttons);

        // PLAY while already playing at 20000 ms is expected to restart the track from position 0.
        shadowOf(service.player).setCurrentPosition(20000);
        send("PLAY");
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void pauseResumeSkipRewindAndStopFollowTheirActions() {
        send("PLAY");
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // The conditional actions work only in the matching state: PLAY_IF_PAUSED resumes from
        // Paused, and PAUSE_IF_PLAYING pauses from Playing.
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        // SKIP from Paused moves to the second track and starts it playing.
        send("SKIP");
        assertEquals("B", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send("REWIND");
        assertEquals("A", service.getCurrentTitle());

        // STOP releases the player, setting it to null, drops audio focus and leaves the
        // foreground.
        send("STOP");
        assertNull(service.player);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlPlaysTheGivenAddressAndARefusedFocusIsNotHeld() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The next focus request is refused. Playback still starts, but focusState must not claim
        // focus.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.onStartCommand(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, FILES[2]), 0, 1);
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        // startsWith is used because the title also carries a status suffix after the URL.
        assertTrue(notificationTitle().startsWith(FILES[2]));
        assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
    }
}
