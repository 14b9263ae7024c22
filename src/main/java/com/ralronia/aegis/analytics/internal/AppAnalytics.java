/*
 * Gathers device checks into a one-byte state and returns it Base64-encoded. A static initializer
 * tries to load the vdomain native library and records the outcome in nativeLoaded. Every native
 * call is guarded by that flag, so without the library each native check counts as false.
 * getEncodedState combines three native package lists tested with hasInstalledPackage, the native
 * t() and q() probes, and a netstat scan from isPacketCaptureDetected. The netstat scan runs
 * whether or not the library loaded.
 */
package com.ralronia.aegis.analytics.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Detection checks backed by the native library
 */
public final class AppAnalytics {

  // Package lists and probes are provided by the native library

  @Keep
  private static native ArrayList<String> a();

  @Keep
  private static native ArrayList<String> b();

  @Keep
  private static native ArrayList<String> c();

  @Keep
  private static native String t();

  @Keep
  private static native boolean q();

  // whether the native library was loaded
  public static final boolean nativeLoaded;

  static {
    boolean loaded;
    // UnsatisfiedLinkError is caught so class initialization still completes; the failure is only
    // logged at debug level and leaves nativeLoaded false.
    try {
      System.loadLibrary("vdomain");
      loaded = true;
    } catch (UnsatisfiedLinkError e) {
      Log.d("AppAnalytics", Log.getStackTraceString(e));
      loaded = false;
    }
    nativeLoaded = loaded;
  }

  /**
   * Runs netstat -an and scans its output for either of two port strings, using a plain substring
   * test anywhere on a line. Any exception, such as the command failing to start, is swallowed and
   * yields false, as does output with no match.
   */
  boolean isPacketCaptureDetected() {
    try {
      Process process = Runtime.getRuntime().exec("netstat -an");
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      String line;
      String[] portsToCheck = {"27042", "27043"};
      while ((line = reader.readLine()) != null) {
        for (String port : portsToCheck) {
          if (line.contains(port)) {
            // Port found
            return true;
          }
        }
      }
      reader.close();
    } catch (Exception e) {
      // Not detected
    }
    return false;
  }

  /**
   * Constructs a Base64 string encoding the current detection flags
   */
  public String getEncodedState(Context context) {

    // Native lists may be null or empty; copying into a fresh list means hasInstalledPackage
    // always gets a non-null list, and an empty one yields false.
    ArrayList<String> packagesC = nativeLoaded ? c() : null;
    ArrayList<String> packagesListC = new ArrayList<>(Collections.<String>emptyList());
    if (packagesC != null && !packagesC.isEmpty()) {
      packagesListC.addAll(packagesC);
    }
    boolean hasPackageC = hasInstalledPackage(context, packagesListC);

    // detectedA is true when a package from c() is installed; otherwise, with the library loaded,
    // it becomes true only if calling t() throws UnsatisfiedLinkError.
    boolean frida = false, detectedA = false;
    if (!hasPackageC) {
      if (nativeLoaded) {
        try {
          t();
        } catch (UnsatisfiedLinkError e) {
          detectedA = true;
        }
      }
    } else {
      detectedA = true;
    }

    ArrayList<String> packages = nativeLoaded ? b() : null;
    ArrayList<String> packagesList = new ArrayList<>(Collections.<String>emptyList());
    if (packages != null && !packages.isEmpty()) {
      packagesList.addAll(packages);
    }
    boolean hasPackage = hasInstalledPackage(context, packagesList);

    ArrayList<String> packagesA = nativeLoaded ? a() : null;
    ArrayList<String> packagesListC2 = new ArrayList<>(Collections.<String>emptyList());
    if (packagesA != null && !packagesA.isEmpty()) {
      packagesListC2.addAll(packagesA);
    }
    boolean hasPackageA = hasInstalledPackage(context, packagesListC2);

    boolean hasSuspiciousProcess = nativeLoaded && q();

    // Each of the four inputs depends on native results, so frida can only become true when the
    // library loaded.
    if (nativeLoaded && (detectedA || hasPackage || hasPackageA || hasSuspiciousProcess)) {
      // If any one is true, mark this
      frida = true;
    }

    boolean fridaStatus = isPacketCaptureDetected();

    // Bit 0 holds the netstat result and bit 1 holds frida, so the value runs from 0 to 3. Both
    // true gives state 3, byte 0x03, encoded "Aw=="; only frida gives "Ag=="; neither gives
    // "AA==". NO_WRAP keeps a trailing newline out.
    int state = ((fridaStatus ? 1 : 0) << 0) | ((frida ? 1 : 0) << 1);
    return Base64.encodeToString(new byte[]{(byte) (state & 0xff)}, Base64.NO_WRAP);
  }

  /**
   * Returns true if at least one name resolves through getPackageInfo. Every name is queried even
   * after a hit, and NameNotFoundException marks a name absent. An empty list returns false.
   */
  public static boolean hasInstalledPackage(Context context, ArrayList<String> packages) {
    PackageManager packageManager = context.getPackageManager();
    boolean hasPackage = false;
    for (String packageName : packages) {
      try {
        packageManager.getPackageInfo(packageName, 0);
        hasPackage = true;
      } catch (PackageManager.NameNotFoundException e) {
        // not installed
      }
    }
    return hasPackage;
  }

}
