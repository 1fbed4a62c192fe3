// Stands in for the awareness host app (the awareness / location engine), which evaluates the
// scene, weather and geofence barriers of the push service's wise tasks and cannot be had here. It
// receives the push service's TASKING_EVENT broadcasts and answers over the service's own binder
// handlers, the way the host's binder calls arrive: operation results (OperResultHandler),
// scene triggers (AwarenessTriggerHandler) and location barrier results (LbsRequestHandler).
// Its answers are computed from what it received and from the weather and fences a test sets.
package unnamed.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AwarenessTriggerHandler;
import unnamed.LbsRequestHandler;
import unnamed.OperResultHandler;
import unnamed.ParcelUtils;
import unnamed.Request;
import unnamed.RequestHandler;

public final class AwarenessHostStandIn extends BroadcastReceiver {
   public static final String TASKING_EVENT = "com.huawei.push.action.TASKING_EVENT";

   // Tasks registered at the host: taskId → "pkg/userId" (APP_NAME form).
   private final Map<String, String> tasks = new HashMap<>();
   // Fence names by barrier id, answered to name queries.
   private final Map<String, String> fenceNames = new HashMap<>();
   private JSONObject weather = new JSONObject();
   private int registrationRetCode;

   public static AwarenessHostStandIn register(Context context) {
      AwarenessHostStandIn host = new AwarenessHostStandIn();
      context.registerReceiver(host, new IntentFilter(TASKING_EVENT), Context.RECEIVER_EXPORTED);
      return host;
   }

   public boolean hasTask(String taskId) {
      return tasks.containsKey(taskId);
   }

   public void setWeather(int minTempC, int maxTempC, String uvIndex) throws JSONException {
      weather = new JSONObject().put("minTempC", minTempC).put("maxTempC", maxTempC).put("uvIndex", uvIndex);
   }

   public void addFence(String barrierId, String name) {
      fenceNames.put(barrierId, name);
   }

   /**
    * The RET_CODE answered to the next geofence registrations (0 and 102 mean registered).
    */
   public void setRegistrationRetCode(int retCode) {
      registrationRetCode = retCode;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      try {
         if (intent.getIntExtra("taskType", -1) == 1) {
            answerSceneTasks(new JSONArray(intent.getStringExtra("BARRIER_INFO")));
         } else if (intent.getIntExtra("MSG_TYPE", 0) == 1) {
            answerGeofenceRegistrations(new JSONArray(intent.getStringExtra("lbsRecordList")));
         } else if (intent.getIntExtra("MSG_TYPE", 0) == 3) {
            answerNameQuery(intent.getStringExtra("APP_NAME"), new JSONArray(intent.getStringExtra("BARRIER_INFO")));
         }
      } catch (JSONException e) {
         throw new IllegalStateException("awareness host got malformed " + intent.getExtras(), e);
      }
   }

   /**
    * The device enters a registered geofence: a MSG_TYPE 2 location result. The name is left to
    * the name query.
    */
   public void enterFence(String taskId, String barrierId) throws JSONException {
      JSONObject barrier = new JSONObject().put("TASK_ID", taskId).put("BARRIER_ID", barrierId).put("RET_CODE", 0)
         .put("BARRIER_NAME", "").put("BARRIER_GROUP_ID", "").put("TRIGGER_TYPE", "");
      sendLocationResult(2, tasks.get(taskId), new JSONArray().put(barrier));
   }

   /**
    * A registered scene task's scene happens (the barrier of an "add" fires).
    */
   public void sceneOccurs(String taskId) {
      String[] appName = tasks.get(taskId).split("/");
      Intent trigger = new Intent();
      trigger.putExtra("taskId", taskId);
      trigger.putExtra("packageName", appName[0]);
      trigger.putExtra("userId", appName[1]);
      Bundle body = new Bundle();
      body.putParcelable("triggerIntent", trigger);
      deliver(new AwarenessTriggerHandler(), body);
   }

   // add/delete register or drop the task; query answers the current weather. One OperResult.
   private void answerSceneTasks(JSONArray barrierInfo) throws JSONException {
      JSONArray results = new JSONArray();
      for (int i = 0; i < barrierInfo.length(); i++) {
         JSONObject task = barrierInfo.getJSONObject(i);
         String taskId = task.getString("taskId");
         String operation = task.getString("operationType");
         String userId = String.valueOf(task.get("userId"));
         JSONObject result = new JSONObject().put("operationType", operation).put("taskId", taskId)
            .put("packageName", task.getString("packageName")).put("userId", userId).put("errorCode", 0);
         if ("add".equals(operation)) {
            tasks.put(taskId, task.getString("packageName") + "/" + userId);
         } else if ("delete".equals(operation)) {
            tasks.remove(taskId);
         } else if ("query".equals(operation)) {
            result.put("result", weather.toString());
         }
         results.put(result);
      }
      Intent resultIntent = new Intent();
      resultIntent.putExtra("BARRIER_INFO", results.toString());
      Bundle body = new Bundle();
      body.putParcelable("operResultIntent", resultIntent);
      deliver(new OperResultHandler(), body);
   }

   // Each record is registered (OPERATE_TYPE 1) or dropped (2) and answered with registrationRetCode.
   private void answerGeofenceRegistrations(JSONArray records) throws JSONException {
      JSONArray results = new JSONArray();
      for (int i = 0; i < records.length(); i++) {
         JSONObject record = records.getJSONObject(i);
         String taskId = record.getString("TASK_ID");
         int operation = record.getInt("OPERATE_TYPE");
         if (operation == 1 && (registrationRetCode == 0 || registrationRetCode == 102)) {
            tasks.put(taskId, record.getString("APP_NAME"));
         } else {
            tasks.remove(taskId);
         }
         JSONArray status = new JSONArray().put(new JSONObject().put("TASK_ID", taskId).put("RET_CODE", registrationRetCode));
         results.put(new JSONObject().put("APP_NAME", record.getString("APP_NAME")).put("OPERATE_TYPE", operation)
            .put("BARRIER_INFO", status.toString()));
      }
      sendLocationResult(1, null, results);
   }

   private void answerNameQuery(String appName, JSONArray barriers) throws JSONException {
      JSONObject barrier = barriers.getJSONObject(0);
      String barrierId = barrier.getString("BARRIER_ID");
      barrier.put("BARRIER_NAME", fenceNames.get(barrierId)).put("RET_CODE", fenceNames.containsKey(barrierId) ? 0 : 1);
      sendLocationResult(3, appName, new JSONArray().put(barrier));
   }

   private void sendLocationResult(int msgType, String appName, JSONArray barrierInfo) {
      Bundle body = new Bundle();
      body.putInt("msgType", msgType);
      body.putString("appName", appName);
      body.putString("barrierInfo", barrierInfo.toString());
      deliver(new LbsRequestHandler(), body);
   }

   // The host's call, as the request binder hands it over: the body read into the handler's request.
   private static <R extends Request> void deliver(RequestHandler<R> handler, Bundle body) {
      R request = handler.createRequest();
      ParcelUtils.fromBundle(body, request);
      handler.handle(request);
   }
}
