package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;

/**
 * Starts PushService again after the set of tokens has changed.
 */
public class ServiceHelper {
   private ServiceHelper() {
   }

   public static void startService(Context context) {
      context.startService(new Intent(context, PushService.class));
   }

   /**
    * After a register or unregister: the service is started again only while some app still has a
    * token or pending register or unregister data.
    */
   public static void refresh(Context context) {
      if (TokenManager.hasAnyToken()) {
         startService(context);
      }
   }
}
