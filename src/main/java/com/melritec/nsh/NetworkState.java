/*
 * Tracks the device's default network as process-wide state. One lazily created instance reads the
 * active network and data-saver status once, then keeps them current through a default-network
 * callback and a restrict-background broadcast receiver, both delivered on the main looper. Each
 * update goes through route or the receiver, which derive constrained from expensive and
 * dataSaver, and then changed notifies the views currently held in views.
 */
package com.melritec.nsh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The host's network facts, process-wide: what kind of network is in use, whether it is
 * expensive, and whether a data-saver restriction is in force.
 */
final class NetworkState {
  static final int UNKNOWN = 0;
  static final int NONE = 1;
  static final int WIFI = 2;
  static final int CELLULAR = 3;
  static final int WIRED = 4;
  static final int OTHER = 5;

  private static NetworkState registered;

  int kind = UNKNOWN;

  /** Metered; constrained means expensive while data saver is on. */
  boolean expensive;

  boolean constrained;

  /** The views notified whenever the state changes. */
  final ArrayList<NshView> views = new ArrayList<>();

  private boolean dataSaver;

  /** The one shared instance, registered against the system on first use. */
  static NetworkState of(Context context) {
    // Created and registered once; later calls ignore the context they pass and get the same
    // instance.
    if (registered == null) {
      registered = new NetworkState();
      registered.register(context.getApplicationContext());
    }
    return registered;
  }

  private void register(Context context) {
    final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    if (manager == null) {
      return;
    }
    final Handler handler = new Handler(Looper.getMainLooper());
    try {
      final Network active = manager.getActiveNetwork();
      // Data saver is read before route so the first constrained value reflects the real setting
      // rather than the default false.
      dataSaver = manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
      // With no active network route reports NONE; an active network whose capabilities come back
      // null reports UNKNOWN.
      route(active == null ? null : manager.getNetworkCapabilities(active), active != null);
      manager.registerDefaultNetworkCallback(
          new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(
                Network network, NetworkCapabilities capabilities) {
              route(capabilities, true);
              changed();
            }

            @Override
            public void onLost(Network network) {
              route(null, false);
              changed();
            }
          },
          handler);
    } catch (SecurityException noPermission) {

      // Without the permission any state set by route above is reset to unknown, and the receiver
      // below is never registered, so data-saver changes go untracked.
      kind = UNKNOWN;
      expensive = false;
      constrained = false;
      return;
    }
    context.registerReceiver(
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context ctx, Intent intent) {
            dataSaver =
                manager.getRestrictBackgroundStatus()
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
            // Only dataSaver changed here, so constrained is recomputed against the expensive
            // value last set by route.
            constrained = expensive && dataSaver;
            changed();
          }
        },
        new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED),
        null,
        handler);
  }

  private void route(NetworkCapabilities capabilities, boolean connected) {
    if (!connected) {
      kind = NONE;
      expensive = false;
    } else if (capabilities == null) {
      kind = UNKNOWN;
      expensive = false;
    } else {
      kind = kindOf(capabilities);
      // A network lacking NOT_METERED, for example a cellular link, gives expensive true, and with
      // data saver on, constrained true.
      expensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
    constrained = expensive && dataSaver;
  }

  private static int kindOf(NetworkCapabilities capabilities) {
    // Check order settles mixed transports: a network reporting both Wi-Fi and cellular counts as
    // WIFI.
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return WIFI;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return CELLULAR;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return WIRED;
    return OTHER;
  }

  /** Notifies every registered view after a state change. */
  private void changed() {
    // Iterating a copy lets a view add or remove itself from views during networkChanged without a
    // ConcurrentModificationException.
    for (NshView view : new ArrayList<>(views)) {
      view.networkChanged();
    }
  }
}
