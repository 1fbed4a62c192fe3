package com.huawei.android.pushagent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The program's start (not a test): runs PushService under Robolectric, the Android host, for
 * start.seconds seconds and prints its log. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceStart {
   public static void main(String[] args) {
      Result result = JUnitCore.runClasses(PushServiceStart.class);
      result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   @Test
   public void run() throws InterruptedException {
      ShadowLog.stream = System.out;
      long seconds = Long.getLong("start.seconds", 30L);
      ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (System.currentTimeMillis() < end) {
         // The host's clock follows the real one, so delayed work on the main thread runs on time.
         Thread.sleep(100L);
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
      }
      controller.destroy();
   }
}
