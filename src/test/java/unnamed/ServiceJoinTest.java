package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;

import com.huawei.android.pushagent.PushService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.stub.PushServerStandIn;

/** PushService as the Android system, the push server and a client app drive it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJoinTest {
   private static final String APP = "com.example.app";

   private static final String TOKEN = "token-of-com.example.app";


   @Test
   public void theSystemTheServerAndAClientDriveTheService() throws Exception {
      // A first start finds nothing configured; then the server's address, an app and its token arrive.
      PushService first = TestHost.start();
      Context context = PushService.getAppContext();
      CountDownLatch idle = new CountDownLatch(1);
      AsyncSeqThread.post(idle::countDown);
      assertTrue(idle.await(10, TimeUnit.SECONDS));
      first.onDestroy();
      PushServerStandIn server = new PushServerStandIn(1).start();
      PushConfig.getInstance().put("serverIps", server.getServerIps());
      PushConfig.getInstance().put("serverPublicKey", server.getPublicKey());
      PushConfig.getInstance().put("keyVersion", server.getKeyVersion());
      Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
      TestHost.installApp(APP);
      String key = PushUtils.appendUserId(APP, 0);
      SenderInfoDao.insertSenderInfo(key, "", "", "", "", false);
      SenderInfoDao.updateToken(key, "", TOKEN, "");

      // The system starts the service: it connects and registers on its own.
      PushService service = Robolectric.buildService(PushService.class).create().get();
      assertNotNull(server.awaitFrame(0x40, 1, 10000));
      TestHost.waitFor(() -> PushConnection.getInstance().isConnectionNormal());

      // A push message for the app reaches it, and the server gets the ack.
      JSONObject message = new JSONObject().put("pkgName", APP).put("userId", 0).put("msgType", 0)
         .put("msg", new JSONObject().put("k", "v"));
      server.sendPush("0b01", TOKEN, 0x02, null, message.toString());
      TestHost.waitFor(() -> shadowOf((Application) context).getBroadcastIntents().stream()
         .anyMatch(i -> "com.huawei.android.push.intent.RECEIVE".equals(i.getAction()) && APP.equals(i.getPackage())));
      assertNotNull(server.awaitFrame(0x45, 1, 10000));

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
