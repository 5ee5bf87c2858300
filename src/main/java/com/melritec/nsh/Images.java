package com.melritec.nsh;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Fetches, decodes and LRU-caches images off the UI thread. Every waiter for the same
// key shares one fetch and one decode, and every request for the same URL shares one
// download.
final class Images {
    interface Callback {
        default void progress(long done, long total) { }

        void done(Image image, String error);
    }

    interface InfoCallback {
        // 0x0 with a non-null error when the size cannot be known.
        void done(int width, int height, String error);
    }

    // Gate for redirect targets: returns the URL to follow, or null to refuse.
    interface Redirects {
        String next(String from, String to);
    }

    // Resolves data: and blob: URIs to their bytes; null when there are none.
    interface Inline {
        byte[] bytes(String uri);
    }

    // Resolves an "asset:/" URI to the bundled bytes; null when the path holds no asset.
    interface AssetReader {
        byte[] read(String uri);
    }

    // HTTP cache consulted off the UI thread.
    interface DiskCache {
        // Cached bytes to serve directly, or request header name/value pairs for revalidation.
        Object lookup(String url);

        // Records the outcome of an exchange (status 0 for a failed connection); returns
        // bytes to serve in place of a failed or 304 response, or null.
        byte[] complete(String url, int status, String[] headers, byte[] body, String[] redirects);
    }

    // A decoded image; width/height is its full pixel size. content is a
    // Bitmap (stills, blurred ones included) or an animated Drawable.
    static final class Image {
        final Object content;
        final int width;
        final int height;
        // Set for rasterized SVG; intrinsicWidth/intrinsicHeight carry its declared size.
        final boolean vector;
        final float intrinsicWidth;
        final float intrinsicHeight;

        Image(Object content, int width, int height) {
            this(content, width, height, false, 0, 0);
        }

        Image(Object content, int width, int height, boolean vector, float intrinsicWidth, float intrinsicHeight) {
            this.content = content;
            this.width = width;
            this.height = height;
            this.vector = vector;
            this.intrinsicWidth = intrinsicWidth;
            this.intrinsicHeight = intrinsicHeight;
        }
    }

    // Cache key: "<max>@<blur>@"+url, or "<max>@"+url without blur.
    static String key(String url, int max, int blur) {
        return (blur > 0 ? max + "@" + blur : String.valueOf(max)) + "@" + url;
    }

