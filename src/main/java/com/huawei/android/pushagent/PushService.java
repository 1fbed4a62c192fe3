/*
 * Runs the push agent as an Android service. onCreate sets the static context and instance, starts
 * the sequential worker thread and waits until it is ready, restores stored state, registers
 * receivers, then posts the init processor. Every intent, whether from onStartCommand or a
 * registered broadcast, goes through dispatchIntent, which holds the event-loop wake lock while
 * the chosen processor runs on that worker thread. onDestroy undoes the registrations only while
 * the observer field is set, so repeated calls do no harm. It then quits the worker thread and
 * clears instance.
 */
package com.huawei.android.pushagent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import com.huawei.android.pushagent.model.listener.PushNotificationListener;
import com.huawei.android.pushagent.receiver.BlueToothManageReceiver;
import com.huawei.android.pushagent.receiver.SystemEventReceiver;

import unnamed.AppContext;
import unnamed.AsyncSeqThread;
import unnamed.IntUtils;
import unnamed.NetRecord;
import unnamed.NetworkStateMonitor;
import unnamed.NotificationFileObserver;
import unnamed.PackageHelper;
import unnamed.ProcessorFactory;
import unnamed.PushActionProcessor;
import unnamed.PushInitReceiver;
import unnamed.PushLogger;
import unnamed.PushUtils;
import unnamed.RequestBinder;
import unnamed.SecretMigrator;
import unnamed.VersionConfig;
import unnamed.WakeLocks;

/**
 * The Android service the program hangs off. The system creates it; it keeps the context that
 * every part of the program reads, hands each intent it gets to the processor that
 * ProcessorFactory picks, serves client apps over its binder and registers the receivers that
 * nothing else registers.
 */
public class PushService extends Service {
   /** The broadcasts that ProcessorFactory handles: alarms (sent to package "android") and system events. */
   private static final String[] BROADCAST_ACTIONS = {
      "com.huawei.android.push.intent.MSG_RECEIVED", "com.huawei.android.push.intent.RESPONSE_FAIL",
      "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT", "com.huawei.action.push.intent.CHECK_CHANNEL_CYCLE",
      "com.huawei.action.push.intent.QUERY_TASK", "com.huawei.push.intent.BASTET_PAUSE",
      "com.huawei.push.intent.ZONE_MESSAGE", "com.huawei.push.intent.NC_SWITCH_CHANGED",
      "com.huawei.push.intent.NC_SWITCH_RSP_TIMEOUT", "com.huawei.push.action.AWARENESS_DELAY",
      "com.huawei.push.action.POLLING", "com.huawei.push.alarm.HEARTBEAT", "com.huawei.action.CONNECT_PUSHSRV",
      "com.huawei.intent.action.PUSH_OFF", Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
      Intent.ACTION_USER_PRESENT, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
   };

   /**
    * Set in onCreate and never cleared in onDestroy, so after a destroy it still returns the last
    * context; it is null only before the first onCreate.
    */
   private static volatile Context appContext;

   /**
    * Non-null only from onCreate until the end of onDestroy.
    */
   private static volatile PushService instance;

