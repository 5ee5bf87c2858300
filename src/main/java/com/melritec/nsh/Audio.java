package com.melritec.nsh;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Audio for the host, in two kinds.
 *
 * <p>A clip is a short sound loaded whole into a {@link SoundPool} from its bytes and played on demand. A player is a {@link MediaPlayer} held on to, with a position to report, pause and resume, seek and loop.
 *
 * <p>A clip's bytes are written to a temporary file first, since the pool loads from a path. {@link MediaExtractor} reads its header for the length, sample rate and channel count, from which the decoded size is estimated.
 *
 * <p>A playing player reports its position on a tick posted to the main thread's handler.
 */
final class Audio {
    private static final String TAG = "nsh";

    /** Simultaneous voices in the pool, and the most streams remembered per sound. */
    private static final int MAX_VOICES = 32;

    /** How often a playing player reports where it is. */
    private static final long PROGRESS_MS = 250;

    private final Mounter mounter;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SoundPool pool;
    private final SparseArray<Sound> sounds = new SparseArray<>();
    /** By SoundPool id - it reports loads and plays by its own, not by the id the app gave. */
    private final SparseArray<Sound> byPool = new SparseArray<>();
    private final SparseArray<Player> players = new SparseArray<>();

    Audio(Mounter mounter) {
        this.mounter = mounter;
    }

    /**
     * The first int picks the operation and its arguments follow in the order they are read.
     * Strings and byte arrays come as indexes into strings. An unknown operation is ignored and
     * its arguments are left unread.
     */
    void command(ByteBuffer cmd, Object[] strings) {
        switch (cmd.getInt()) {
            // Java evaluates arguments left to right, so this reads the id, the bytes index, the
            // url index, then the cap in milliseconds.
            case 0 -> load(cmd.getInt(), (byte[]) strings[cmd.getInt()],
                    (String) strings[cmd.getInt()], cmd.getInt());
            case 1 -> failed(cmd.getInt(), "not-supported",
                    "sounds are loaded from their bytes here");
            case 2 -> play(cmd.getInt(), cmd.getFloat(), cmd.getFloat());
            case 3 -> stop(cmd.getInt());
            case 4 -> unload(cmd.getInt());

            case 5 -> {
                int id = cmd.getInt();
                String src = (String) strings[cmd.getInt()];
                float volume = cmd.getFloat();
                float rate = cmd.getFloat();
                boolean loop = cmd.getInt() != 0;
                // Reusing an id closes the earlier player first, so its ticker, its focus request
                // and its MediaPlayer do not outlive it.
                Player old = players.get(id);
                if (old != null) old.close();
                players.put(id, new Player(id, src, volume, rate, loop));
            }

            case 6 -> { Player p = players.get(cmd.getInt()); if (p != null) p.preload(); }
            case 7 -> { Player p = players.get(cmd.getInt()); if (p != null) p.resume(); }
            case 8 -> { Player p = players.get(cmd.getInt()); if (p != null) p.pause(); }
            case 9 -> { int id = cmd.getInt(); int ms = cmd.getInt();
                Player p = players.get(id); if (p != null) p.seek(ms); }

            case 10 -> {
                int id = cmd.getInt();
                float volume = cmd.getFloat();
                float rate = cmd.getFloat();
                boolean loop = cmd.getInt() != 0;
                Player p = players.get(id);
                if (p != null) p.set(volume, rate, loop);
            }

            case 11 -> { int id = cmd.getInt(); Player p = players.get(id);
                if (p != null) { players.remove(id); p.close(); } }
            default -> { }
        }
    }

    /**
     * Only sounds in byPool can still hold a temp file, since truncated sounds delete theirs at
     * load. The pool is nulled so a later load builds a fresh one.
     */
    void release() {
        for (int i = 0; i < players.size(); i++) players.valueAt(i).close();
        players.clear();
        for (int i = 0; i < byPool.size(); i++) deleteFile(byPool.valueAt(i));
        sounds.clear();
        byPool.clear();
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }

    // --- outbound -----------------------------------------------------------------------------

