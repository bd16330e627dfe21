/*
 * Writes text entries into a zip file and reports at the end whether every step succeeded. Errors
 * are caught and printed, and they set failed instead of being thrown, so the result of finish is
 * the only sign of failure.
 */
package com.ml.planik.platform.impl;

import com.ml.planik.platform.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPlanWriter implements Platform.Handle {

  private ZipOutputStream zip;
  private boolean failed;

  public ZipPlanWriter(File saveFile) {
    try {
      // If the file cannot be opened, zip stays null: writeEntry then does nothing and finish
      // returns false.
      zip = new ZipOutputStream(new FileOutputStream(saveFile));
    } catch (FileNotFoundException e) {
      failed = true;
      e.printStackTrace();
    }
  }

  public void writeEntry(String path, String content) {
    if (zip != null) {
      try {
        zip.putNextEntry(new ZipEntry(path));
        // The bytes come from the platform's default charset.
        zip.write(content.getBytes());
        zip.closeEntry();
      } catch (IOException e) {
        failed = true;
        e.printStackTrace();
      }
    }
  }

  /**
   * Closing the zip writes its central directory, so the archive is only complete after this call;
   * it returns false if opening, any entry or closing failed.
   */
  public boolean finish() {
    try {
      if (zip != null) {
        zip.close();
      }
    } catch (IOException e) {
      failed = true;
      e.printStackTrace();
    }
    return !failed;
  }
  
}
