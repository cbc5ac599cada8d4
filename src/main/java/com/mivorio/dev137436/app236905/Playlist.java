/*
 * Holds a playlist's metadata and an unmodifiable list of its tracks, with two builders.
 * PlaylistLoader fills its fields from an app-private binary file or copies them from an existing
 * playlist, and write puts them back out in the same field order. PlaylistExpander collects tracks
 * from parallel string arrays and builds a new Playlist. Both builders keep a volatile state that
 * another thread can set to CANCELLED. A cancel stops a track loop between tracks, and for the
 * expander it also makes build return null.
 */
package com.mivorio.dev137436.app236905;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. It is read and written by a PlaylistLoader and built
 * from track arrays by a PlaylistExpander.
 */
public class Playlist {
    public static class Track {
        public final String file, title, description;
        public final int type;

        Track(String file, String title, String description, int type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String id, title, description, author, imageUrl, link;
    final List<Track> tracks;

    private Playlist(String id, String title, String description, String author, String imageUrl,
                     String link, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageUrl = imageUrl;
        this.link = link;
        // The copy detaches the playlist from the builder's list, so tracks a loader or expander
        // adds later don't show up here.
        this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.description, loader.author, loader.imageUrl, loader.link, loader.tracks);
    }

    /**
     * Loads a playlist file, or writes one from a playlist. Its state may be set to CANCELLED from
     * another thread, which stops a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the reading loop at its
         * next check.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was written, in milliseconds.
         */
        long timestamp;
        /**
         * These start empty rather than null, so a loader that never loaded writes six empty
         * strings.
         */
        private String id = "", title = "", description = "", author = "", imageUrl = "", link = "";
        private final List<Track> tracks = new ArrayList<Track>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            imageUrl = playlist.imageUrl;
            link = playlist.link;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app-private file; FileNotFoundException when it is missing.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without opening the file and stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                author = in.readUTF();
                imageUrl = in.readUTF();
                link = in.readUTF();
                int count = in.readInt();
                // The track count comes from the file. A cancel stops reading between tracks and
                // leaves the tracks read so far in the list.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt()));
                }
            } catch (IOException e) {
                // Any read failure marks ERROR before it is rethrown, including a missing file or
                // a truncated one that ends in EOFException.
                state = LoaderState.ERROR;
                throw e;
            }
            // A cancel that came during reading leaves the state CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist, stamped with the current time, in the form load reads.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeLong(System.currentTimeMillis());
            for (String value : new String[]{id, title, description, author, imageUrl, link}) {
                // Null header fields are written as empty strings; writeUTF throws
                // UTFDataFormatException for any string whose encoding exceeds 65535 bytes.
                out.writeUTF(value != null ? value : "");
            }
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeInt(track.type);
            }
        }
    }

    /**
     * Builds a new playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        private final String id, title;
        String description, author, imageUrl, link;
        private final List<Track> tracks = new ArrayList<Track>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a CANCELLED expander stays cancelled
            // and adds nothing.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The other arrays are indexed up to files.length, so a shorter array throws
                // ArrayIndexOutOfBoundsException. Types are trimmed before parsing, so " 3"
                // becomes 3, while a non-numeric type throws NumberFormatException.
                tracks.add(new Track(files[i], titles[i], descriptions[i], Integer.parseInt(trackTypes[i].trim())));
            }
            return this;
        }

        Playlist build() {
            // A cancelled expander builds nothing, and callers get null.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            return new Playlist(id, title, description, author, imageUrl, link, tracks);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