    private void report(int id, String kind, Object... attrs) {
        // attrs alternate name and value, so six attrs give five names with id and kind. An odd
        // count throws on its last name.
        var names = new String[2 + attrs.length / 2];
        var values = new Object[names.length];

        names[0] = "id";
        values[0] = (double) id;
        names[1] = "kind";
        values[1] = kind;

        for (int i = 0; i < attrs.length; i += 2) {
            names[2 + i / 2] = (String) attrs[i];
            Object v = attrs[i + 1];
            // Numbers go out as doubles; anything else as it is.
            values[2 + i / 2] = v instanceof Number n ? n.doubleValue() : v;
        }
        mounter.eventMap(1, Native.AUDIO, names, values);
    }

    private void failed(int id, String error, String message) {
        report(id, "failed", "error", error, "message", message == null ? "" : message);
    }

    /**
     * Built on first use, with the completion listener attached once for every load.
     */
    private SoundPool pool() {
        if (pool != null) return pool;
        var attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        pool = new SoundPool.Builder()
                .setMaxStreams(MAX_VOICES)
                .setAudioAttributes(attrs)
                .build();
        pool.setOnLoadCompleteListener(this::loaded);
        return pool;
    }

    private static void deleteFile(Sound s) {
        if (s.file != null) {
            s.file.delete();
            s.file = null;
        }
    }

    // --- clips --------------------------------------------------------------------------------

