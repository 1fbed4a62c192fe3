/*
 * Holds four partial wake locks created from PowerManager when the class loads, using fixed tags.
 * Each acquire releases a held lock first and then acquires with a timeout, so repeated calls
 * restart the timeout rather than stacking holds. Each lock's own monitor serializes its acquire
 * and release calls.
 */
package unnamed;

import android.os.PowerManager;

import com.huawei.android.pushagent.PushService;

public abstract class WakeLocks {
   private static final PowerManager.WakeLock dispatcherLock;
   private static final PowerManager.WakeLock eventLoopLock;
   private static final PowerManager.WakeLock taskLoopLock;
   private static final PowerManager.WakeLock voipLoopLock;

   /**
    * Releasing only when held avoids the exception a release of an unheld lock can throw.
    */
   private static void releaseLock(PowerManager.WakeLock lock) {
      if (lock.isHeld()) {
         lock.release();
      }
   }

   /**
    * Releasing first keeps at most one hold, since wake locks count acquires by default; the
    * timeout then ends the hold.
    */
   private static void acquireLock(PowerManager.WakeLock lock, long holdInMillis) {
      if (lock.isHeld()) {
         lock.release();
      }

      lock.acquire(holdInMillis);
   }

   public static void acquireDispatcherBriefly() {
      synchronized (dispatcherLock) {
         acquireLock(dispatcherLock, 200L);
      }
   }

   public static void releaseDispatcher() {
      synchronized (dispatcherLock) {
         releaseLock(dispatcherLock);
      }
   }

   public static void acquireEventLoop() {
      synchronized (eventLoopLock) {
         acquireLock(eventLoopLock, 5000L);
      }
   }

   public static void releaseEventLoop() {
      synchronized (eventLoopLock) {
         releaseLock(eventLoopLock);
      }
   }

   public static void acquireTaskLoop() {
      synchronized (taskLoopLock) {
         acquireLock(taskLoopLock, 5000L);
      }
   }

   public static void releaseTaskLoop() {
      synchronized (taskLoopLock) {
         releaseLock(taskLoopLock);
      }
   }

   public static void acquireVoipLoop() {
      synchronized (voipLoopLock) {
         acquireLock(voipLoopLock, 2000L);
      }
   }


   static {
      // Runs on first use of the class, so PushService must already supply its context.
      PowerManager pm = (PowerManager)PushService.getAppContext().getSystemService("power");
      dispatcherLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pushcore:dispatcher");
      eventLoopLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pushcore:eventLoop");
      taskLoopLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pushcore:taskLoop");
      voipLoopLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pushcore:voipLoop");
   }
}
