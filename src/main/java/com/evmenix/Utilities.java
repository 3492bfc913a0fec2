/*
 * Reads bundled app assets through the Context's asset manager, either into one string or as a
 * copy in the cache directory reachable by path; any I/O failure, such as a missing asset, goes to
 * the caller.
 */
package com.evmenix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utilities {

  public static String AssetFileToString(final Context context, String fileName) throws Exception {
    InputStream is = context.getAssets().open(fileName);
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String str;
    // readLine strips line terminators and none are added back, so an asset "a\nb" returns "ab".
    while ((str = reader.readLine()) != null) {
      sb.append(str);
    }
    reader.close();
    return sb.toString();
  }

  /* Copies the asset into the cache directory and returns the copy's path. */
  public static String AssetFilePath(final Context context, String fileName) throws Exception {
    File outputFile = new File(context.getCacheDir(), fileName);
    InputStream inputStream = context.getAssets().open(fileName);
    FileOutputStream outputStream;
    try {
      // An existing cache file of the same name is truncated and rewritten on each call.
      outputStream = new FileOutputStream(outputFile);
      try {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // read returns -1 at end of stream; each pass writes only the bytes just read.
        while ((bytesRead = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, bytesRead);
        }

      } finally {
        outputStream.close();
      }
    } finally {
      inputStream.close();
    }

    return outputFile.getPath();
  }
}