    private void load(int id, byte[] bytes, String url, int maxMs) {
        // Loading over an id that is already in use drops the earlier sound, its streams and its
        // pool entry first.
        unload(id);

        // SoundPool loads from a file, so the bytes are written to a temporary one, deleted
        // once the pool has finished loading it.
        File dir = new File(mounter.context.getCacheDir(), "nsh-audio");
        File file = null;
        long ms = 0;
        long decoded = 0;
        // Defaults for a header that leaves out the sample rate or the channel count.
        int rate = 44100;
        int channels = 2;
        boolean recognised = false;
        boolean truncated = false;

        try {
            dir.mkdirs();
            file = File.createTempFile("sound", ".bin", dir);
            try (var out = new FileOutputStream(file)) {
                out.write(bytes);
            }

            // MediaExtractor reads the header of the first audio track.
            MediaExtractor ex = new MediaExtractor();
            try {
                ex.setDataSource(file.getPath());
                for (int i = 0; i < ex.getTrackCount(); i++) {
                    MediaFormat t = ex.getTrackFormat(i);
                    String mime = t.getString(MediaFormat.KEY_MIME);
                    if (mime == null || !mime.startsWith("audio/")) continue;

                    recognised = true;
                    // KEY_DURATION is in microseconds, hence the division by 1000 below. A missing
                    // duration counts as 0 ms.
                    long length = t.containsKey(MediaFormat.KEY_DURATION)
                            ? t.getLong(MediaFormat.KEY_DURATION) : 0;
                    if (t.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                        rate = t.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (t.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                        channels = t.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                    ms = length / 1000;
                    break;
                }
            } finally {
                ex.release();
            }

            if (!recognised) {
                file.delete();
                file = null;
                failed(id, "decode", "not audio the platform decodes: " + url);
                return;
            }

            // A sound longer than the cap is clamped to it.
            truncated = ms > maxMs;
            if (truncated) ms = Math.min(ms, maxMs);

            // PCM16, estimated from the length rather than measured from the decode.
            decoded = ms * rate / 1000 * channels * 2;

            var sound = new Sound(id);
            sound.durationMs = ms;
            sound.bytes = decoded;

            // A truncated sound stays with poolId 0 and loaded false, so play() ignores it and
            // unload() leaves the pool alone.
            if (truncated) {
                // Report it and load nothing.
                file.delete();
                sounds.put(id, sound);
                report(id, "loaded", "durationMs", ms, "bytes", decoded, "truncated", true);
                return;
            }

            sound.file = file;
            // SoundPool returns 0 when the load cannot start.
            sound.poolId = pool().load(file.getPath(), 1);
            if (sound.poolId == 0) {
                deleteFile(sound);
                failed(id, "decode", "the sound did not load");
                return;
            }
            sounds.put(id, sound);
            // Keyed by the pool's id so loaded() can find it.
            byPool.put(sound.poolId, sound);
            // Loading is asynchronous. "loaded" is reported when the pool says so.
        } catch (IOException | RuntimeException e) {
            // The temp file is not kept.
            if (file != null) file.delete();
            Log.w(TAG, "sound " + id + " did not load", e);
            failed(id, "decode", e.getMessage());
        }
    }

    private void loaded(SoundPool p, int poolId, int status) {
        // A sound unloaded before its load completed is no longer here, and the callback is
        // ignored.
        Sound s = byPool.get(poolId);
        if (s == null) return;
        deleteFile(s);
        // A status of 0 means success. Anything else drops the sound from both maps and from the
        // pool.
        if (status != 0) {
            byPool.remove(poolId);
            sounds.remove(s.id);
            p.unload(poolId);
            failed(s.id, "decode", "the sound did not decode (" + status + ")");
            return;
        }
        s.loaded = true;
        report(s.id, "loaded", "durationMs", s.durationMs, "bytes", s.bytes, "truncated", false);
    }

    private void play(int id, float volume, float rate) {
        Sound s = sounds.get(id);
        // A play that arrives before the load completes is dropped, not queued.
        if (s == null || !s.loaded || pool == null) return;

        // Clamped to what the pool accepts rather than refused.
        volume = Math.max(0, Math.min(1, volume));
        // SoundPool accepts rates from 0.5 to 2.0.
        rate = Math.max(0.5f, Math.min(2, rate));

        // Priority 1, and a loop of 0 plays it once.
        int stream = pool.play(s.poolId, volume, volume, 1, 0, rate);
        if (stream == 0) return; // The pool did not play it.

        s.streams.add(stream);
        // Streams that have ended stay in this list, so it is kept to the most the pool can
        // play at once.
        while (s.streams.size() > MAX_VOICES) s.streams.remove(0);
    }

    private void stop(int id) {
        Sound s = sounds.get(id);
        if (s == null || pool == null) return;
        for (int stream : s.streams) pool.stop(stream);
        s.streams.clear();
    }

    private void unload(int id) {
        Sound s = sounds.get(id);
        if (s == null) return;
        stop(id);
        sounds.remove(id);
        deleteFile(s);
        // poolId is 0 for a truncated sound, which the pool never saw.
        if (s.poolId != 0) {
            byPool.remove(s.poolId);
            if (pool != null) pool.unload(s.poolId);
        }
    }

    private static final class Sound {
        final int id;
        int poolId;
        boolean loaded;
        long durationMs;
        long bytes;
        File file;
        final ArrayList<Integer> streams = new ArrayList<>();

        Sound(int id) {
            this.id = id;
        }
    }

    // --- players ------------------------------------------------------------------------------

    /**
     * One player, held on to for as long as the host asks.
     *
     * <p>{@link #wantsPlay} is what the host asked for and {@link #playing} is what the platform did with it, because the two differ whenever something arrives out of order: a play sent before the track has prepared, a pause sent while it loads, a seek that has to wait for the prepare to finish.
     */
    private final class Player {
        final int id;
        final String src;
        MediaPlayer mp;

        float volume;
        float rate;
        boolean looped;

        boolean prepared;
        boolean wantsPlay;
        boolean playing;
        boolean failed;
        boolean closed;
        /** Paused for a transient loss of focus, so regaining focus resumes it. */
        boolean pausedByFocus;
        boolean hasFocus;
        boolean atEnd;

        /** Where to seek once {@code prepared}, applied then instead of lost to prepareAsync(). */
        int pendingSeek = -1;
        /** What was last handed to {@code PlaybackParams}, so a rate of 1 never changed is not reapplied. */
        float appliedRate = 1;

        AudioFocusRequest focusRequest;

        /**
         * The ticker ends itself once the player stops playing or is closed, so nothing has to
         * cancel it on those paths.
         */
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (closed || !playing || mp == null) return;
                progress();
                handler.postDelayed(this, PROGRESS_MS);
            }
        };

        Player(int id, String src, float volume, float rate, boolean looped) {
            this.id = id;
            this.src = src;
            this.volume = volume;
            this.rate = rate;
            this.looped = looped;
        }

        // --- reporting ---------------------------------------------------------------------

        boolean http() {
            // This decides whether a failure is reported as "network" or "decode".
            return src.startsWith("http://") || src.startsWith("https://");
        }

        int duration() {
            try {
                // Returns -1 when the length is unknown, including before prepare, where
                // getDuration() is not allowed.
                return mp != null && prepared ? mp.getDuration() : -1;
            } catch (IllegalStateException e) {
                return -1;
            }
        }

        void progress() {
            int at;
            try {
                // A player in its error state throws here, and that tick reports nothing.
                at = mp.getCurrentPosition();
            } catch (IllegalStateException e) {
                return;
            }
            int dur = duration();
            // An unknown duration is left out rather than reported.
            if (dur >= 0) report(id, "progress", "positionMs", at, "durationMs", dur);
            else report(id, "progress", "positionMs", at);
        }

        void fail(String message) {
            // A failure is reported once. resume() clears the flag to try again.
            if (failed || closed) return;
            failed = true;
            wantsPlay = false;
            playing = false;
            handler.removeCallbacks(ticker);
            releasePlayer();
            abandonFocus();
            failed(id, http() ? "network" : "decode", message);
        }

        // --- the platform's player ---------------------------------------------------------

        void releasePlayer() {
            prepared = false;
            if (mp == null) return;

            // mp is nulled before the release, so any callback still in flight fails its which !=
            // mp check.
            MediaPlayer p = mp;
            mp = null;
            try {
                // Listeners are cleared first so the released player calls nothing back here.
                p.setOnPreparedListener(null);
                p.setOnCompletionListener(null);
                p.setOnErrorListener(null);
                p.setOnInfoListener(null);
                p.setOnSeekCompleteListener(null);
                p.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "player " + id + " did not release", e);
            }
        }

