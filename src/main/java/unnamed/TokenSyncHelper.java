package unnamed;

import android.content.Context;

import com.huawei.android.pushagent.core.support.entity.TokenResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The token apply. Every pending entry of TokenCacheStore goes to the token server in one request;
 * each token that comes back is stored (SenderInfo row, or TokenSpStore and TokenSignStore), its
 * entry dropped and the token handed to its app. Entries the server did not answer stay for the
 * next sync, which runs on each register request and each time the push connection registers.
 * Each sync first posts the cancels still owed for the tokens recorded in UnregisterInfoStore.
 */
public abstract class TokenSyncHelper {
    private static final String APPLY_PATH = "/rest/hwpush/v1/apply";

    /**
     * Binder requests waiting for the token of their entry, by token key. Whichever sync gets the
     * token answers them.
     */
    private static final Map<String, Responder> WAITING = new ConcurrentHashMap<>();

    /**
     * Runs off the caller's thread. pkgWithUserId and subjectId name the entry whose app waits on
     * responder (a binder request): its token is the reply. Apps without one get their token by
     * intent.
     */
    public static void sync(Context context, String pkgWithUserId, String subjectId, Responder responder) {
        if (responder != null) {
            WAITING.put(TokenUtils.joinPath(pkgWithUserId, subjectId), responder);
        }
        AsyncTaskRunner.execute(() -> {
            cancel(context);
            apply(context);
        });
    }

    /**
     * Each UnregisterInfoStore entry is a deleted token, encrypted, under the key it was deleted
     * with: "pkg/user/reason/subject/project/appId/flag". The entries the server takes back are
     * removed; refused or unanswered ones stay for the next sync.
     */
    private static synchronized void cancel(Context context) {
        Map<String, ?> owed = UnregisterInfoStore.getInstance().getAll();
        if (owed.isEmpty()) {
            return;
        }
        List<CancelPushApp> apps = new ArrayList<>(owed.size());
        Map<String, String> entries = new HashMap<>(owed.size());
        for (Map.Entry<String, ?> entry : owed.entrySet()) {
            String key = String.valueOf(entry.getValue());
            String[] values = key.split("/", -1);
            String token = StringCipher.decryptText(entry.getKey());
            CancelPushApp app = new CancelPushApp();
            app.setPkgName(TokenUtils.getPkgFromKey(key));
            app.setToken(token);
            app.setDeleteReason(IntUtils.parseInt(valueAt(values, 2), 0));
            app.setSubjectId(valueAt(values, 3));
            app.setProjectId(valueAt(values, 4));
            app.setAppId(valueAt(values, 5));
            apps.add(app);
            entries.put(token, entry.getKey());
        }
        CancelResponse response = new TokenCancelRequestSender(new TokenCancelReq(context, apps)).execute();
        if (response == null || response.getTokens() == null) {
            PushLogger.forceWarnMessage("token cancel failed, " + apps.size() + " cancels kept for the next sync");
            return;
        }
        for (CancelItem item : response.getTokens()) {
            String entryKey = entries.get(item.getToken());
            if (item.isValid() && entryKey != null) {
                UnregisterInfoStore.getInstance().removeKey(entryKey);
            } else if (item.hasRetError()) {
                PushLogger.forceWarnMessage("token cancel refused, ret " + item.getRet());
            }
        }
    }

    /**
     * Synchronized, so that two syncs never apply for the same entries at once.
     */
    private static synchronized void apply(Context context) {
        Map<String, ?> pending = TokenCacheStore.getInstance().getAll();
        if (pending.isEmpty()) {
            return;
        }
        List<PushApp> apps = new ArrayList<>(pending.size());
        for (Map.Entry<String, ?> entry : pending.entrySet()) {
            String key = entry.getKey();
            String[] values = String.valueOf(entry.getValue()).split("/", -1);
            // An empty aaid is written as "true" by some writers.
            String aaid = "true".equals(values[0]) ? "" : values[0];
            apps.add(new PushApp(TokenUtils.getPkgFromKey(key), TokenUtils.getUserIdFromKey(key),
                TokenUtils.getSubjectIdFromKey(key), aaid, valueAt(values, 2), valueAt(values, 3)));
        }
        TokenResponse response = post(APPLY_PATH, new TokenApplyReq(context, apps), TokenResponse.class);
        if (response == null || response.getTokens() == null) {
            PushLogger.forceWarnMessage("token apply failed, " + apps.size() + " applies kept for the next sync");
            return;
        }
        for (TokenItem item : response.getTokens()) {
            int userId = IntUtils.parseInt(item.getUserId(), 0);
            String pkgWithUserId = PushUtils.appendUserId(item.getPkgName(), userId);
            String key = TokenUtils.joinPath(pkgWithUserId, item.getSubjectId());
            Object value = pending.get(key);
            if (value == null) {
                PushLogger.forceWarnMessage("token server answered an apply that was not sent");
                continue;
            }
            if (!item.isValid()) {
                // A refused apply is dropped; an item without a package is not counted as refused.
                if (item.hasRetError()) {
                    PushLogger.forceWarnMessage("token apply refused, ret " + item.getRet());
                    TokenCacheStore.getInstance().removeKey(key);
                }
                continue;
            }
            storeToken(pkgWithUserId, item.getSubjectId(), item.getToken(), item.getTokenSign());
            TokenCacheStore.getInstance().removeKey(key);
            Responder responder = WAITING.remove(key);
            if (responder != null) {
                TokenApplyStats.countTokenApply(item.getPkgName());
                TokenResp resp = new TokenResp();
                resp.setToken(item.getToken());
                resp.setBelongId(PushConfig.getInstance().getBelongId());
                resp.setSubjectId(item.getSubjectId());
                responder.respond(resp);
            } else {
                String transactionId = valueAt(String.valueOf(value).split("/", -1), 1);
                RegisterTokenReceiver.sendTokenToApp(item.getPkgName(), item.getToken(), userId, item.getSubjectId(),
                    transactionId);
            }
        }
    }

    private static String valueAt(String[] values, int index) {
        return index < values.length ? values[index] : "";
    }

    static void storeToken(String pkgWithUserId, String subjectId, String token, String tokenSign) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            SenderInfoDao.updateToken(pkgWithUserId, subjectId, token, tokenSign);
        } else {
            TokenSpStore.getInstance().putToken(pkgWithUserId, subjectId, token);
            TokenSignStore.getInstance().putTokenSign(pkgWithUserId, subjectId, tokenSign);
        }
    }

    /**
     * Posts request as JSON to path at the GRS "tokenUrl" base; see RequestExecutor.postJson.
     */
    static <T> T post(String path, Object request, Class<T> type) {
        PushLogger.info(request.toString());
        return RequestExecutor.postJson("tokenUrl", path, request, type);
    }
}
