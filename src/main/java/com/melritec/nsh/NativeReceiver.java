/*
 * Registers broadcast receivers at runtime that pass each received Intent, together with a stored
 * long handle, to the native receive function. register builds one for a single action on the
 * application context and returns it as an Object, or null when no context is available.
 * unregister takes that same object back. Registration limits senders with RECEIVER_NOT_EXPORTED
 * on Android 13 and later, and with a package-named permission on older releases.
 */
package com.melritec.nsh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/** A BroadcastReceiver that defers handling to a native handler. */
final class NativeReceiver extends BroadcastReceiver {
  private static final String TAG = NativeReceiver.class.getName();
  private final long handle;

  private NativeReceiver(long handle) {
    this.handle = handle;
  }

  static Object register(String action, long handle) {
    Context context = Permissions.application();
    if (context == null) {
      return null;
    }
    NativeReceiver receiver = new NativeReceiver(handle);
    registerNotExported(context, receiver, new IntentFilter(action));
    return receiver;
  }

  static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      return;
    }
    // For example, package com.example.app yields
    // com.example.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
    String permission = context.getPackageName() + NOT_EXPORTED_PERMISSION;
    // Throws IllegalStateException when the app does not hold this permission, and the receiver is
    // left unregistered.
    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw new IllegalStateException("the app's manifest does not declare and use the permission `" + permission + "`");
    }
    // A null scheduler makes onReceive run on the main thread.
    context.registerReceiver(receiver, filter, permission, null);
  }

  private static final String NOT_EXPORTED_PERMISSION = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

  static void unregister(Object receiver) {
    Context context = Permissions.application();
    if (context == null) {
      return;
    }
    try {
      // Android throws IllegalArgumentException for a receiver that was never registered or was
      // already unregistered. That case is logged as a warning instead of propagating.
      context.unregisterReceiver((BroadcastReceiver) receiver);
    } catch (IllegalArgumentException exception) {
      Log.w(TAG, "the receiver was not registered", exception);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    receive(handle, intent);
  }

  private static native void receive(long handle, Intent intent);
}