   /**
    * One receiver backs three registrations: the action list, media mounts and package changes.
    * The single unregisterReceiver in onDestroy removes all three.
    */
   private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // onReceive runs on the main thread; dispatchIntent moves the processing to the worker
         // thread.
         dispatchIntent(intent);
      }
   };

   private final SystemEventReceiver systemEventReceiver = new SystemEventReceiver();

   private final BlueToothManageReceiver blueToothReceiver = new BlueToothManageReceiver();

   /**
    * Non-null only between registerReceivers and the first onDestroy, which uses it as the flag
    * that teardown is still to do.
    */
   private NotificationFileObserver notificationFileObserver;

   public static Context getAppContext() {
      return appContext;
   }

   public static PushService getInstance() {
      return instance;
   }

   public static void stopPushService() {
      // Reads the volatile field once, so an onDestroy that clears it after the check cannot turn
      // the call into a null dereference.
      PushService service = instance;
      if (service != null) {
         service.stopSelf();
      }
   }

   /**
    * Runs the intent's processor on the service's own thread, under the event-loop wake lock.
    */
   public static void dispatchIntent(Intent intent) {
      // A sticky restart delivers a null intent; returning before the acquire keeps wake-lock
      // acquires and releases paired.
      if (intent == null) {
         return;
      }
      // Taken before the post and released in the task's finally, so the lock covers both the wait
      // in the queue and the processing.
      WakeLocks.acquireEventLoop();
      AsyncSeqThread.post(() -> {
         try {
            PushActionProcessor processor = ProcessorFactory.createProcessor(intent);
            // An action with no processor is logged and dropped.
            if (processor == null) {
               PushLogger.forceInfoMessage("no processor for action " + intent.getAction());
            } else {
               processor.process(appContext, intent);
            }
         } catch (Exception e) {
            PushLogger.forceError("process intent exception.", e);
         } finally {
            // In finally so that a processor that throws still releases its lock.
            WakeLocks.releaseEventLoop();
         }
      });
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // elapsedRealtime ignores wall-clock changes, so costTime is the setup time in milliseconds,
      // for example 40 if setup took 40 ms.
      long startTime = SystemClock.elapsedRealtime();
      // Set first: several classes read the context in their static initialisers.
      appContext = getApplicationContext();
      instance = this;
      AsyncSeqThread seqThread = new AsyncSeqThread();
      seqThread.start();
      // Posts fail until the new thread has prepared its looper; after a destroy in the same
      // process they would otherwise reach the previous thread's quit looper and be lost.
      seqThread.awaitPrepared();
      PushLogger.getInstance().initLogger();
      PushLogger.forceInfoMessage("PushService created, version " + PackageHelper.getPushVersionName());
      updateVersions();
      NetRecord.restore(AppContext.getInstance().getNetRecord());
      SecretMigrator.upgrade(appContext);
      // After awaitPrepared, since any broadcast from here on posts to the worker thread.
      registerReceivers();
      Intent init = new Intent().putExtra("costTime", SystemClock.elapsedRealtime() - startTime);
      // Queued on the worker thread ahead of the first onStartCommand intent, which the system
      // delivers after onCreate returns. Broadcasts received since registerReceivers may run
      // before it.
      AsyncSeqThread.post(() -> new PushInitReceiver().process(appContext, init));
   }

   private static void updateVersions() {
      VersionConfig config = VersionConfig.getInstance();
      int version = IntUtils.parseInt(PackageHelper.getPushVersionName(), 0);
      // Only a change moves the old value into previous; for example stored 5 with name "6" gives
      // previous 5 and current 6. Restarts at the same version keep previous as it was.
      if (config.getCurrentVersion() != version) {
         config.setPreviousVersion(config.getCurrentVersion());
         config.setCurrentVersion(version);
      }
   }

   private void registerReceivers() {
      IntentFilter filter = new IntentFilter();
      for (String action : BROADCAST_ACTIONS) {
         filter.addAction(action);
      }
      // Exported so broadcasts from other processes, including system alarms, reach it.
      registerReceiver(this.actionReceiver, filter, Context.RECEIVER_EXPORTED);
      IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
      // Media-mounted intents carry a file: uri, and a filter without that scheme would not match
      // them.
      mediaFilter.addDataScheme("file");
      registerReceiver(this.actionReceiver, mediaFilter, Context.RECEIVER_EXPORTED);
      IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
      packageFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
      // Package intents carry a package: uri, so the scheme is needed here too.
      packageFilter.addDataScheme("package");
      registerReceiver(this.actionReceiver, packageFilter, Context.RECEIVER_EXPORTED);
      this.systemEventReceiver.registerActions(appContext);
      this.blueToothReceiver.registerActions(appContext);
      NetworkStateMonitor.getInstance().registerNetworkCallbacks();
      PushNotificationListener.getInstance(appContext).registerSystemService();
      this.notificationFileObserver = new NotificationFileObserver();
      this.notificationFileObserver.startWatching();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      dispatchIntent(intent);
      return START_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new RequestBinder();
   }

   @Override
   public void onDestroy() {
      PushLogger.forceInfoMessage("PushService destroyed");
      // Also called directly (TokenRecoveryProcessor) before the system destroys the service, so a
      // second call finds everything already undone.
      if (this.notificationFileObserver != null) {
         this.notificationFileObserver.stopWatching();
         this.notificationFileObserver = null;
         // actionReceiver was registered on the service itself; the other two were registered
         // through appContext and are removed the same way.
         unregisterReceiver(this.actionReceiver);
         appContext.unregisterReceiver(this.systemEventReceiver);
         appContext.unregisterReceiver(this.blueToothReceiver);
         NetworkStateMonitor.getInstance().unregisterNetworkCallbacks();
         PushNotificationListener.getInstance(appContext).unregisterSystemService();
         // Last, after the receivers are gone, so no broadcast posts to the quitting thread.
         AsyncSeqThread.quit();
      }
      // Outside the guard, so every call clears it.
      instance = null;
      super.onDestroy();
   }
}
