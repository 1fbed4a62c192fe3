package com.huawei.android.pushagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import unnamed.PushLogger;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
   @Test
   public void startsUnderTheAndroidHostAndStopsCleanly() {
      ServiceController<PushService> controller = Robolectric.buildService(PushService.class, new Intent());
      PushService service = controller.create().startCommand(0, 1).get();

      assertEquals("com.huawei.android.pushagent", PushService.getAppContext().getPackageName());
      assertSame(service, PushService.getInstance());
      assertTrue(PushLogger.getInstance().isInitialized() || !"mounted".equals(android.os.Environment.getExternalStorageState()));
      assertTrue(ShadowLog.getLogsForTag("PushLog110123300").stream()
         .anyMatch(item -> item.type == Log.INFO && item.msg.startsWith("PushService created")));

      controller.destroy();
      assertNull(PushService.getInstance());
   }
}
