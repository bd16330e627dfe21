/*
 * Saves and loads a plan as XML in one file whose path is given at construction. save opens a
 * writer on the file and hands it to writePlan. load reads the file with LevelLoader into the
 * given model and id generator. exists reports whether there is a non-empty file to load.
 */
package com.ml.planik.platform.impl;

import com.ml.planik.command.LevelLoader;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.Platform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class FilePlanStore implements Platform.PlanStore {
  private final File file;

  public FilePlanStore(String saveFile) {
    file = new File(saveFile);
  }

  /**
   * Returns false if writing or flushing throws. The writer is closed in every case, and a failure
   * while closing is only printed and does not change the result.
   */
  public static boolean writePlan(XmlElement file2, BufferedWriter fw) {
    try {
      file2.write(fw);
      fw.flush();
    } catch (IOException e) {
      return false;
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return true;
  }

  @Override
  public XmlElement load(Model model, IdGenerator ids) {
    try {
      // A missing file is printed and yields null instead of an exception.
      return LevelLoader.loadModel(new FileInputStream(file), model, ids);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  @Override
  public boolean exists() {
    // An empty file counts as not existing.
    return file.exists() && file.length() > 0;
  }

  @Override
  public boolean save(XmlElement file2) {
    try {
      // FileWriter replaces any existing content; if the file cannot be opened, the result is
      // false and writePlan is never called.
      return writePlan(file2, new BufferedWriter(new FileWriter(file)));
    } catch (IOException e) {
      return false;
    }
  }

}
