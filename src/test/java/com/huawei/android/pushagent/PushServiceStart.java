package com.huawei.android.pushagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import unnamed.AsyncSeqThread;
import unnamed.RegisterTokenReceiver;
import unnamed.stub.HttpsStandIn;
import unnamed.stub.PushServerStandIn;
import unnamed.stub.TokenServerStandIn;
import unnamed.stub.TopicServerStandIn;

/**
 * The program's start (not a test): starts the stand-ins of the push server and of the HTTPS
 * servers on 127.0.0.1, then runs PushService under Robolectric, the Android host, for
 * start.seconds seconds, firing its alarms when they fall due, and prints its log.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceStart {
   public static void main(String[] args) {
      Result result = JUnitCore.runClasses(PushServiceStart.class);
      result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   private static void deleteTree(File file) {
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            deleteTree(child);
         }
      }
      file.delete();
   }

   private static void networkAvailable(ConnectivityManager connectivity) {
      for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
         callback.onAvailable(connectivity.getActiveNetwork());
      }
   }

   @Test
   public void run() throws Exception {
      ShadowLog.stream = System.out;
      long seconds = Long.getLong("start.seconds", 30L);
      Context context = RuntimeEnvironment.getApplication();
      // A set-up device: Robolectric starts as one still in its first-run setup.
      Settings.Global.putInt(context.getContentResolver(), "device_provisioned", 1);
      // A freshly installed device: the program's data directory starts empty.
      deleteTree(new File("/data/misc/hwpush"));
      new File("/data/misc/hwpush").mkdirs();
      PushServerStandIn pushServer = new PushServerStandIn(1).start();
      HttpsStandIn https = HttpsStandIn.start();
      https.pushServerPort = pushServer.getPort();
      https.pushServerPublicKey = pushServer.getPublicKey();
      https.pushServerKeyVersion = pushServer.getKeyVersion();
      TokenServerStandIn.start();
      TopicServerStandIn.start();

      ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
      // The default network comes up, as the system tells the registered callback.
      ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
      networkAvailable(connectivity);
      // A client app is installed and asks for its token, as its register intent does (that action
      // string is not in the code, so the intent goes to its processor directly).
      PackageInfo app = new PackageInfo();
      app.packageName = "com.example.client";
      app.applicationInfo = new ApplicationInfo();
      app.applicationInfo.packageName = app.packageName;
      app.applicationInfo.uid = Process.myUid();
      shadowOf(context.getPackageManager()).installPackage(app);
      Intent register = new Intent().putExtra("pkg_name", app.packageName).putExtra("userid", "0");
      AsyncSeqThread.post(() -> new RegisterTokenReceiver().process(context, register));
      AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
      ShadowAlarmManager alarms = shadowOf(alarmManager);
      long end = System.nanoTime() + seconds * 1_000_000_000L;
      while (System.nanoTime() < end) {
         // The host's clock follows the real one, so delayed work and alarms run on time.
         Thread.sleep(100L);
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
         for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long now = alarm.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
               alarmManager.cancel(alarm.operation);
               alarm.operation.send();
            }
         }
      }
      controller.destroy();
      pushServer.close();
   }
}
