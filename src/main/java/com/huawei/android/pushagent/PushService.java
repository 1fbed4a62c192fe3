package com.huawei.android.pushagent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import unnamed.PackageHelper;
import unnamed.PushLogger;

/**
 * The Android service the program hangs off. The system creates it; it keeps the context that
 * every part of the program reads.
 */
public class PushService extends Service {
   private static volatile Context appContext;

   private static volatile PushService instance;

   public static Context getAppContext() {
      return appContext;
   }

   public static PushService getInstance() {
      return instance;
   }

   public static void stopPushService() {
      PushService service = instance;
      if (service != null) {
         service.stopSelf();
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set first: several classes read the context in their static initialisers.
      appContext = getApplicationContext();
      instance = this;
      PushLogger.getInstance().initLogger();
      PushLogger.forceInfoMessage("PushService created, version " + PackageHelper.getPushVersionName());
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      PushLogger.forceInfoMessage("PushService start command " + (intent == null ? null : intent.getAction()));
      return START_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onDestroy() {
      PushLogger.forceInfoMessage("PushService destroyed");
      instance = null;
      super.onDestroy();
   }
}
