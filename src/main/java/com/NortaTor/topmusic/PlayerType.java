package com.NortaTor.topmusic;

/**
 * How the player gets its audio: streamed from its source as it plays, or played from a file in
 * the download cache.
 */
public enum PlayerType {
   /**
    * Preferences store the constant's name, so renaming one makes reading an older choice throw.
    */
   STREAM,
   CACHED
}
