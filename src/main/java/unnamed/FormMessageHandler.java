/*
 * Handles push messages that refresh home-screen forms. A message must pass the unlock,
 * visibility-policy, permission and token gates. It then targets forms by id, or by bundle,
 * module, form and ability names. Visible forms are updated at once when the message has no
 * images. The remaining visible ids and the invisible ids are broadcast to the agent package as
 * '#'-terminated strings. Per-form outcomes go back to the server as PushDataRspMessage receipts,
 * are stored as FormReceipt rows when the send fails, and are retried in order by
 * reportFormReceipts. FormStateCache holds the ids of invisible forms until a receipt for them is
 * sent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.FormReceipt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormMessageHandler extends BaseMessageHandler {
    /**
     * Returns 0 on success, or the code that toErrorCode maps from the FormException.
     */
    public static int updateVisibleForm(long formId, String formData) {
        FormDataWrapper formParam = new FormDataWrapper(formData);
        try {
            FormManagerHelper.updateForm(formId, formParam);
            PushLogger.forceInfoMessage("update visible form success");
            return 0;
        } catch (FormException e) {
            return toErrorCode(e);
        }
    }

    /**
     * Maps FORM_ID_NOT_EXIST to 11, MAX_REFRESH to 12 and FA_NOT_IN_CURRENT_USER to 14. Any other
     * error type gives 99.
     */
    private static int toErrorCode(FormException ex) {
        PushLogger.errorMessage(ex.getMessage());
        if (ex.getErrorType().equals(FormException.ErrorType.FORM_ID_NOT_EXIST)) {
            return 11;
        }
        if (ex.getErrorType().equals(FormException.ErrorType.MAX_REFRESH)) {
            return 12;
        }
        if (ex.getErrorType().equals(FormException.ErrorType.FA_NOT_IN_CURRENT_USER)) {
            return 14;
        }
        return 99;
    }

    /**
     * Returns a visible and an invisible id string, each id followed by '#', for example "5#7#".
     * It also sets the result's actions to the distinct ids of the handled forms. Forms with
     * unknown state, or whose bundle is not on the whitelist, are skipped entirely. A
     * JSONException stops the loop, but the actions and partial strings gathered so far are still
     * returned.
     */
    private static Pair<String, String> handleFormVisibility(PushMessage pushMsg, PushResult result,
            List<FormStateInfo> forms) {
        final String SPLIT = "#";

        JSONArray actionArray = new JSONArray();
        StringBuilder visibleFormIds = new StringBuilder();
        StringBuilder invisibleFormIds = new StringBuilder();
        try {
            JSONArray resultArray = new JSONArray();
            JSONArray images = pushMsg.getMsgBody().optJSONArray("images");
            // A missing or empty images array allows visible forms to be refreshed here instead of
            // through the broadcast.
            boolean noImages = images == null || images.length() == 0;
            List<String> allowedBundles = PushConfig.getInstance().getFormBundleWhitelist();

            for (FormStateInfo formStateInfo : forms) {
                if (formStateInfo.getState() == FormState.UNKNOWN) {
                    PushLogger.errorMessage("form state unknown, ignore");
                } else if (allowedBundles.contains(formStateInfo.getBundleName())) {
                    long formId = formStateInfo.getFormId();
                    // An id already listed in either string is not added to the actions again.
                    // Both sides start with the separator, so id 2 is not found inside "12#".
                    if (!(SPLIT + visibleFormIds).contains(SPLIT + formId + SPLIT)) {
                        if (!(SPLIT + invisibleFormIds).contains(SPLIT + formId + SPLIT)) {
                            actionArray.put(formStateInfo.getFormId());
                        }
                    }

                    // A visible form with images is only listed for the broadcast, and no result
                    // is recorded for it here.
                    if (formStateInfo.getState() == FormState.VISIBLE) {
                        if (noImages) {
                            // without images the form can be refreshed right away
                            String formData = pushMsg.getMsgBody().optString("formData");
                            int code = updateVisibleForm(formId, formData);
                            putFormResult(formStateInfo, code, resultArray);
                        } else {
                            visibleFormIds.append(formId).append(SPLIT);
                        }
                    } else {
                        // Non-visible forms are listed and cached with value 1 under their id
                        // string, until saveFormReceipt removes them.
                        invisibleFormIds.append(formId).append(SPLIT);
                        FormStateCache.getInstance().put(String.valueOf(formId), 1);
                    }
                }
            }
            // Reports only the results of immediate updates. Nothing is sent when there were none.
            reportFormResults(pushMsg, resultArray);
        } catch (JSONException e) {
            PushLogger.error("deal form visible info with JSONException");
        }

        result.setActions(actionArray);
        return Pair.create(visibleFormIds.toString(), invisibleFormIds.toString());
    }

    /**
     * The result code starts at 0, and each failed gate returns with its own code. (byte)(-102 &
     * 0xFF) is 154 narrowed to a byte, which is -102 again.
     */
    public static PushResult processFormMessage(Context context, PushMessage msg) {
        PushResult result = new PushResult();
        result.setResultCode((byte) 0);

        boolean isUnlocked = PushUtils.isUserUnlocked();
        if (!isUnlocked) {
            result.setResultCode((byte) (-102 & 0xFF));
            return result;
        }

        boolean policyOk = FormVisibility.isFormVisible();
        if (!policyOk) {
            result.setResultCode((byte) 31);
            return result;
        }

        // On failure, returns without changing the result code here. The helper receives the
        // result.
        boolean permissionOk = BaseMessageHandler.checkMessagePermission(context, msg, result);
        if (!permissionOk) {
            return result;
        }

        boolean tokenOk = BaseMessageHandler.checkTokenCheck(msg, true, result);
        if (!tokenOk) {
            return result;
        }

        dispatchFormMessage(context, msg, result);
        return result;
    }

    /**
     * Invalid data gives -110. When no form is found, or every form is filtered out and no actions
     * remain, the code is -105 and the message's formId string becomes the only action.
     */
    private static void dispatchFormMessage(Context context, PushMessage pushMsg, PushResult result) {
        boolean isValid = isFormDataValid(pushMsg);
        if (!isValid) {
            result.setResultCode((byte) (-110 & 0xFF));
            return;
        }

        List<FormStateInfo> forms = findTargetForms(pushMsg);
        if (forms == null || forms.isEmpty()) {
            PushLogger.forceInfoMessage("could not find the target form");
            result.setResultCode((byte) (-105 & 0xFF));
            addFormIdResult(pushMsg, result);
            return;
        }

        Pair<String, String> idsPair = handleFormVisibility(pushMsg, result, forms);
        if (idsPair == null) {
            return;
        }

        String visibleIds = idsPair.first;
        String invisibleIds = idsPair.second;
        // Sends the broadcast only when at least one id is listed.
        if (!TextUtils.isEmpty(visibleIds) || !TextUtils.isEmpty(invisibleIds)) {
            sendFormIntent(context, pushMsg, visibleIds, invisibleIds);
        }

        JSONArray actions = result.getActions();
        if (actions == null || actions.length() == 0) {
            result.setResultCode((byte) (-105 & 0xFF));
            addFormIdResult(pushMsg, result);
        }
    }

    /**
     * Sends notifyType 3 to the agent package for the message's user. It carries the body, cookie,
     * message id, media verification key and both id lists, and adds a temporary doze whitelist
     * entry unless the cached check says one is present.
     */
    public static void sendFormIntent(Context context, PushMessage pushMsg, String visibleForms, String invisibleForms) {
        PushLogger.forceDebug("try to send form msg to NC");
        Intent intent = new Intent("com.huawei.intent.action.PUSH");
        intent.putExtra("selfshow_info", pushMsg.getMsgBody().toString());
        intent.putExtra("pkgName", pushMsg.getPkgName());
        intent.putExtra("mcMsgId", pushMsg.getMcMsgId());
        intent.putExtra("cookie", pushMsg.getCookie());
        intent.setFlags(268435488);
        intent.putExtra("notifyType", 3);
        String signKey = PushConfig.getInstance().getMediaVerifyPublicKey();
        intent.putExtra("media_verify_publickey", signKey);
        intent.putExtra("visibleForm", visibleForms);
        intent.putExtra("invisibleForm", invisibleForms);
        intent.setPackage("com.huawei.android.pushagent");
        boolean inWhitelist = DozeWhitelistHelper.isNcInDozeWhitelistCached();
        if (!inWhitelist) {
            DozeWhitelistHelper.addDozeTempWhitelist("com.huawei.android.pushagent",
                    PushConfig.getInstance().getDozeWhitelistDuration());
        }
        PushUtils.sendBroadcastToUser(context, intent, pushMsg.getUserId());
    }

    /**
     * Builds a response from the intent's message id, its package and the current user's token.
     * When the send fails, the payload is stored as a FormReceipt. When it succeeds, each form
     * whose result is not 15 is removed from FormStateCache.
     */
    private static void saveFormReceipt(Intent intent, String cookie, JSONArray results) throws JSONException {
        final long DAY_MILLIS = 86400000L;
        String msgId = intent.getStringExtra("mcMsgId");
        String pkgName = intent.getStringExtra("pkgName");
        // Adds one day to the intent's exceedTime, or to now when it is absent. For example, now =
        // 5,000 with no extra gives 86,405,000.
        long exceedMillis = intent.getLongExtra("exceedTime", System.currentTimeMillis()) + DAY_MILLIS;
        PushDataRspMessage rsp = new PushDataRspMessage(msgId, (byte) -64, (byte) 0, cookie.getBytes(StandardCharsets.UTF_8), TokenManager.getToken(pkgName, UserIdUtils.getCurrentUserId(), null));
        JSONObject resps = new JSONObject();
        resps.put("results", results);
        rsp.setPayload(resps);
        boolean connected = ConnectManager.getPushConnection().send(rsp);
        if (!connected) {
            FormReceipt receipt = new FormReceipt();
            receipt.setCookie(cookie);
            receipt.setExceedTime(exceedMillis);
            receipt.setMsgId(msgId);
            receipt.setPayLoad(resps.toString());
            receipt.setPkgName(pkgName);
            FormReceiptDao.saveReceipt(receipt);
        } else {
            for (int i = 0; i < results.length(); i++) {
                JSONObject o = results.getJSONObject(i);
                int code = o.optInt("result");
                if (code != 15) {
                    long formId = o.optLong("formId");
                    FormStateCache.getInstance().remove(String.valueOf(formId));
                }
            }
        }
        rsp.clear();
    }

    /**
     * Leaves the actions unchanged when the body has no formId.
     */
    private static void addFormIdResult(PushMessage pushMsg, PushResult result) {
        String formId = pushMsg.getMsgBody().optString("formId");
        if (!TextUtils.isEmpty(formId)) {
            JSONArray arr = new JSONArray();
            arr.put(formId);
            result.setActions(arr);
        }
    }

    /**
     * Returns early for an empty array. Otherwise sends the immediate results, and when the send
     * fails stores them with an expiry of now + one day + ttl seconds.
     */
    private static void reportFormResults(PushMessage pushMsg, JSONArray results) throws JSONException {
        final long DAY_MILLIS = 86400000L;
        final int DEFAULT_TTL = 86400;

        if (results.length() <= 0) {
            return;
        }

        PushDataRspMessage rsp = new PushDataRspMessage(pushMsg.getMcMsgId(), (byte) -64, (byte) 0, pushMsg.getCookie(), pushMsg.getToken());
        JSONObject resps = new JSONObject().put("results", results);
        rsp.setPayload(resps);
        boolean connected = ConnectManager.getPushConnection().send(rsp);
        if (!connected) {
            FormReceipt receipt = new FormReceipt();
            receipt.setCookie(new String(pushMsg.getCookie()));
            long ttl = pushMsg.getMsgBody().optInt("ttl");
            long baseTtl = System.currentTimeMillis() + DAY_MILLIS;
            // A missing or non-positive ttl becomes 86,400 s. With ttl 0 the expiry is now +
            // 86,400,000 + 86,400,000, which is two days ahead.
            if (ttl <= 0) {
                ttl = DEFAULT_TTL;
            }
            receipt.setExceedTime(baseTtl + ttl * 1000L);
            receipt.setMsgId(pushMsg.getMcMsgId());
            String json = new JSONObject().put("results", results).toString();
            receipt.setPayLoad(json);
            receipt.setPkgName(pushMsg.getPkgName());
            FormReceiptDao.saveReceipt(receipt);
        }
    }

    /**
     * updateTime is in whole seconds.
     */
    private static void putFormResult(FormStateInfo formStateInfo, int code, JSONArray arr) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("formId", formStateInfo.getFormId());
        o.put("result", code);
        long seconds = System.currentTimeMillis() / 1000;
        o.put("updateTime", seconds);
        arr.put(o);
    }

    /**
     * Sends notifyType 4 with only the visible ids, for the current user, using the app context
     * from PushService.
     */
    public static void sendVisibleForm(String visibleForms) {
        PushLogger.forceDebug("try to send form visible msg to NC");
        Intent ncIntent = new Intent("com.huawei.intent.action.PUSH");
        ncIntent.putExtra("notifyType", 4);
        ncIntent.putExtra("visibleForm", visibleForms);
        String signKey = PushConfig.getInstance().getMediaVerifyPublicKey();
        ncIntent.putExtra("media_verify_publickey", signKey);
        ncIntent.setPackage("com.huawei.android.pushagent");
        boolean inWhitelist = DozeWhitelistHelper.isNcInDozeWhitelistCached();
        if (!inWhitelist) {
            DozeWhitelistHelper.addDozeTempWhitelist("com.huawei.android.pushagent",
                    PushConfig.getInstance().getDozeWhitelistDuration());
        }
        PushUtils.sendBroadcastToUser(PushService.getAppContext(), ncIntent, UserIdUtils.getCurrentUserId());
    }

    /**
     * Needs a non-empty "results" JSON array and a non-empty cookie extra. A JSONException is
     * logged with its own message, and any other exception is logged with the generic one.
     */
    public static void parseFormResponse(Intent intent) {
        PushLogger.forceInfoMessage("parse form message response");
        String error = "parse form msg response occurs exception";
        try {
            String resultStr = intent.getStringExtra("results");
            JSONArray results = new JSONArray(resultStr);
            if (results.length() <= 0) {
                PushLogger.errorMessage("form msg response got no result");
                return;
            }
            String cookie = intent.getStringExtra("cookie");
            if (TextUtils.isEmpty(cookie)) {
                PushLogger.errorMessage("form msg response get empty extra");
                return;
            }
            saveFormReceipt(intent, cookie, results);
            return;
        } catch (JSONException e) {
            error = "parse form msg response occurs JSONException";
        } catch (Exception ex) {
            // logged below with the generic message
        }
        PushLogger.errorMessage(error);
    }

    /**
     * Sends stored receipts in query order, reusing one message object whose token, cookie, id and
     * payload are reset for each receipt. The loop stops at the first failed send or
     * JSONException.
     */
    public static void reportFormReceipts() {
        List<FormReceipt> formReceipts = FormReceiptDao.queryReceipts();
        if (formReceipts.isEmpty()) {
            PushLogger.forceInfoMessage("no receipt event need report");
            return;
        }
        List<FormReceipt> reportedSucceed = new ArrayList<>();
        try {
            PushDataRspMessage rsp = new PushDataRspMessage("", (byte) -64, (byte) 0, null, "");
            for (FormReceipt receipt : formReceipts) {
                String token = TokenManager.getToken(receipt.getPkgName(), UserIdUtils.getCurrentUserId(), null);
                rsp.setToken(token);
                rsp.setCookie(receipt.getCookie().getBytes(StandardCharsets.UTF_8));
                rsp.setMsgId(receipt.getMsgId());
                JSONObject payload = new JSONObject(receipt.getPayLoad());
                rsp.setPayload(payload);
                boolean success = ConnectManager.getPushConnection().send(rsp);
                if (!success) {
                    PushLogger.errorMessage("report form receipt failed, stop report");
                    break;
                }
                reportedSucceed.add(receipt);
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("report receipt event occurs JSONException");
        }
        // Deletes only the receipts that were sent, so unsent ones stay for the next call, and
        // then purges expired rows.
        FormReceiptDao.deleteReceipts(reportedSucceed);
        FormReceiptDao.deleteExpired();
    }

    public static void clearFormState() {
        FormStateCache.getInstance().clear();
    }

    /**
     * formData must be non-empty. Each image with require equal to 1 needs both a url and a
     * keyName, and images without that flag are not checked.
     */
    private static boolean isFormDataValid(PushMessage pushMsg) {
        final String ERROR_FORM_DATA = "invalid msg without form data";

        if (TextUtils.isEmpty(pushMsg.getMsgBody().optString("formData"))) {
            PushLogger.error(ERROR_FORM_DATA);
            return false;
        }

        String error = "parse form image data failed";
        try {
            JSONArray images = pushMsg.getMsgBody().optJSONArray("images");
            if (images != null && images.length() > 0) {
                for (int i = 0; i < images.length(); i++) {
                    JSONObject imageObj = images.getJSONObject(i);
                    if (imageObj.optInt("require", 0) == 1) {
                        String url = imageObj.optString("url");
                        String keyName = imageObj.optString("keyName");
                        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(keyName)) {
                            error = "form image url or key name empty";
                            PushLogger.errorMessage(error);
                            return false;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            PushLogger.error(error);
            return false;
        }
        return true;
    }

    /**
     * A non-empty formId is parsed with IntUtils.parseLong using a default of 0L. Without a
     * formId, the message's package name and the module, form and ability names are used. A
     * FormException yields null, which dispatchFormMessage treats like an empty list.
     */
    private static List<FormStateInfo> findTargetForms(PushMessage pushMsg) {
        List<FormStateInfo> forms = null;
        try {
            JSONObject m = pushMsg.getMsgBody();
            String formId = m.optString("formId");
            if (!TextUtils.isEmpty(formId)) {
                long idNum = IntUtils.parseLong(formId, 0L);
                forms = FormManagerHelper.getFormsById(idNum);
            } else {
                String bundleName = pushMsg.getPkgName();
                String module = m.optString("moduleName");
                String formName = m.optString("formName");
                String abilityName = m.optString("abilityName");
                forms = FormManagerHelper.getForms(bundleName, module, formName, abilityName);
            }
        } catch (FormException e) {
            PushLogger.errorMessage("check form visible with exception");
        }
        return forms;
    }
}
