package de.galdebex.android.lunamas.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageUtil {
  private static final String TAG = "c";

  @SuppressWarnings("unused")
  private StorageUtil() {}

  /**
   * Returns a local /files/ directory
   * It tries to find an external files directory first, and then resorts to internal files directory if can't find the former
   *
   * @param aContext Context to calculate path to the /files/ directory
   * @return Returns an /files/ directory
   */
  public static File getFilesDirectory(Context aContext) {
    // Falls back to internal storage when external storage is not mounted or the external lookup
    // yields null.
    File filesDirectory = null;
    if (isExternalStorageMounted()) {
      filesDirectory = getExternalFilesDirectory(aContext);
    }

    // Maybe external storage not mounted or not exists?
    if (filesDirectory == null) {
      filesDirectory = getInternalFilesDirectory(aContext);
    }

    return filesDirectory;
  }

  /**
   * Returns a local /cache/ directory
   * It tries to find an external cache directory first, and then resorts to internal cache directory if can't find the former
   *
   * @param aContext Context to calculate path to the /cache/ directory
   * @return Returns an /cache/ directory
   */
  public static File getCacheDirectory(Context aContext) {
    // Same fallback as for files: internal cache when external is unmounted or yields null.
    File cacheDirectory = null;
    if (isExternalStorageMounted()) {
      cacheDirectory = getExternalCacheDirectory(aContext);
    }

    // Maybe external storage not mounted or not exists?
    if (cacheDirectory == null) {
      cacheDirectory = getInternalCacheDirectory(aContext);
    }

    return cacheDirectory;
  }

  /**
   * Checks the possibility of reading and writing to the external (sdcard) storage.
   *
   * @return Returns True, if the external (SD card) storage is available to read and write. False otherwise.
   */
  public static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED counts. Read-only media returns false, since the callers need to write.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  /**
   * Suppresses the lint warning for getExternalFilesDir, which is only reached on FROYO and later.
   */
  @SuppressLint("NewApi")
  /**
   * Returns a local /files/ directory
   *
   * @param aContext Context to calculate path to the /files/ directory
   * @return external files directory
   */
  private static File getExternalFilesDirectory(Context aContext) {
    File filesDirectory = null;
    // Below FROYO the path Android/data/<package>/files is built by hand and created. A failed
    // mkdirs yields null, so the caller falls back. From FROYO on, the platform call is used and
    // may itself return null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      filesDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + aContext.getPackageName()
          + "/files/");

      if (!filesDirectory.exists()) {
        if (!filesDirectory.mkdirs()) {
          Log.w(TAG, "Unable to create external files directory");
          return null;
        }
      }
    } else {
      filesDirectory = aContext.getExternalFilesDir(null);
    }
    return filesDirectory;
  }

  @SuppressLint("NewApi")
  /**
   * Returns a local /cache/ directory
   *
   * @param aContext Context to calculate path to the /cache/ directory
   * @return external cache directory
   */
  private static File getExternalCacheDirectory(Context aContext) {
    File cacheDirectory = null;
    // Same pattern as the files directory, with Android/data/<package>/cache below FROYO.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      cacheDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + aContext.getPackageName()
          + "/cache/");

      if (!cacheDirectory.exists()) {
        if (!cacheDirectory.mkdirs()) {
          Log.w(TAG, "Unable to create external cache directory");
          return null;
        }
      }
    } else {
      cacheDirectory = aContext.getExternalCacheDir();
    }
    return cacheDirectory;
  }

  /**
   * @param aContext Application context
   * @return Application's {@link Context#getFilesDir() internal files directory}
   */
  private static File getInternalFilesDirectory(Context aContext) {
    return aContext.getFilesDir();
  }

  /**
   * @param aContext Application context
   * @return Application's {@link Context#getCacheDir() internal cache directory}
   */
  private static File getInternalCacheDirectory(Context aContext) {
    return aContext.getCacheDir();
  }
}
