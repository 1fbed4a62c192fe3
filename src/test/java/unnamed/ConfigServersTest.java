package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.huawei.android.pushagent.database.dao.PushEvents;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.stub.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConfigServersTest {
   private HttpsStandIn standIn;

   @Before
   public void setUp() throws Exception {
      TestHost.start();
      // A phone past its setup wizard: GRS is queried only then.
      Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "device_provisioned", 1);
      // Clearing first keeps values that an earlier test stored from answering the lookups below.
      PushConfig.getInstance().clearAll();
      standIn = HttpsStandIn.start();
      standIn.grsAvailable = true;
   }

   @Test
   public void routesAreFetchedCachedAndFallBackToTheLocalConfig() {
      // The lower-case "de" gets the same route as "DE". The lookup also stores the route in
      // GrsPrefs, which the next line checks.
      assertEquals(standIn.routeFor("DE"), GrsClient.getInstance().getUrl("de", "tokenUrl"));
      assertEquals(standIn.routeFor("DE"), GrsPrefs.getInstance().getString("tokenUrl", ""));
      assertEquals(standIn.routeFor("DE"), GrsClient.getInstance().getUrl("DE", "topicUrl"));

      // The refresh after a failed request takes PushConfig's country as GrsClient's lookups do.
      PushConfig.getInstance().put("countryCode", "fr");
      // The refresh takes its country from PushConfig and upper-cases it, so "fr" is stored as
      // "FR".
      GrsCache.checkRefreshLimit();
      assertEquals("FR", GrsPrefs.getInstance().getString("serviceCountry", ""));
      assertEquals(standIn.routeFor("FR"), GrsClient.getInstance().getUrl("FR", "tokenUrl"));

      // Without the routing server the local route config answers by the country's region.
      standIn.grsAvailable = false;
      // The local config answers by region: GB maps to the dr2 route and CN to dr1.
      assertEquals("https://127.0.0.1:18443/local/dr2", GrsClient.getInstance().getUrl("GB", "tokenUrl"));
      assertEquals("https://127.0.0.1:18443/local/dr1", GrsClient.getInstance().getUrl("CN", "tsmsCredentialUrl"));
   }

   @Test
   public void theConfigurationServerSetsWhatPushConfigAnswers() throws Exception {
      standIn.pushServerPort = 34567;
      standIn.pushServerPublicKey = "cHVzaC1zZXJ2ZXIta2V5";
      long before = System.currentTimeMillis();
      // The query completes on another thread; the wait ends once the success time reaches the
      // timestamp taken before the call.
      RegionQueryHelper.getInstance().queryTrsIfNeeded("");
      await(() -> AppContext.getInstance().getLastQueryTrsSuccessTime() >= before);

      PushConfig config = PushConfig.getInstance();
      assertEquals("US", config.getCountryCode());
      assertEquals("5", config.getBelongId());
      assertEquals(34567, new JSONArray(config.getServerIps()).getJSONObject(0).getInt("ipv4Port"));
      assertEquals(34567, config.getServerPort());
      assertEquals("cHVzaC1zZXJ2ZXIta2V5", config.getServerPublicKey());
      assertEquals(5, config.getSslMode());
      assertTrue(TrsManager.getInstance().isTrsAllowed());
      // The TRS address came from the routes without a country.
      assertEquals(standIn.routeFor(""), config.getTrsUrl());
      assertTrue(AppContext.getInstance().getFirstQueryTrsSuccessTime() > 0);

      // Stored configuration: no query if not needed. Cleared (old protocol): its values are gone.
      int queries = standIn.trsQueries.get();
      // A configuration is already stored, so this call sends no query; the count compared at the
      // end proves it.
      RegionQueryHelper.getInstance().queryTrsIfNeeded("");
      // The secret is set before the clear to show that it survives both clear and setData(""),
      // while the region and port do not.
      config.setSecretA("kept");
      TrsStore.getInstance().clear();
      TrsStore.getInstance().setData("");
      assertEquals("", config.getCountryCode());
      assertEquals(0, config.getServerPort());
      assertEquals("kept", config.getSecretA());
      assertEquals(queries, standIn.trsQueries.get());
   }

   @Test
   public void theHttpsClientTrustsOnlyTheBundledCa() throws Exception {
      String trsPath = HttpsStandIn.TRS_SUFFIX;
      assertNotNull(new RequestExecutor(standIn.routeFor("US") + trsPath).request("{\"country\":\"US\"}", null));

      // A server whose certificate the bundled CA did not sign is refused, and the failed TRS
      // request is recorded as a push event.
      HttpsServer untrusted = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
      // This keystore's certificate was not signed by the bundled CA, so the request below returns
      // null.
      untrusted.setHttpsConfigurator(new HttpsConfigurator(HttpsStandIn.serverContext("standin-untrusted.p12")));
      untrusted.start();
      try {
         String url = "https://127.0.0.1:" + untrusted.getAddress().getPort() + trsPath;
         assertNull(new RequestExecutor(url).request("{\"country\":\"US\"}", null));
      } finally {
         untrusted.stop(0);
      }
      // The push event is written asynchronously, hence the wait before reading it.
      await(() -> DbUtils.countRecords("PushEvents", null, null) > 0);
      List<PushEvents> events = DbUtils.queryAll(PushEvents.class);
      assertTrue(events.get(0).getEvent(), events.get(0).getEvent().startsWith("1|SSLHandshakeException"));
   }

   /**
    * Polls up to 200 times at 50 ms, about 10 seconds, then asserts the condition. Unlike
    * BinderTest's version, it never idles the main looper.
    */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
         Thread.sleep(50);
      }
      assertTrue(condition.getAsBoolean());
   }
}
