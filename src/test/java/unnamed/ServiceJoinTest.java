package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Process;

import com.huawei.android.pushagent.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.stub.PushServerStandIn;

/** PushService as the Android system, the push server and a client app drive it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJoinTest {
   private static final String APP = "com.example.app";

   private static final String TOKEN = "token-of-com.example.app";


   @Test
   public void theSystemTheServerAndAClientDriveTheService() throws Exception {
      // The service connects and registers on its own once the server's address is configured.
      PushServerStandIn server = new PushServerStandIn(1).start();
      PushService service = TestHost.startConnected(server, APP, TOKEN);
      Context context = PushService.getAppContext();

      // The system's broadcasts reach their processors.
      context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
      TestHost.waitFor(() -> ScreenState.getScreenState() == 1);
      context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + APP))
         .putExtra(Intent.EXTRA_UID, Process.myUid()));
      TestHost.waitFor(() -> TokenManager.getToken(APP, 0, null).isEmpty());

      // A client app binds and gets the request binder.
      IBinder binder = service.onBind(new Intent());
      assertEquals(BinderStub.DESCRIPTOR, binder.getInterfaceDescriptor());
      server.close();
   }
}
