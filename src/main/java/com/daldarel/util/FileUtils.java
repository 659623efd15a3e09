/*
 * A null path counts as not existing rather than throwing.
 */
package com.daldarel.util;

import java.io.File;

public class FileUtils {

  public static boolean exists(String path) {
    return path != null && new File(path).exists();
  }
}
