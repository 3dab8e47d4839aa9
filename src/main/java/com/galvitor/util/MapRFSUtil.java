package com.galvitor.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

/**
 * Hands back the Hadoop file system that a default Configuration names: the local file system
 * unless a core-site.xml on the class path sets fs.defaultFS.
 */
public class MapRFSUtil {

  public static FileSystem getMapRFileSystem() throws IOException {
    return FileSystem.get(new Configuration());
  }
}