        void ensure() {
            // Repeated calls are harmless. A failed or closed player builds nothing.
            if (mp != null || failed || closed) return;

            MediaPlayer p = new MediaPlayer();
            mp = p;
            atEnd = false;

            p.setAudioAttributes(attributes());
            p.setOnPreparedListener(which -> {
                // Callbacks from a replaced or released player are ignored.
                if (which != mp) return;
                prepared = true;
                // Volume and looping wait for prepare, since apply() does nothing before it.
                apply();

                int dur = duration();
                if (dur >= 0) report(id, "load", "durationMs", dur);
                else report(id, "load");

                // The pending seek runs before start(), so playback begins at that position.
                if (pendingSeek >= 0) {
                    int at = pendingSeek;
                    pendingSeek = -1;
                    seek(at);
                }
                if (wantsPlay) start();
            });
            p.setOnCompletionListener(which -> {
                // A looped player carries on without reporting an end.
                if (which != mp || looped) return;
                playing = false;
                atEnd = true;
                handler.removeCallbacks(ticker);
                int dur = duration();
                // A last progress report at the full length, so the host sees the position reach
                // the end.
                if (dur >= 0) report(id, "progress", "positionMs", dur, "durationMs", dur);
                report(id, "ended");
                abandonFocus();
            });
            p.setOnSeekCompleteListener(which -> {
                if (which != mp || !prepared) return;
                progress();
            });
            p.setOnInfoListener((which, what, extra) -> {
                if (which != mp) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                        || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                    report(id, "buffer", "buffering", what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
                return false;
            });
            p.setOnErrorListener((which, what, extra) -> {
                if (which == mp) fail("media error " + what + " (" + extra + ")");
                // True: the error is handled here, so the platform does not also raise completion.
                return true;
            });

            try {
                mounter.host.setMediaSource(p, src);
                p.prepareAsync();
            } catch (IOException | RuntimeException e) {
                // fail() releases the half-built player and reports the error.
                fail(String.valueOf(e.getMessage()));
            }
        }

        void apply() {
            if (mp == null || !prepared) return;
            try {
                mp.setVolume(volume, volume);
                mp.setLooping(looped);
            } catch (IllegalStateException e) {
                Log.w(TAG, "player " + id + " did not take its settings", e);
            }
        }

        void applyRate() {
            // Only while playing, because handing a non-zero speed to a paused MediaPlayer starts
            // it.
            if (mp == null || !prepared || !playing) return;
            // A rate that is and always was 1 needs no PlaybackParams.
            if (rate == 1 && appliedRate == 1) return;
            try {
                mp.setPlaybackParams(new PlaybackParams().setSpeed(rate));
                appliedRate = rate;
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.w(TAG, "player " + id + " did not take its rate", e);
            }
        }

        void start() {
            if (mp == null || !prepared || closed) return;
            try {
                // A start after "ended" begins again from the top.
                if (atEnd) {
                    mp.seekTo(0);
                    atEnd = false;
                }
                // The request is being carried out, so playing tracks it from here.
                wantsPlay = false;
                requestFocus();
                mp.start();
                playing = true;
            } catch (IllegalStateException e) {
                fail(String.valueOf(e.getMessage()));
                return;
            }
            applyRate();
            report(id, "playing");
            // Removed before posting, so repeated starts never queue two tickers.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, PROGRESS_MS);
        }

        // --- commands ----------------------------------------------------------------------

        void preload() {
            ensure();
        }

        void resume() {
            if (closed) return;
            if (failed) {
                // Resuming a failed player is also trying it again.
                failed = false;
                releasePlayer();
            }
            pausedByFocus = false;
            if (playing) return;

            wantsPlay = true;
            ensure();
            // Not prepared yet: the prepared listener calls start() when it fires.
            if (prepared) start();
            // Not prepared yet: start() follows it when it is.
        }

        void pause() {
            pausedByFocus = false;
            pause(false);
        }

        /**
         * A pause for focus keeps the focus request, so the platform can hand focus back and
         * focusChanged() can resume.
         */
        void pause(boolean forFocus) {
            // Reported only when there was something to pause.
            boolean was = playing || wantsPlay;
            wantsPlay = false;
            if (playing && mp != null) {
                try {
                    mp.pause();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "player " + id + " did not pause", e);
                }
            }
            playing = false;
            handler.removeCallbacks(ticker);
            if (!forFocus) abandonFocus();
            if (was) report(id, "paused");
        }

