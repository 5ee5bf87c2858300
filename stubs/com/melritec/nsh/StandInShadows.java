/*
 * Robolectric shadows replace native methods of Activities, Net, Permissions, Notifications,
 * NativeProxy, NativeReceiver and SelectableView with Java bodies, most of which pass their
 * arguments to StandIn.call with handle -1, so the call is logged and matched against the rules of
 * the engine created last. The SelectableView shadow keeps, per handle in a concurrent map, the
 * texts, their continues flags and one forward range [start text, offset, end text, offset].
 * nativeSetTexts has to run before a gesture can select anything, since the initial empty text
 * list makes nativeGesture return false. nativeRanges and nativeText derive per-text spans and the
 * copied string from that range, while nativeReadingOrder, nativeKept and nativeEnds give null.
 */
package com.melritec.nsh;

// Stands in for the engine's native library (libnsh), which this project does not have: the
// Robolectric shadows of the classes other than Native that declare natives. Each native prints
// its call and goes to StandIn; the selection engine keeps the least state that lets a long-pressed
// word be selected and copied.

import android.content.Intent;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public final class StandInShadows {
  private StandInShadows() { }

  @Implements(Activities.class)
  public static class ActivitiesShadow {
    @Implementation protected static void nativeResult(long key, int result, Intent data, String code, String message) {
      StandIn.call(-1, "Activities.nativeResult key result data code message", key, result, data, code, message);
    }
  }

  @Implements(Net.class)
  public static class NetShadow {
    @Implementation protected static void nativeBodyWanted(long key) { StandIn.call(-1, "Net.nativeBodyWanted key", key); }

    @Implementation protected static void nativeHead(long key, int status, String url, boolean redirected, String[] headers) {
      StandIn.call(-1, "Net.nativeHead key status url redirected headers", key, status, url, redirected, headers);
    }

    @Implementation protected static void nativeData(long key, byte[] data) { StandIn.call(-1, "Net.nativeData key data", key, data); }

    @Implementation protected static void nativeEnd(long key) { StandIn.call(-1, "Net.nativeEnd key", key); }

    @Implementation protected static void nativeFail(long key, String message) { StandIn.call(-1, "Net.nativeFail key message", key, message); }
  }

  @Implements(Permissions.class)
  public static class PermissionsShadow {
    @Implementation protected static void nativeAnswer(long id, String[] states, String reason) {
      StandIn.call(-1, "Permissions.nativeAnswer id states reason", id, states, reason);
    }
  }

  @Implements(Notifications.class)
  public static class NotificationsShadow {
    @Implementation protected static void nativeForeignPressed(String extras, String action, String data) {
      StandIn.call(-1, "Notifications.nativeForeignPressed extras action data", extras, action, data);
    }
  }

  @Implements(NativeProxy.class)
  public static class NativeProxyShadow {
    @Implementation protected static Object call(long handle, String method, Object[] arguments) {
      StandIn.call(-1, "NativeProxy.call handle method arguments", handle, method, arguments);
      return null;
    }
  }

  @Implements(NativeReceiver.class)
  public static class NativeReceiverShadow extends ShadowBroadcastReceiver {
    @Implementation protected static void receive(long handle, Intent intent) {
      StandIn.call(-1, "NativeReceiver.receive handle intent", handle, intent);
    }
  }

  /** The selection engine: texts and frames in dp, and one range [start text, offset, end text, offset]. */
  @Implements(SelectableView.class)
  public static class SelectableViewShadow {
    private static final class Selection {
      String[] texts = {};
      boolean[] continues = {};
      int[] range;
    }

    private static final Map<Long, Selection> LIVE = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    @Implementation protected static long nativeCreate() {
      long handle = HANDLES.incrementAndGet();
      LIVE.put(handle, new Selection());
      StandIn.call(-1, "SelectableView.nativeCreate handle", handle);
      return handle;
    }

    @Implementation protected static void nativeDestroy(long handle) {
      StandIn.call(-1, "SelectableView.nativeDestroy handle", handle);
      LIVE.remove(handle);
    }

    @Implementation protected static boolean nativeSetTexts(long handle, SelectableView owner, String[] texts, int[] keys,
        boolean[] continues, float[] frames, String[] chromes, float[] chromeFrames) {
      StandIn.call(-1, "SelectableView.nativeSetTexts handle texts keys frames", handle, texts, keys, frames);
      Selection selection = LIVE.get(handle);
      if (selection == null) return false;
      selection.texts = texts;
      selection.continues = continues;
      int[] range = selection.range;
      if (range != null && (range[2] >= texts.length || range[3] > texts[range[2]].length())) selection.range = null;
      return true;
    }

    @Implementation protected static int[] nativeReadingOrder(int count, float[] runs) {
      return null;
    }

    /** 0 selects the word at the point, 1 and 3 move the end there, 2 the start, 4 selects all. */
    @Implementation protected static boolean nativeGesture(long handle, SelectableView owner, float[] frames, int kind, float x, float y) {
      StandIn.call(-1, "SelectableView.nativeGesture handle kind x y", handle, kind, x, y);
      Selection selection = LIVE.get(handle);
      if (selection == null || selection.texts.length == 0) return false;
      int[] before = selection.range;
      String[] texts = selection.texts;
      if (kind == 4) {
        selection.range = new int[] {0, 0, texts.length - 1, texts[texts.length - 1].length()};
      } else {
        // The text whose frame holds the point, else the one nearest to it.
        int text = 0;
        float nearest = Float.MAX_VALUE;
        for (int i = 0; i * 4 + 3 < frames.length && i < texts.length; i++) {
          float dx = Math.max(0, Math.max(frames[i * 4] - x, x - frames[i * 4] - frames[i * 4 + 2]));
          float dy = Math.max(0, Math.max(frames[i * 4 + 1] - y, y - frames[i * 4 + 1] - frames[i * 4 + 3]));
          if (dx * dx + dy * dy < nearest) {
            nearest = dx * dx + dy * dy;
            text = i;
          }
        }
        int at = Math.min(Math.max(owner.offsetAt(text, x, y), 0), texts[text].length());
        if (kind == 0) {
          int start = at, end = at;
          while (start > 0 && Character.isLetterOrDigit(texts[text].charAt(start - 1))) start--;
          while (end < texts[text].length() && Character.isLetterOrDigit(texts[text].charAt(end))) end++;
          selection.range = start < end ? new int[] {text, start, text, end} : null;
        } else if (before != null) {
          int[] range = before.clone();
          int end = kind == 2 ? 0 : 2;
          range[end] = text;
          range[end + 1] = at;
          // Ends that cross are swapped, so the range runs forwards.
          if (range[0] > range[2] || range[0] == range[2] && range[1] > range[3]) {
            range = new int[] {range[2], range[3], range[0], range[1]};
          }
          selection.range = range;
        }
      }
      return !Arrays.equals(before, selection.range);
    }

    @Implementation protected static int[] nativeBounds(long handle) {
      Selection selection = LIVE.get(handle);
      return selection == null || selection.range == null ? null : selection.range.clone();
    }

    /** [text, start, end] for each text the range touches. */
    @Implementation protected static int[] nativeRanges(long handle, SelectableView owner) {
      int[] range = nativeBounds(handle);
      if (range == null) return null;
      Selection selection = LIVE.get(handle);
      int[] out = new int[(range[2] - range[0] + 1) * 3];
      for (int text = range[0]; text <= range[2]; text++) {
        int i = (text - range[0]) * 3;
        out[i] = text;
        out[i + 1] = text == range[0] ? range[1] : 0;
        out[i + 2] = text == range[2] ? range[3] : selection.texts[text].length();
      }
      return out;
    }

    @Implementation protected static int[] nativeKept(long handle) {
      return null;
    }

    @Implementation protected static int[] nativeEnds(long handle, SelectableView owner) {
      return null;
    }

    /** The copied text of the range, a line break between texts unless a text continues the one before. */
    @Implementation protected static String nativeText(long handle, SelectableView owner) {
      int[] ranges = nativeRanges(handle, owner);
      if (ranges == null) return null;
      boolean[] continues = LIVE.get(handle).continues;
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < ranges.length; i += 3) {
        if (i > 0 && !(ranges[i] < continues.length && continues[ranges[i]])) out.append('\n');
        out.append(owner.copiedText(ranges[i], ranges[i + 1], ranges[i + 2]));
      }
      return out.toString();
    }
  }
}
