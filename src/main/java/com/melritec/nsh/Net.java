package com.melritec.nsh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One shared {@link HttpURLConnection} client, streaming end to end: request bodies leave
 * chunked as they arrive and response bytes are handed to the native side chunk by chunk.
 * {@link #pause} stops a call from reading further; {@link #cancel} disconnects it and
 * unblocks whatever the worker thread was waiting on.
 */
final class Net {
  private static final int CHUNK = 64 * 1024;
  /**
   * Recognised by identity, so a zero-length chunk passed to send is written as an empty write and
   * does not end the body.
   */
  private static final byte[] END = new byte[0];

  /**
   * Daemon threads keep pending calls from holding the process open; the cached pool gives each
   * concurrent call its own thread.
   */
  private static final ExecutorService POOL =
      Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "nsh-net");
        thread.setDaemon(true);
        return thread;
      });
  private static final ConcurrentHashMap<Long, Call> ACTIVE = new ConcurrentHashMap<>();

  private Net() {
  }

  /**
   * One in-flight call: the connection to disconnect, the chunks waiting to be streamed
   * as the request body (an empty array marks the end), and the pause gate. Resumed means
   * not paused or cancelled.
   */
  private static final class Call {
    final long key;
    final LinkedBlockingQueue<byte[]> body = new LinkedBlockingQueue<>();
    volatile HttpURLConnection connection;
    volatile boolean cancelled;
    private boolean paused;

    Call(long key) {
      this.key = key;
    }

    synchronized void setPaused(boolean value) {
      paused = value;
      notifyAll();
    }

    /**
     * Loops because wakeups can be spurious; cancel also notifies, so a paused call never stays
     * parked after cancellation.
     */
    synchronized void awaitResumed() throws InterruptedException {
      while (paused && !cancelled) {
        wait();
      }
    }

    /**
     * The END offer wakes a worker blocked in body.take, and disconnect breaks blocking I/O. If
     * the connection is not yet assigned, run sees cancelled right after assigning it.
     */
    synchronized void cancel() {
      cancelled = true;
      notifyAll();
      body.offer(END);
      final HttpURLConnection connection = this.connection;
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** Starts a call. A chunked body is fed as the host provides it; a fixed one is sent at once. */
  static void fetch(
      long key, String method, String url, String[] headers, byte[] body, boolean chunked, boolean followRedirects) {
    final Call call = new Call(key);
    // Registered before the worker starts so that send, finish and pause arriving early still find
    // the call.
    ACTIVE.put(key, call);
    POOL.execute(() -> run(call, method, url, headers, body, chunked, followRedirects));
  }

  /** Queues one chunk of a streamed request body. */
  static void send(long key, byte[] data) {
    final Call call = ACTIVE.get(key);
    if (call != null) {
      call.body.offer(data);
    }
  }

  /** Finishes a streamed request body. */
  static void finish(long key) {
    final Call call = ACTIVE.get(key);
    if (call != null) {
      call.body.offer(END);
    }
  }

  /** Pauses or resumes the read loop. */
  static void pause(long key, boolean paused) {
    final Call call = ACTIVE.get(key);
    if (call != null) {
      call.setPaused(paused);
    }
  }

  static void cancel(long key) {
    // Removed first so later send, finish or pause calls for this key are ignored.
    final Call call = ACTIVE.remove(key);
    if (call != null) {
      call.cancel();
    }
  }

  private static void run(
      Call call, String method, String url, String[] headers, byte[] body, boolean chunked, boolean followRedirects) {
    final long key = call.key;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      call.connection = connection;
      if (call.cancelled) {
        return;
      }
      connection.setInstanceFollowRedirects(followRedirects);
      connection.setRequestMethod(method);
      connection.setConnectTimeout(30_000);
      connection.setReadTimeout(60_000);
      // Headers are flat name/value pairs; an odd trailing name is dropped.
      for (int i = 0; i + 1 < headers.length; i += 2) {
        connection.addRequestProperty(headers[i], headers[i + 1]);
      }
      if (chunked) {
        connection.setDoOutput(true);
        // Zero selects the default chunk length.
        connection.setChunkedStreamingMode(0);
        try (var out = connection.getOutputStream()) {
          for (;;) {
            // Asks the host for the next chunk before each blocking take, including the first, so
            // the body is pulled on demand.
            Net.nativeBodyWanted(key);
            final byte[] chunk = call.body.take();
            // Checked after take because chunks queued before a cancel may still be waiting ahead
            // of END.
            if (chunk == END || call.cancelled) {
              break;
            }
            out.write(chunk);
            out.flush();
          }
        }
      } else if (body != null) {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try (var out = connection.getOutputStream()) {
          out.write(body);
        }
      }
      if (call.cancelled) {
        return;
      }

      final int status = connection.getResponseCode();
      final List<String> flat = new ArrayList<>();
      for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
        // The null key holds the status line, which is not a header.
        if (entry.getKey() == null) {
          continue;
        }
        for (String value : entry.getValue()) {
          // A repeated header yields one name/value pair per value.
          flat.add(entry.getKey());
          flat.add(value);
        }
      }
      final String finalUrl = connection.getURL().toString();
      // Any textual difference between the final and requested URL counts as redirected.
      Net.nativeHead(key, status, finalUrl, !finalUrl.equals(url), flat.toArray(new String[0]));

      // A 4xx/5xx body comes from the error stream, which is null when there is none; the call
      // then goes straight to the end callback.
      final InputStream stream =
          status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream != null) {
        try (stream) {
          final byte[] buffer = new byte[CHUNK];
          for (;;) {
            // Checked before every read, so pausing stops delivery after at most the chunk in
            // progress.
            call.awaitResumed();
            if (call.cancelled) {
              return;
            }
            final int n = stream.read(buffer);
            if (n < 0) {
              break;
            }
            if (n > 0) {
              // Copied because the buffer is reused on the next read.
              Net.nativeData(key, Arrays.copyOf(buffer, n));
            }
          }
        }
      }
      // Outside a cancel, exactly one of nativeEnd or nativeFail follows nativeHead; after a
      // cancel, neither does.
      if (!call.cancelled) {
        Net.nativeEnd(key);
      }
    } catch (Exception error) {

      if (!call.cancelled) {
        // Falls back to the exception's toString when it has no message.
        Net.nativeFail(key, String.valueOf(error.getMessage() != null ? error.getMessage() : error));
      }
    } finally {
      // Runs on every exit path, including cancellation, so the key is always released.
      ACTIVE.remove(key);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** Drains a stream to a byte array. */
  static byte[] readAll(InputStream in) throws IOException {
    try (in) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[16 * 1024];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }

  static native void nativeBodyWanted(long key);

  static native void nativeHead(
      long key, int status, String finalUrl, boolean redirected, String[] headers);

  static native void nativeData(long key, byte[] data);

  static native void nativeEnd(long key);

  static native void nativeFail(long key, String message);
}
