/*
 * Caches the screen state as a byte, with -1 meaning unknown, filling it once from PowerManager;
 * isScreenOn always queries live and ignores the cache.
 */
package unnamed;

import android.os.PowerManager;

import com.huawei.android.pushagent.PushService;

public class ScreenState {
   private static byte screenState = -1;

   public static void setScreenState(int state) {
      // The cast keeps the low 8 bits, e.g. 256 is stored as 0.
      screenState = (byte)state;
   }

   public static boolean isScreenOn() {
      PowerManager powerManager = (PowerManager)PushService.getAppContext().getSystemService("power");
      return powerManager.isInteractive();
   }

   public static byte getScreenState() {
      if (screenState != -1) {
         return screenState;
      } else {
         PowerManager powerManager = (PowerManager)PushService.getAppContext().getSystemService("power");
         // 0 means the screen is on, 1 means it is off
         screenState = (byte)(powerManager.isInteractive() ? 0 : 1);
         return screenState;
      }
   }
}
