/*
 * Plays one source in a video node. The view is a FrameLayout holding a TextureView, with a poster
 * ImageView drawn over it. configure runs on each update: a new source releases the player, and
 * the method records settings, loads the poster through mounter.images, builds the player when
 * preload allows, then moves playback toward wantsPlay. open builds a MediaPlayer and prepares it
 * asynchronously, and prepared applies the settings, any pending seek and a wanted play. The
 * surface listener joins the player to the texture whenever both exist, and fit keeps the
 * picture's proportions through the texture's transform. Events reach mounter only for kinds it
 * wants.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Objects;

/**
 * The view of a video node: a {@link MediaPlayer} drawing into a {@link TextureView}, with the
 * poster over it until the first frame.
 */
final class VideoBox extends WidgetBox {
    /** How often a playing video reports where it is, in milliseconds. */
    private static final long PROGRESS_MS = 250;

    /**
     * The poster's scale types by ImageBox's resize codes: 1 contains, 2 stretches, 3 draws at
     * natural size, 4 also shrinks that to fit; 0 and anything else covers.
     */
    private static final ImageView.ScaleType[] SCALES = {
        ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_XY,
        ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_INSIDE,
    };

    /**
     * Used only to hand the source to the player, through setMediaSource.
     */
    private final NshView host;
    private final TextureView texture;
    /** The poster, shown until the first frame of the current source. */
    private final ImageView cover;
    /**
     * One matrix, reused by every fit.
     */
    private final Matrix transform = new Matrix();

    /** Receives the poster from Mounter's Images. */
    private final Images.Callback posterLoaded = (image, error) -> {
        // A failed load is ignored, so the poster stays empty.
        if (image != null) showPoster(image);
    };

