/*
 * Fetches a status page on the AsyncTask background thread and reports on the main thread through
 * its own Callback: onInfoReady for a parsed page, onError for everything else. Every failure
 * comes back as a null result, which onPostExecute maps to onError: a bad URL, a non-200 answer,
 * an I/O error, or a page that does not parse.
 */
package com.NortaTor.topmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches and parses the status page of a live stream's server: the stream URL's scheme, host
 * and port with "/7.html".
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
   interface Callback {
      void onInfoReady(ShoutcastInfo info);

      void onError();
   }

   private static final int TIMEOUT_MILLIS = 10000;
   private final Callback callback;

   ShoutcastInfoTask(Callback callback) {
      this.callback = callback;
   }

   @Override
   protected ShoutcastInfo doInBackground(String... urls) {
      HttpURLConnection connection = null;
      try {
         URL stream = new URL(urls[0]);
         URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
         connection = (HttpURLConnection) status.openConnection();
         // Both timeouts are ten seconds, so a silent server ends in onError instead of holding
         // the worker.
         connection.setConnectTimeout(TIMEOUT_MILLIS);
         connection.setReadTimeout(TIMEOUT_MILLIS);
         // Stream servers send the status page to browsers only.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
         }
         ByteArrayOutputStream page = new ByteArrayOutputStream();
         try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
               page.write(buffer, 0, n);
            }
         }
         // The whole body is decoded as UTF-8 before parsing, and parse gives null when the six
         // numbers are missing.
         return ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
      } catch (IOException e) {
         return null;
      } finally {
         // Runs on every path, including the early return for a non-200 code.
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   @Override
   protected void onPostExecute(ShoutcastInfo info) {
      if (info != null) {
         callback.onInfoReady(info);
      } else {
         callback.onError();
      }
   }
}
