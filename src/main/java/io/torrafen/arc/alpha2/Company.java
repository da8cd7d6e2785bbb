package io.torrafen.arc.alpha2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// === company: is the chosen device nearby === /
// watches for ONE paired bluetooth device the user CHOSE and reports its
//  name while it's been heard recently.
//
//  every permission or bluetooth hiccup = just STAY SILENT (never shouts).

final class Company {

  interface Listener {
    void onCompany(String nameHeard);
  }

  private final Context ctx;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  /**
   * written from scan callbacks and read in tellNow(); volatile so a read sees the latest write. 0
   * until something is heard.
   */
  private volatile long heard;
  private boolean running;

  Company(Context c, Listener l) {
    ctx = c.getApplicationContext();
    listener = l;
  }

  // bluetooth scan/connect permissions are RUNTIME asks from android 12
  //  (API 31). below that companion stays silent.
  static boolean possible() {
    return Build.VERSION.SDK_INT >= 31;
  }

  static String[] needs() {
    return new String[] { Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT };
  }

  static boolean allowed(Context c) {
    if (!possible()) return false;
    for (String p : needs()) {
      if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
        return false;
    }
    return true;
  }

  // pick-from-paired-bluetooth-devices list of { address, name }. EMPTY
  //  when the permission isn't granted yet or nothing's paired. failures
  //  (SecurityException / IllegalStateException) = empty, never a shout.
  static List<String[]> paired(Context c) {
    List<String[]> out = new ArrayList<>();
    if (!allowed(c)) return out;
    try {
      BluetoothManager bm = (BluetoothManager)
          c.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter a = bm == null ? null : bm.getAdapter();
      Set<BluetoothDevice> bonded = a == null ? null : a.getBondedDevices();
      if (bonded != null) {
        for (BluetoothDevice d : bonded) {
          // unnamed devices show their address as the name.
          out.add(new String[] { d.getAddress(),
              d.getName() == null ? d.getAddress() : d.getName() });
        }
      }
    } catch (SecurityException | IllegalStateException e) {
      // stay silent — no company is a fine company
    }
    return out;
  }

  void start() {
    // a repeat start() never queues a second loop, but it still reports the current state once
    // (null when turned off or not allowed).
    if (running || !Prefs.companyOn(ctx) || !allowed(ctx)) {
      tellNow();
      return;
    }
    running = true;
    main.post(again);
  }

  void stop() {
    running = false;
    main.removeCallbacks(again);
    stopScan();
  }

  // 60 s cadence: 8 s of look-now then SILENCE until the next tick.
  //  NEVER a continuous always-on scan.
  private final Runnable again = new Runnable() {
    @Override public void run() {
      if (!running) return;
      scanFor8s();
      // the next tick is queued 60 s after this one, so each 8 s window ends long before the next
      // one starts.
      main.postDelayed(this, 60_000);
    }
  };

  // is the chosen device connected (GATT profile) OR advertising on the
  //  air right now? either one answers "yes".
  private void scanFor8s() {
    final String addr = Prefs.companyAddr(ctx);
    final String btName = Prefs.companyBtName(ctx);
    // no device chosen = no scan and no report this tick.
    if (addr == null) return;
    try {
      BluetoothManager bm = (BluetoothManager)
          ctx.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter a = bm == null ? null : bm.getAdapter();
      if (a == null || !a.isEnabled()) {
        tellNow();
        return;
      }
      // already-connected check
      for (BluetoothDevice d : bm.getConnectedDevices(BluetoothProfile.GATT)) {
        if (addr.equalsIgnoreCase(d.getAddress())) heard = System.currentTimeMillis();
      }
      // advertising scan for the 8 s window
      scanner = a.getBluetoothLeScanner();
      if (scanner == null) {
        tellNow();
        return;
      }
      scanCallback = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult r) {
          String mac = r.getDevice() == null ? null : r.getDevice().getAddress();
          String sawName = r.getScanRecord() == null ? null
              : r.getScanRecord().getDeviceName();
          // match EITHER the MAC OR the advertised name
          boolean macSaw = mac != null && mac.equalsIgnoreCase(addr);
          // the name needs both sides non-null and matches case-sensitively, unlike the MAC
          // compare.
          boolean nameSaw = sawName != null && btName != null
              && sawName.equals(btName);
          if (macSaw || nameSaw) {
            heard = System.currentTimeMillis();
            tellNow();
          }
        }
      };
      ScanSettings ss = new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
          .build();
      // null filters = every advertiser comes back; matching happens in the callback.
      scanner.startScan(null, ss, scanCallback);
      // if nothing matched, heard keeps its old time and the freshness check in tellNow() decides.
      final ScanCallback mine = scanCallback;
      main.postDelayed(() -> {
        // a window already ended by stop() or replaced by a newer scan is left alone.
        if (scanCallback != mine) return;
        stopScan();
        tellNow();
      }, 8_000);
    } catch (SecurityException | IllegalStateException e) {
      // permission flickered or adapter napped — stay silent
      tellNow();
    }
  }

  private void stopScan() {
    try {
      if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback);
    } catch (SecurityException | IllegalStateException e) {
      // fine
    }
    // cleared so a later stopScan() won't stop the same scan twice.
    scanCallback = null;
  }

  private void tellNow() {
    // one clock reading for the freshness compare
    long now = System.currentTimeMillis();
    // the setting is checked first, so turning it off gives null even right after a hit.
    String name = Prefs.companyOn(ctx) && Panes.near(heard, now)
        ? Prefs.companyName(ctx) : null;
    // the listener is always called on the main thread.
    main.post(() -> listener.onCompany(name));
  }
}