    /** Reports the position while playing; it ends itself once playback stops. */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Pause, completion and fail all clear playing, and the ticker then stops rescheduling
            // itself.
            if (!playing) return;
            // Player times are in milliseconds and are sent as seconds: 1500 becomes 1.5.
            if (mounter.wants(id, Native.PROGRESS)) mounter.eventMap(id, Native.PROGRESS, new String[] { "currentTime", "duration" },
                new Object[] { player.getCurrentPosition() / 1000.0, player.getDuration() / 1000.0 });
            postDelayed(this, PROGRESS_MS);
        }
    };

    private MediaPlayer player;
    private Surface surface;
    private MediaController controller;
    private String source, poster;
    private boolean autoplay, loop, muted;
    /**
     * An aspect of 0 or less means the picture's own proportions are used.
     */
    private float volume = 1, rate = 1, aspect;
    /** What was last handed to PlaybackParams. */
    private float appliedRate = 1;
    private int fit;
    /** Set once the player has prepared; only then does it play, seek or report its length. */
    private boolean prepared;
    /** What the host asked for, while playing is what the player does. */
    private boolean wantsPlay, playing;
    private int videoWidth, videoHeight;
    /** Where to seek once prepared, in milliseconds, or -1. */
    private int pendingSeek = -1;

    VideoBox(Context context, Mounter mounter, NshView host, int id) {
        super(context, mounter, id, new FrameLayout(context));
        this.host = host;
        texture = new TextureView(context);
        cover = new ImageView(context);
        cover.setScaleType(SCALES[0]);
        ((FrameLayout) widget).addView(texture);
        ((FrameLayout) widget).addView(cover);
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The player may not exist yet; open attaches this surface when it builds one.
                surface = new Surface(texture);
                if (player != null) player.setSurface(surface);
                fit();
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                fit();
            }

            // Returning true lets the TextureView release its SurfaceTexture. The Surface wrapping
            // it is released here, after the player has let go of it.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (player != null) player.setSurface(null);
                surface.release();
                surface = null;
                return true;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
    }

    /**
     * A new source starts over from the poster. Autoplay sets the wanted playing state when it or
     * the source changes; preload 0 leaves the player unbuilt until playing is wanted.
     */
    void configure(String source, String poster, boolean autoplay, boolean loop,
            float volume, float rate, boolean muted, int preload,
            boolean controls, float aspect, int fit) {
        // Objects.equals treats two nulls as unchanged, so a source left null releases nothing.
        boolean changed = !Objects.equals(source, this.source);
        if (changed) {
            release();
            this.source = source;
            cover.setVisibility(VISIBLE);
        }
        // wantsPlay is reset from autoplay only when autoplay or the source changes. A pause or
        // play from the controls therefore survives later updates that repeat the same props.
        if (changed || autoplay != this.autoplay) wantsPlay = autoplay;
        this.autoplay = autoplay;
        this.loop = loop;
        this.volume = volume;
        this.rate = rate;
        this.muted = muted;
        this.aspect = aspect;
        this.fit = fit;
        // Fit codes 1 to 4 choose their own scale type. 0, negatives and 5 or more fall back to
        // CENTER_CROP.
        cover.setScaleType(fit >= 1 && fit < SCALES.length ? SCALES[fit] : SCALES[0]);
        fit();
        controls(controls);
        if (!Objects.equals(poster, this.poster)) {
            // The old request is cancelled with the same key, sizes and callback used to make it.
            if (this.poster != null) mounter.images.cancel(this.poster, 0, 0, posterLoaded);
            this.poster = poster;
            cover.setImageDrawable(null);
            // A non-null return is shown now. Otherwise the image arrives later through
            // posterLoaded.
            Images.Image now = poster == null ? null : mounter.images.request(poster, 0, 0, posterLoaded);
            if (now != null) showPoster(now);
        }
        // With preload 0 the player is built later, by play.
        if (preload != 0) open();
        apply();
        // play records the wish and builds the player if needed. An unprepared player starts
        // later, from prepared.
        if (wantsPlay) play(); else pause();
    }

    /** Before the player has prepared, the position is kept for then. */
    void seek(float seconds) {
        // Seconds become whole milliseconds: 2.5 gives 2500, and 0.0004 rounds to 0.
        int ms = Math.round(seconds * 1000);
        if (prepared) player.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        else pendingSeek = ms;
    }

    /** Releases the player and drops the poster request. */
    void destroy() {
        release();
        if (poster != null) mounter.images.cancel(poster, 0, 0, posterLoaded);
        if (controller != null) controller.hide();
    }

    private void open() {
        // Without a source nothing is built, though play has already recorded wantsPlay.
        if (player != null || source == null) return;
        player = new MediaPlayer();
        if (surface != null) player.setSurface(surface);
        player.setOnPreparedListener(which -> prepared());
        player.setOnVideoSizeChangedListener((which, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            fit();
        });
        player.setOnInfoListener((which, what, extra) -> {
            // The poster is hidden only once the first frame is actually drawn, not when
            // preparation ends.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) cover.setVisibility(GONE);
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mounter.wants(id, Native.BUFFER)) mounter.event(id, Native.BUFFER);
            return false;
        });
        // A looping player never completes.
        player.setOnCompletionListener(which -> {
            wantsPlay = false;
            playing = false;
            if (mounter.wants(id, Native.END)) mounter.event(id, Native.END);
        });
        // True: the error is handled here, so the player does not also report completion.
        player.setOnErrorListener((which, what, extra) -> {
            fail("media error " + what + " (" + extra + ")");
            return true;
        });
        // LOAD_START is emitted before the source is set, even if setting it then fails.
        if (mounter.wants(id, Native.LOAD_START)) mounter.event(id, Native.LOAD_START);
        try {
            host.setMediaSource(player, source);
            // Preparation finishes on the player's prepared listener, which calls prepared. Later
            // errors arrive through the error listener.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void prepared() {
        prepared = true;
        // Volume and looping are set before a wanted play starts.
        apply();
        if (mounter.wants(id, Native.LOAD)) mounter.eventMap(id, Native.LOAD, new String[] { "duration", "width", "height" },
            new Object[] { player.getDuration() / 1000.0, (double) player.getVideoWidth(),
                (double) player.getVideoHeight() });
        // A seek stored before preparation is applied once, then forgotten.
        if (pendingSeek >= 0) player.seekTo(pendingSeek, MediaPlayer.SEEK_CLOSEST);
        pendingSeek = -1;
        if (wantsPlay) play();
    }

    /**
     * The failed player is kept, unprepared, so nothing retries it until the source changes.
     */
    private void fail(String message) {
        prepared = false;
        playing = false;
        if (mounter.wants(id, Native.ERROR)) mounter.eventMap(id, Native.ERROR, new String[] { "message", "code" },
            new Object[] { message, "ERR_NSH_VIDEO" });
    }

    private void release() {
        if (player == null) return;
        // The player's listeners go with it, so a released player reports no more events.
        player.release();
        player = null;
        prepared = false;
        playing = false;
        appliedRate = 1;
        pendingSeek = -1;
        videoWidth = 0;
        videoHeight = 0;
    }

    private void play() {
        wantsPlay = true;
        open();
        // An unprepared player keeps the wish for prepared to act on. A player already playing is
        // not started again.
        if (!prepared || playing) return;
        player.start();
        playing = true;
        // Runs after playing is set, so a changed rate is applied now.
        apply();
        // Removed first, so repeated plays never queue two tickers.
        removeCallbacks(ticker);
        post(ticker);
    }

    private void pause() {
        wantsPlay = false;
        // When not playing, only the wish is cleared.
        if (!playing) return;
        player.pause();
        playing = false;
    }

    private void apply() {
        if (!prepared) return;
        // Muting sends 0 to both channels but keeps volume, so unmuting restores it.
        float level = muted ? 0 : volume;
        player.setVolume(level, level);
        player.setLooping(loop);
        // Only while playing, because a speed handed to a paused player starts it.
        if (playing && rate != appliedRate) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            appliedRate = rate;
        }
    }

    /**
     * A TextureView stretches the picture over the whole view, so the transform scales it back to
     * the size the fit code gives, centred. A positive aspect stands in for the picture's own.
     */
    private void fit() {
        float width = texture.getWidth(), height = texture.getHeight();
        // Nothing is done until both sizes are known. Size, surface and configure changes all call
        // fit again.
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return;
        // A positive aspect sets the height from the width: an aspect of 2 with 1920 wide gives
        // 960.
        float w = videoWidth, h = aspect > 0 ? videoWidth / aspect : videoHeight;
        float contain = Math.min(width / w, height / h);
        // Example: a 1920×1080 picture in a 1000×500 view gives contain = min(0.521, 0.463) =
        // 0.463, while cover takes 0.521.
        float scale = switch (fit) {
            case 1 -> contain;
            case 3 -> 1;
            case 4 -> Math.min(1, contain);
            default -> Math.max(width / w, height / h);
        };
        // Fit 2 resets to identity, so the TextureView's own stretch fills the view.
        if (fit == 2) transform.reset();
        else transform.setScale(w * scale / width, h * scale / height, width / 2, height / 2);
        texture.setTransform(transform);
    }

    private void showPoster(Images.Image image) {
        // A Bitmap is set directly; any other content is handed over as a Drawable.
        if (image.content instanceof Bitmap bitmap) cover.setImageBitmap(bitmap);
        else cover.setImageDrawable((Drawable) image.content);
    }

    /** The platform's controls, shown by a tap on the picture. */
    private void controls(boolean shown) {
        // Nothing happens when the controls are already in the wanted state.
        if (shown == (controller != null)) return;
        if (!shown) {
            controller.hide();
            controller = null;
            texture.setOnClickListener(null);
            texture.setClickable(false);
            return;
        }
        controller = new MediaController(getContext());
        controller.setMediaPlayer(new MediaController.MediaPlayerControl() {
            @Override public void start() { play(); }
            @Override public void pause() { VideoBox.this.pause(); }
            // An unprepared player reports 0 for both length and position.
            @Override public int getDuration() { return prepared ? player.getDuration() : 0; }
            @Override public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : 0; }
            // The controller gives milliseconds, and seek turns seconds back into milliseconds.
            @Override public void seekTo(int ms) { seek(ms / 1000f); }
            @Override public boolean isPlaying() { return playing; }
            @Override public int getBufferPercentage() { return 0; }
            @Override public boolean canPause() { return true; }
            @Override public boolean canSeekBackward() { return true; }
            @Override public boolean canSeekForward() { return true; }
            @Override public int getAudioSessionId() { return player != null ? player.getAudioSessionId() : 0; }
        });
        controller.setAnchorView(this);
        // A tap on the picture shows the controls, anchored to this box.
        texture.setOnClickListener(view -> controller.show());
    }
}
