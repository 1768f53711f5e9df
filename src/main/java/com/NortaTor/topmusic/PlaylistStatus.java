package com.NortaTor.topmusic;

/**
 * What the playlist manager is doing, or the outcome of its last job. It is kept in the manager's
 * preferences under its name.
 */
public enum PlaylistStatus {
   /**
    * Kept by name, so a renamed constant no longer matches values already stored.
    */
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
