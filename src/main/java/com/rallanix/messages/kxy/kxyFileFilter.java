/*
 * Selects the unload files of a messages folder: names ending in m_extension that are regular
 * files, not directories.
 */
package com.rallanix.messages.kxy;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <b>kxyFileFilter</b> accepts the unload files (m_extension, ".pmu") of a messages folder.
 */
public class kxyFileFilter implements FilenameFilter {
   public String m_extension = ".pmu";

   public boolean accept(File p_dir, String p_name) {
      return p_name.endsWith(m_extension) && new File(p_dir, p_name).isFile();
   }
}
