/*
 * Reports the app's cache directory, files directory and installed package path as sizes in
 * megabytes, in a JSON object. The total adds the data and app sizes and leaves the cache out.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class StorageInfo {

  public final JSONObject getStorageSizes() {
    Context context = ApxController.getContext();
    final ApplicationInfo appInfo = context.getApplicationInfo();
    final File cacheDir = context.getCacheDir();
    // Dividing by 1024 twice converts bytes to megabytes, so 3,145,728 bytes becomes 3.0.
    final double cacheSize = ((double) directorySize(cacheDir)) / 1024 / 1024;

    final File dataDir = context.getFilesDir();
    final double dataSize = ((double) directorySize(dataDir)) / 1024 / 1024;

    final File appDir = new File(appInfo.sourceDir);
    final double appSize = ((double) directorySize(appDir)) / 1024 / 1024;

    JSONObject sizes = new JSONObject();

    try {
      sizes.put("data_size", dataSize);
      sizes.put("cache_size", cacheSize);
      sizes.put("app_size", appSize);
      sizes.put("total_size", (dataSize + appSize));
    } catch (JSONException e) {}
    return sizes;
  }

  /**
   * Recursive sum of file lengths. A path with no listable children, such as a plain file or an
   * unreadable directory, counts its own length. An empty directory returns an empty array, so it
   * counts 0.
   */
  private long directorySize(File dir) {
    long bytesCount = 0;
    File[] flist = dir.listFiles();
    if (flist != null) { 
      for (File f : flist) {
        if (f.isDirectory()) {
          bytesCount += directorySize(f);
        } else {
          bytesCount += f.length();
        }
      }
    } else {
      bytesCount += dir.length();
    }
    return bytesCount;
  }
}
