/*
 * Keeps one ServiceController per service class, and settle drives everything. It drains the main
 * looper, delivers queued startService intents, runs IntentService worker loopers and destroys
 * services that stopped themselves, repeating until three rounds in a row find nothing. Tests call
 * service to reach a live instance, record to listen for local broadcasts, and deliver to step a
 * single start by hand. The constructor wires binds for AudioService and AudioCacheService, so
 * bindService in app code reaches those same instances.
 */
package com.NortaTor.topmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would under Robolectric: each started service is created once and
 * handed its intents, an IntentService's worker is let run, a service that stopped itself is
 * destroyed, binds are answered with the real services' binders, and the main looper is run.
 */
final class AndroidHost {
   final Application app = RuntimeEnvironment.getApplication();
   /**
    * Created services by class; settle removes an entry when it destroys that service, so the next
    * use creates a fresh one.
    */
   private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
   /**
    * Start id for each delivered intent, counting up from 1.
    */
   private int startId;

   AndroidHost() {
      bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), AudioService.class);
      bind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), AudioCacheService.class);
   }

   /** Answers binds of this intent with the live service's binder. */
   void bind(Intent intent, Class<? extends Service> cls) {
      Service service = service(cls);
      // The binder is taken from onBind once, here, and every later bind matching this intent is
      // answered with it.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
         service.onBind(intent));
   }

   @SuppressWarnings("unchecked")
   <T extends Service> T service(Class<T> cls) {
      ServiceController<? extends Service> controller = live.get(cls);
      if (controller == null) {
         // create() runs onCreate once, and later calls return the same instance.
         controller = Robolectric.buildService(cls).create();
         live.put(cls, controller);
      }
      return (T) controller.get();
   }

   ActivityController<Audio587267> launch(Intent intent) {
      // setup() takes the activity through create, start, resume and visible; settle then runs
      // whatever services it started.
      ActivityController<Audio587267> controller = Robolectric.buildActivity(Audio587267.class, intent).setup();
      settle();
      return controller;
   }

   /** Runs the main looper, the services and their workers until nothing is left to do. */
   void settle() {
      // Stopping takes three quiet rounds in a row, each with a 5 ms sleep, which gives threads
      // outside the loopers time to post new work.
      for (int quiet = 0; quiet < 3; ) {
         shadowOf(Looper.getMainLooper()).idle();
         // One started intent is delivered per round and the quiet count resets, so the main
         // looper is idled again before the next intent.
         Intent next = shadowOf(app).getNextStartedService();
         if (next != null) {
            deliver(next);
            quiet = 0;
            continue;
         }
         boolean worked = false;
         // Iterates over a copy because entries are removed inside the loop.
         for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : live.entrySet().toArray(new Map.Entry[0])) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService) {
               // Reads IntentService's private worker looper by reflection, since the queued
               // intents run only when that looper is idled.
               Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
               if (!shadowOf(worker).isIdle()) {
                  shadowOf(worker).idle();
                  worked = true;
               }
               // A service is destroyed only once it has stopped itself and its worker queue is
               // empty, so queued intents still run first.
               if (shadowOf(service).isStoppedBySelf() && shadowOf(worker).isIdle()) {
                  entry.getValue().destroy();
                  live.remove(entry.getKey());
                  worked = true;
               }
            }
         }
         if (worked) {
            quiet = 0;
         } else {
            quiet++;
            pause(5);
         }
      }
   }

   /** Settles until the condition holds; fails after ten seconds. */
   void waitUntil(BooleanSupplier condition) {
      // The deadline is ten seconds of wall time, and each failed check sleeps 10 ms and settles
      // again.
      long end = System.currentTimeMillis() + 10000;
      settle();
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("Timed out");
         }
         pause(10);
         settle();
      }
   }

   /** Hands the intent to its service's onStartCommand, and no more. */
   void deliver(Intent intent) {
      try {
         // Needs an explicit component on the intent, since the service class is taken from it.
         Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
         ServiceController<? extends Service> controller = live.get(cls);
         if (controller == null) {
            service(cls);
            controller = live.get(cls);
         }
         controller.withIntent(intent).startCommand(0, ++startId);
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   private static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   /** Records the local broadcasts of the given actions, as "ACTION", or with its status or state. */
   List<String> record(String... actions) {
      final List<String> heard = new ArrayList<>();
      IntentFilter filter = new IntentFilter();
      for (String action : actions) {
         filter.addAction(action);
      }
      // The filter needs the default category because the app's replies add it, and an intent's
      // categories must all appear in the filter to match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The status comes from the first of three extras that is set, so a STATUS_CHANGE with
            // status DOWNLOADED is recorded as "STATUS_CHANGE DOWNLOADED", and one without any of
            // them as just "STATUS_CHANGE".
            String status = intent.getStringExtra("com.NortaTor.topmusic.PlaylistManager.extra.STATUS");
            status = status != null ? status : intent.getStringExtra("com.NortaTor.topmusic.extra.STATE");
            status = status != null ? status : intent.getStringExtra("com.NortaTor.topmusic.extra.STATUS");
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
         }
      }, filter);
      // The list fills on the main thread as broadcasts arrive, so read it after settle.
      return heard;
   }
}