        void seek(int ms) {
            // Before prepared there is nothing to seek in, so the position is kept for then.
            if (mp == null || !prepared) {
                // Negative values become 0, and only the latest seek is kept.
                pendingSeek = Math.max(0, ms);
                return;
            }
            int dur = duration();
            // For example, a seek to 90000 on a 60000 ms track lands at 60000, and -5 lands at 0.
            // With an unknown length, only the lower bound applies.
            int at = Math.max(0, dur >= 0 ? Math.min(ms, dur) : ms);
            try {
                // SEEK_CLOSEST, not the default nearest sync frame.
                mp.seekTo(at, MediaPlayer.SEEK_CLOSEST);
                // Clearing atEnd keeps the next start() from rewinding to 0.
                atEnd = false;
            } catch (IllegalStateException e) {
                Log.w(TAG, "player " + id + " did not seek", e);
            }
        }

        void set(float volume, float rate, boolean looped) {
            this.volume = volume;
            // The rate is not clamped. One the platform refuses is logged in applyRate() and
            // playback keeps its old speed.
            this.rate = rate;
            this.looped = looped;
            apply();
            applyRate();
        }

        void close() {
            if (closed) return;
            // A closed player stays closed, and resume() and focus changes ignore it.
            closed = true;
            wantsPlay = false;
            playing = false;
            handler.removeCallbacks(ticker);
            releasePlayer();
            abandonFocus();
        }

        // --- audio focus -------------------------------------------------------------------

        AudioAttributes attributes() {
            return new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }

        void requestFocus() {
            if (hasFocus) return;

            AudioManager am = (AudioManager) mounter.context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;

            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes())
                        // No ducking: a player is paused when something else takes over.
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this::focusChanged)
                        .build();
            }
            // start() plays even when the request is refused. hasFocus only stops a second
            // request.
            hasFocus = am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            // No request was ever built, so there is nothing to abandon.
            if (focusRequest == null) return;
            hasFocus = false;
            AudioManager am = (AudioManager) mounter.context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocusRequest(focusRequest);
        }

        void focusChanged(int change) {
            if (closed) return;
            switch (change) {
                case AudioManager.AUDIOFOCUS_GAIN -> {
                    hasFocus = true;
                    if (pausedByFocus) {
                        pausedByFocus = false;
                        start();
                    }
                }
                case AudioManager.AUDIOFOCUS_LOSS -> {
                    // Lost for good: paused, and not resumed when focus returns.
                    hasFocus = false;
                    pausedByFocus = false;
                    // pause() also abandons focus, so a later gain does not resume it.
                    if (playing) pause();
                }
                default -> {
                    // A transient loss, ducking included: paused until focus returns.
                    if (playing) {
                        pause(true);
                        pausedByFocus = true;
                    }
                }
            }
        }
    }
}
