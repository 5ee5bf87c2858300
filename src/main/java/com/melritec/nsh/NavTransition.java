/*
 * Runs a native shader transition between two navigator states. It snapshots the outgoing and
 * incoming views, hands both pixel buffers to Native.navTransition, and shows each frame the
 * native side delivers in a full-size view on the overlay. start registers that view in the host's
 * navFrames map under a key with the top bit set, then calls requestFrames. shaderFrame copies
 * each frame into a bitmap that onDraw scales to the view. finish, cancel and a frame flagged
 * finished all go through end, which marks the view ended, unregisters it and detaches it.
 */
package com.melritec.nsh;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

/**
 * Drawn over the navigator while a native shader blends two view snapshots.
 */
final class NavTransition extends View implements NshView.ShaderFrames {
  private final Mounter mounter;
  private final int key;
  private final Runnable covered;
  private final Runnable done;
  private final Runnable own;
  /**
   * Set by the first frame actually drawn. It decides whether a finishing frame runs done or own.
   */
  private boolean covering;
  /**
   * Once true, finish, cancel and shaderFrame return at once, so a transition ends at most once.
   */
  private boolean ended;
  private final Rect bounds = new Rect();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private Bitmap bitmap;

  private NavTransition(Mounter mounter, int key, Runnable covered, Runnable done, Runnable own) {
    super(mounter.context);
    this.mounter = mounter;
    this.key = key;
    this.covered = covered;
    this.done = done;
    this.own = own;
  }

  /**
   * All three must hold: the axis is enabled in mounter.navShaders, Pictures reports support, and
   * system animations are not switched off (a zero animator duration scale disables them).
   */
  static boolean wanted(Mounter mounter, int axis) {
    return mounter.navShaders.get(axis)
        && Pictures.supported()
        && ValueAnimator.areAnimatorsEnabled();
  }

  static NavTransition start(Mounter mounter, ViewGroup overlay, int type, int axis, View[] outViews, View[] inViews, boolean pushed,
                              Runnable covered, Runnable done, Runnable own) {
    // Setting the top bit always makes the key negative. For example, type 3 becomes 0x80000003.
    int key = type | 0x8000_0000;
    // Any transition still registered under this key is finished first, running its done callback.
    // This happens even if the checks below then decline to start a new transition.
    NshView.ShaderFrames stale = mounter.host.navFrames.get(key);
    if (stale instanceof NavTransition) {
      ((NavTransition) stale).finish();
    }
    long handle = mounter.handle();
    int width = overlay.getWidth(), height = overlay.getHeight();
    if (!wanted(mounter, axis) || handle == 0 || width <= 0 || height <= 0) {
      return null;
    }
    Pictures outward = new Pictures();
    Pictures inward = new Pictures();
    // A one-element array lets the nested lambda hand back the native result, because lambdas can
    // only capture effectively final locals.
    boolean[] started = new boolean[1];
    // The inward snapshot is taken inside the outward callback, and navTransition runs inside the
    // inward one. It therefore sees both buffers together, and it is reached only if both
    // callbacks run.
    outward.take(width, height, onto -> Pictures.drawViews(onto, overlay, outViews),
        (o, oWidth, oHeight, oStride) -> inward.take(width, height,
            onto -> Pictures.drawViews(onto, overlay, inViews),
            (i, iWidth, iHeight, iStride) -> {
              started[0] = Native.navTransition(handle, key, axis, width, height, o, oStride, i, iStride, pushed);
            }));
    outward.release();
    inward.release();
    // started stays false when navTransition returns false or is never reached, and in that case
    // no view is added.
    if (!started[0]) {
      return null;
    }
    NavTransition transition = new NavTransition(mounter, key, covered, done, own);
    overlay.addView(transition, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Keeps the transition above the overlay's other children, so its frames are drawn on top.
    transition.bringToFront();
    mounter.host.navFrames.put(key, transition);
    mounter.host.requestFrames();
    return transition;
  }

  void finish() {
    if (ended) {
      return;
    }
    end(true);
    // done runs after end has detached the view and sent navTransitionEnd, and only on the first
    // call.
    done.run();
  }

  void cancel() {
    if (!ended) {
      // Cancelling runs no callback and sends no navTransitionEnd.
      end(false);
    }
  }

  private void end(boolean finished) {
    ended = true;
    // The entry is removed only if it still points here, so any other transition registered under
    // the key is left in place.
    if (mounter.host.navFrames.get(key) == this) {
      mounter.host.navFrames.remove(key);
    }
    if (getParent() instanceof ViewGroup) {
      ((ViewGroup) getParent()).removeView(this);
    }
    long handle = mounter.handle();
    if (finished && handle != 0) {
      Native.navTransitionEnd(handle, key);
    }
  }

  @Override
  public void shaderFrame(ByteBuffer pixels, int pixelWidth, int pixelHeight, boolean finished,
      float finishedStatusBarRed) {
    if (ended) {
      return;
    }
    // The frame flagged finished ends the transition. It runs done if the overlay already covered
    // the navigator, and own otherwise.
    if (finished) {
      // Passing false means a frame-driven finish sends no navTransitionEnd.
      end(false);
      (covering ? done : own).run();
      return;
    }
    // A frame that is not final but has no pixels or a nonpositive size is skipped, and it does
    // not count as covering.
    if (pixels == null || pixelWidth <= 0 || pixelHeight <= 0) {
      return;
    }
    // The bitmap is reused and reallocated only when the frame size changes. ARGB_8888 uses 4
    // bytes per pixel, so a 100 by 50 frame needs 20000 bytes left in the buffer, or
    // copyPixelsFromBuffer throws.
    if (bitmap == null || bitmap.getWidth() != pixelWidth || bitmap.getHeight() != pixelHeight) {
      bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
    }
    bitmap.copyPixelsFromBuffer(pixels);
    // covered runs once, on the first frame drawn into the bitmap. From then on, a finishing frame
    // runs done instead of own.
    if (!covering) {
      covering = true;
      covered.run();
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmap == null) {
      return;
    }
    // The frame is stretched to the view's current size, and the paint's bitmap filter smooths the
    // scaling.
    bounds.set(0, 0, getWidth(), getHeight());
    canvas.drawBitmap(bitmap, null, bounds, paint);
  }
}