    // Four daemon threads for downloads and decodes.
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "nsh-images");
        thread.setDaemon(true);
        return thread;
    });

    private static final String[] CACHE_HEADERS = {
        "cache-control", "expires", "date", "age", "etag", "last-modified", "vary", "pragma"
    };

    /**
     * Milliseconds between progress posts during a download.
     */
    private static final long PROGRESS_INTERVAL = 100;
    private static final int MAX_REDIRECTS = 20;

    // Decoded bitmaps only, capped at an eighth of the heap and at most 96 MB.
    private static final LruCache<String, Image> CACHE = new LruCache<String, Image>((int)
            Math.min(Runtime.getRuntime().maxMemory() / 8, 96 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Image image) {
            // Only Bitmap content may enter CACHE; anything else fails this cast. finish checks
            // for a Bitmap before every put.
            return ((Bitmap) image.content).getAllocationByteCount();
        }
    };

    // Downloaded bytes, kept for size probes and later decodes; 32 MB total.
    private static final LruCache<String, byte[]> DATA = new LruCache<String, byte[]>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] bytes) {
            return bytes.length;
        }
    };

    /**
     * Volatile because pool threads read these bindings while the main thread may replace them.
     */
    volatile Redirects redirects = (from, to) -> null;
    volatile Inline inline = uri -> null;

    // The HTTP cache; consulted on the pool threads.
    volatile DiskCache disk = null;

    private final Handler main = new Handler(Looper.getMainLooper());

    // One fetch per (url, target size, blur): a repeated image shares both the decode and
    // the download. Waiters and the cacheable flag are main-thread only.
    private static final class Inflight {
        final String key;
        final String uri;
        final int maxPx;
        final int blurPx;
        final List<Callback> waiters = new ArrayList<>();
        boolean cacheable;

        Inflight(String key, String uri, int maxPx, int blurPx, boolean cacheable) {
            this.key = key;
            this.uri = uri;
            this.maxPx = maxPx;
            this.blurPx = blurPx;
            this.cacheable = cacheable;
        }
    }

    private final HashMap<String, Inflight> inflight = new HashMap<>();

    // Main-thread records of the in-flight downloads and the requests and size probes
    // each one feeds.
    private final HashMap<String, Download> downloads = new HashMap<>();

    private static final class Download {
        final List<Inflight> requests = new ArrayList<>();
        final List<InfoCallback> infos = new ArrayList<>();
        Future<?> task;
    }

    private final AssetReader assets;

    Images(AssetReader assets) {
        this.assets = assets;
    }

    // Main-thread only. Returns the cached image, or starts the fetch and returns null;
    // `done` runs on the UI thread later.
    Image request(String uri, int maxPx, int blurPx, Callback done) {
        return request(uri, maxPx, blurPx, true, done);
    }

    Image request(String uri, int maxPx, int blurPx, boolean cacheable, Callback done) {
        String cacheKey = key(uri, maxPx, blurPx);
        if (cacheable) {
            // LruCache.get also marks the entry as most recently used.
            Image cached = CACHE.get(cacheKey);
            if (cached != null) return cached;
        }
        Inflight existing = inflight.get(cacheKey);
        if (existing != null) {
            // Any uncacheable waiter keeps the shared result out of the cache.
            existing.cacheable &= cacheable;
            existing.waiters.add(done);
        } else {
            existing = new Inflight(cacheKey, uri, maxPx, blurPx, cacheable);
            existing.waiters.add(done);
            inflight.put(cacheKey, existing);
            fetch(uri, existing, null);
        }
        return null;
    }

    // Reports the image's size without a full decode.
    void info(String uri, InfoCallback done) {
        // Probes are not merged; each one is added to the download's probe list and answered
        // separately.
        fetch(uri, null, done);
    }

    // Off-thread byte acquisition with one shared download per URL; stored bytes answer first.
    private void fetch(String uri, Inflight request, InfoCallback probe) {
        // DATA is keyed by the bare URL, not by the cache key, so probes and requests of any size
        // or blur share one copy.
        byte[] stored = DATA.get(uri);
        if (stored != null) {
            serve(uri, stored, request, probe);
            return;
        }
        Download download = downloads.get(uri);
        if (download == null) {
            download = new Download();
            downloads.put(uri, download);
            Download finalDownload = download;
            download.task = POOL.submit(() -> {
                byte[] bytes;
                String error;
                try {
                    bytes = read(uri, finalDownload);
                    error = null;
                } catch (Exception | OutOfMemoryError exception) {
                    bytes = null;
                    error = String.valueOf(exception);
                }
                byte[] readBytes = bytes;
                String readError = error;
                main.post(() -> bytesReady(uri, finalDownload, readBytes, readError));
            });
        }
        // Registering after submit is fine because bytesReady is posted to the main thread, and
        // fetch itself runs there.
        if (request != null) download.requests.add(request);
        if (probe != null) download.infos.add(probe);
    }

    private void bytesReady(String uri, Download download, byte[] bytes, String error) {
        // A cancelled download can still post its result. If a newer Download for the same URL has
        // replaced it, the stale result is dropped here by identity rather than consumed.
        if (downloads.get(uri) != download) return;
        downloads.remove(uri);
        // Bytes are kept only when a size probe waited on them.
        if (bytes != null && !download.infos.isEmpty()) DATA.put(uri, bytes);
        for (Inflight request : download.requests) {
            if (bytes != null) serve(uri, bytes, request, null);
            else finish(request, null, error);
        }
        for (InfoCallback probe : download.infos) {
            if (bytes != null) serve(uri, bytes, null, probe);
            else probe.done(0, 0, error);
        }
    }

    private void serve(String uri, byte[] bytes, Inflight request, InfoCallback probe) {
        if (probe != null) {
            // An SVG size needs the native parser, so it runs on the pool. A bitmap header is read
            // right away on the calling thread, since it decodes bounds only.
            if (maybeSvg(bytes)) {
                POOL.submit(() -> {
                    int[] dims = new int[4];
                    boolean valid;
                    try {
                        // Only dims[2] and dims[3] are read; these are the same fields decodeSvg
                        // stores as the Image's width and height.
                        valid = Native.svg(bytes, -1, 0, dims, new float[2]) != null;
                    } catch (Throwable thrown) {
                        String message = String.valueOf(thrown);
                        main.post(() -> probe.done(0, 0, message));
                        return;
                    }
                    boolean ok = valid;
                    main.post(() -> {
                        // Not a valid SVG: fall back to the bitmap header.
                        if (ok) probe.done(dims[2], dims[3], null);
                        else infoOfBitmap(uri, bytes, probe);
                    });
                });
            } else {
                infoOfBitmap(uri, bytes, probe);
            }
            return;
        }
        // Skips the decode when the request was cancelled, or when a newer request under the same
        // key has replaced it.
        if (request != null && inflight.get(request.key) == request) {
            int maxPx = request.maxPx;
            int blurPx = request.blurPx;
            POOL.submit(() -> {
                Image image = null;
                String error = null;
                try {
                    if (maybeSvg(bytes)) image = decodeSvg(bytes, maxPx, blurPx);
                    // Order matters. SVG is tried first, and a null from decodeSvg or
                    // decodeAnimated (static WEBP/APNG, or an animation below API 28) falls
                    // through to the still decoder.
                    if (image == null && animated(bytes)) image = decodeAnimated(bytes, maxPx);
                    if (image == null) image = decode(bytes, maxPx, blurPx);
                    if (image == null) error = "cannot decode " + uri;
                } catch (Exception | OutOfMemoryError thrown) {
                    error = String.valueOf(thrown);
                }
                Image result = image;
                String message = error;
                main.post(() -> finish(request, result, message));
            });
        }
    }

    private static void infoOfBitmap(String uri, byte[] bytes, InfoCallback probe) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // BitmapFactory leaves outWidth/outHeight at -1 when the header cannot be read.
        if (options.outWidth > 0 && options.outHeight > 0) {
            probe.done(options.outWidth, options.outHeight, null);
        } else {
            probe.done(0, 0, "cannot read the size of " + uri);
        }
    }

    // Main thread: reports download progress to the waiters of requests still in flight.
    private void progress(Download download, long loaded, long total) {
        for (Inflight request : download.requests) {
            // Requests cancelled or replaced since the download started get no progress.
            if (inflight.get(request.key) != request) continue;
            for (Callback wanted : request.waiters) wanted.progress(loaded, total);
        }
    }

    // Gzip data, or a '<' after an optional UTF-8 BOM and whitespace, may be SVG.
    private static boolean maybeSvg(byte[] bytes) {
        // gzip magic bytes.
        if (bytes.length > 1 && (bytes[0] & 0xFF) == 31 && (bytes[1] & 0xFF) == 139) return true;
        int position = 0;
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 239 && (bytes[1] & 0xFF) == 187
                && (bytes[2] & 0xFF) == 191) position = 3;
        // Skip leading whitespace: ' ', \t, \r, \n.
        while (position < bytes.length && (bytes[position] == ' ' || bytes[position] == '\t'
                || bytes[position] == '\r' || bytes[position] == '\n')) {
            position++;
        }
        // Empty or all-whitespace input is not SVG.
        if (position >= bytes.length || bytes[position] != '<') return false;
        return true;
    }

    // Rasterizes SVG natively; null when the document is not valid SVG.
    private static Image decodeSvg(byte[] bytes, int maxPx, int blur) {
        int[] dims = new int[4];
        float scale = Resources.getSystem().getDisplayMetrics().density;
        float[] natural = new float[2];
        byte[] pixels = Native.svg(bytes, maxPx, scale, dims, natural);
        if (pixels == null) return null;
        // The native buffer must hold dims[0] × dims[1] × 4 bytes; copyPixelsFromBuffer throws if
        // it is shorter, and serve reports that as the error.
        Bitmap bitmap = Bitmap.createBitmap(dims[0], dims[1], Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        // The blur runs on the rasterized bitmap, whose size dims[0] × dims[1] may differ from the
        // reported dims[2] × dims[3].
        if (blur > 0) bitmap = Blur.blurred(bitmap, blur);
        return new Image(bitmap, dims[2], dims[3], true, natural[0], natural[1]);
    }

    // Animated-image test by magic sniffing: GIF, the ANIM bit of a WEBP's VP8X chunk,
    // and PNG's acTL before the first IDAT (APNG).
    private static boolean animated(byte[] bytes) {
        if (bytes.length > 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') return true;
        // RIFF....WEBPVP8X, then the ANIM bit in the flags byte.
        if (bytes.length > 21 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B'
                && bytes[11] == 'P' && bytes[12] == 'V' && bytes[13] == 'P' && bytes[14] == '8'
                && bytes[15] == 'X') return (bytes[20] & 2) != 0;
        if (bytes.length > 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N'
                && bytes[3] == 'G') {
            int offset = 8;
            // The walk starts past the 8-byte signature, and offset + 8 < length keeps each
            // chunk's length and type inside the array. Each chunk is 4 length + 4 type + data + 4
            // CRC bytes, so a 13-byte IHDR at 8 moves the offset to 33.
            while (offset + 8 < bytes.length) {
                int length = (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                        | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
                String type = new String(bytes, offset + 4, 4, StandardCharsets.US_ASCII);
                if (type.equals("acTL")) return true;
                // A length with the top bit set reads as negative and stops the walk.
                if (type.equals("IDAT") || length < 0) return false;
                offset += 12 + length;
            }
        }
        return false;
    }

    private static Image decodeAnimated(byte[] bytes, int maxPx) throws IOException {
        boolean gif = bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
        // Below API 30, GIFs use the Movie path even where ImageDecoder exists (API 28–29).
        if (gif && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below API 30 a GIF plays through the Movie-based drawable.
            MovieDrawable movie = MovieDrawable.open(bytes);
            return movie == null ? null : new Image(movie, movie.width, movie.height);
        }
        // Below API 28 a non-GIF animation returns null, so only its still decode is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
        final int[] drawn = {0, 0};
        // drawn records the full size; the decoder subsamples toward maxPx.
        Drawable drawable = ImageDecoder.decodeDrawable(source, (decoder, info, s) -> {
            drawn[0] = info.getSize().getWidth();
            drawn[1] = info.getSize().getHeight();
            int sample = 1;
            if (maxPx > 0) {
                int longSide = Math.max(drawn[0], drawn[1]);
                // Largest power of two whose result is still >= maxPx on the long side.
                while (longSide / (sample * 2) >= maxPx) sample *= 2;
            }
            decoder.setTargetSampleSize(sample);
        });
        // A static WEBP/APNG is not an animation; it goes through the still path instead.
        return (drawable instanceof AnimatedImageDrawable)
                ? new Image(drawable, drawn[0], drawn[1]) : null;
    }

    // Plays a GIF decoded by the Movie API, drawing the frame at the elapsed time modulo
    // the loop length.
    static final class MovieDrawable extends Drawable implements Animatable {
        private final byte[] gif;
        private final Movie movie;
        private final int width;
        private final int height;
        private final Paint paint = new Paint();
        private long startedAt;
        private boolean running;

        private MovieDrawable(byte[] gif, Movie movie) {
            this.gif = gif;
            this.movie = movie;
            width = movie.width();
            height = movie.height();
        }

        static MovieDrawable open(byte[] gif) {
            Movie movie = Movie.decodeByteArray(gif, 0, gif.length);
            return movie == null || movie.width() <= 0 || movie.height() <= 0 ? null
                    : new MovieDrawable(gif, movie);
        }

        // Copies decode the GIF bytes anew.
        @Override
        public ConstantState getConstantState() {
            // finish calls this to give each later waiter its own player. A copy that cannot be
            // reopened throws instead of returning null.
            return new ConstantState() {
                @Override
                public Drawable newDrawable() {
                    MovieDrawable copy = MovieDrawable.open(gif);
                    if (copy == null) throw new IllegalStateException("cannot copy GIF");
                    return copy;
                }

                @Override
                public int getChangingConfigurations() {
                    return 0;
                }
            };
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int duration = movie.duration();
            // When stopped, the first frame is drawn.
            long elapsed = running ? SystemClock.uptimeMillis() - startedAt : 0;
            // Taking the modulo before the int cast keeps the value within one loop. A zero
            // duration (a single frame) always shows time 0.
            movie.setTime(duration > 0 ? (int) (elapsed % duration) : 0);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // open rejects zero sizes, so width and height are never 0 here.
            canvas.scale(1f * bounds.width() / width, 1f * bounds.height() / height);
            movie.draw(canvas, 0, 0, paint);
            canvas.restore();
            // Each draw schedules the next while running, which is what animates the GIF.
            if (running) invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        public void start() {
            // Calling start while running does nothing. Starting after stop restarts from the
            // first frame.
            if (!running) {
                running = true;
                startedAt = SystemClock.uptimeMillis();
                invalidateSelf();
            }
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public boolean isRunning() {
            return running;
        }
    }

    // Drops a waiter; the request leaves the table once it has no waiters, and the
    // download is cancelled once nothing else needs it. Main-thread only.
    void cancel(String uri, int maxPx, int blurPx, Callback wanted) {
        String key = key(uri, maxPx, blurPx);
        Inflight request = inflight.get(key);
        if (request == null) return;
        request.waiters.remove(wanted);
        if (!request.waiters.isEmpty()) return;
        inflight.remove(key);
        Download download = downloads.get(uri);
        // The download is gone once its bytes arrived, or when DATA served them. A decode may
        // still be running then, and finish drops its result.
        if (download == null) return;
        download.requests.remove(request);
        // The shared download is cancelled only when no request or probe still needs it. task is
        // always set, because fetch assigns it on this thread when it creates the Download.
        if (download.requests.isEmpty() && download.infos.isEmpty()) {
            download.task.cancel(true);
            downloads.remove(uri);
        }
    }

    // Main thread only: caches a finished bitmap and hands it (or an error) to each
    // waiter. Bitmaps are immutable, so one instance is shared; a drawable goes to the
    // first waiter and a copy of its constant state to the rest, so that two elements
    // playing the same animation do not share one player. Only bitmaps are cached.
    private void finish(Inflight request, Image image, String error) {
        // This identity check also drops the result of a decode that was already running when its
        // last waiter left.
        if (inflight.get(request.key) != request) return; // cancelled mid-flight
        inflight.remove(request.key);
        if (request.cacheable && image != null && image.content instanceof Bitmap) CACHE.put(request.key, image);
        // Once decoded, the downloaded bytes are no longer kept.
        if (image != null) DATA.remove(request.uri);
        for (int index = 0; index < request.waiters.size(); index++) {
            Image shared = image;
            // The first waiter receives the original drawable.
            if (index > 0 && image != null && image.content instanceof Drawable) {
                Drawable.ConstantState constantState = ((Drawable) image.content).getConstantState();
                // Without a constant state, every waiter shares the same drawable.
                if (constantState != null) shared = new Image(constantState.newDrawable(), image.width, image.height);
            }
            request.waiters.get(index).done(shared, error);
        }
    }

    // Everything below runs off the UI thread.
    private byte[] read(String uri, Download download) throws Exception {
        // data: and blob: URIs resolve through the inline bindings.
        if (uri.startsWith("data:") || uri.startsWith("blob:")) {
            byte[] data = inline.bytes(uri);
            if (data == null) {
                throw new IOException(uri.startsWith("blob:") ? "no blob for " + uri + " (revoked?)"
                        : "malformed data: URI");
            }
            return data;
        }
        // asset:/ is the bundled resource scheme.
        if (uri.startsWith("asset:/")) {
            byte[] bytes = assets.read(uri);
            if (bytes == null) {
                throw new FileNotFoundException(uri);
            }
            return bytes;
        }
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            // file: URIs and plain paths read from disk.
            String path = uri;
            if (path.startsWith("file:")) {
                try {
                    URI parsed = new URI(uri);
                    String host = parsed.getHost();
                    // Only local file URIs are read: no authority, or localhost.
                    if (host != null && !host.isEmpty() && !host.equals("localhost")) {
                        throw new FileNotFoundException(uri);
                    }
                    path = parsed.getPath();
                } catch (URISyntaxException exception) {
                    throw new IOException("malformed file URI: " + uri, exception);
                }
                // An opaque URI such as "file:foo" has no path.
                if (path == null) throw new FileNotFoundException(uri);
            }
            try (InputStream in = new FileInputStream(path)) {
                return Net.readAll(in);
            }
        }

        // The disk cache answers with the bytes, or with request headers for revalidation.
        DiskCache cache = this.disk;
        Object lookup = cache != null ? cache.lookup(uri) : null;
        if (lookup instanceof byte[]) return (byte[]) lookup;
        String[] stored = lookup instanceof String[] ? (String[]) lookup : null;

        // The redirect targets granted so far, in order.
        List<String> redirects = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            String target = uri;
            for (int hops = 0; ; hops++) {
                connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setInstanceFollowRedirects(false); // each hop passes the redirect gate
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                if (stored != null) {
                    // Pairs are name, value; a trailing odd element is ignored.
                    for (int i = 0; i + 1 < stored.length; i += 2) {
                        connection.setRequestProperty(stored[i], stored[i + 1]);
                    }
                }
                int code;
                try {
                    code = connection.getResponseCode();
                } catch (IOException newlyOffline) {
                    // The connection failed: a cached copy may still answer.
                    byte[] held = cache != null ? cache.complete(uri, 0, null, null, null) : null;
                    if (held != null) return held;
                    throw newlyOffline;
                }
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    // hops counts the redirects already followed, so at most MAX_REDIRECTS (20)
                    // are followed before this throws.
                    if (location == null || hops >= MAX_REDIRECTS) {
                        throw new IOException("redirect from " + target);
                    }
                    // The gate receives the raw Location value. Whatever it returns is opened with
                    // new URL, so it must be absolute. The default gate refuses every redirect.
                    target = this.redirects.next(target, location);
                    if (target == null) {
                        // A refused redirect still completes the cache exchange.
                        if (cache != null) cache.complete(uri, code, null, null, null);
                        throw new IOException("redirect to " + location + " is not granted");
                    }
                    redirects.add(target);
                    continue;
                }
                String[] chain = redirects.isEmpty() ? null : redirects.toArray(new String[0]);
                // This repeats the code read above; HttpURLConnection returns the same status
                // again.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED || status >= 400) {
                    // A 304 or an error is answered from the cache if it can be.
                    byte[] held = cache != null
                            ? cache.complete(uri, status, cacheHeaders(connection), null, chain) : null;
                    if (held == null) throw new IOException("HTTP " + status);
                    return held;
                }
                // An unknown length (-1) becomes 0. The progress total is then 0, and the buffer
                // starts at 64 KB.
                long total = Math.max(0, connection.getContentLengthLong());
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(
                            total > 0 ? (int) Math.min(total, 64 * 1024 * 1024) : 64 * 1024);
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    long reported = 0;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        long now = SystemClock.uptimeMillis();
                        // reported starts at 0, so the first chunk always reports. The size ==
                        // total test forces a final report on completion even inside the 100 ms
                        // interval.
                        if (now - reported >= PROGRESS_INTERVAL || out.size() == total) {
                            reported = now;
                            long loaded = out.size();
                            main.post(() -> progress(download, loaded, total));
                        }
                    }
                    byte[] bytes = out.toByteArray();
                    // The exchange is recorded under the original URL, together with any redirect
                    // chain.
                    if (cache != null) cache.complete(uri, status, cacheHeaders(connection), bytes, chain);
                    return bytes;
                }
            }
        } finally {
            // Redirect hops disconnect themselves; this covers the last connection on every exit
            // path.
            if (connection != null) connection.disconnect();
        }
    }

    // The response headers the disk cache keeps, as name/value pairs.
    private static String[] cacheHeaders(HttpURLConnection connection) {
        List<String> kept = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection files the status line under a null key.
            if (header.getKey() == null) continue;
            String name = header.getKey().toLowerCase(Locale.ROOT);
            for (String wanted : CACHE_HEADERS) {
                if (wanted.equals(name)) {
                    for (String value : header.getValue()) {
                        // A header with several values yields one name/value pair per value.
                        kept.add(name);
                        kept.add(value);
                    }
                }
            }
        }
        return kept.toArray(new String[0]);
    }

    private static Image decode(byte[] bytes, int maxPx, int blur) {
        // Subsample while bounds allow it so a large image does not blow the heap.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        if (maxPx > 0) {
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            while (longSide / (sample * 2) >= maxPx) sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) return null;
        // Blur at the subsampled resolution.
        if (blur > 0) bitmap = Blur.blurred(bitmap, blur);
        // Width and height are the full source size, not the subsampled bitmap's size.
        return new Image(bitmap, bounds.outWidth, bounds.outHeight);
    }
}
