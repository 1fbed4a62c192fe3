/*
 * Caches upstream messages and later resends them in size-capped compressed batches. cacheMessage
 * and resendCacheIfNeeded check preconditions and post work to AsyncSeqThread. saveMessage stores
 * a message through UpStreamCache unless the group's limit is reached. resendCacheMessages sends
 * each cached package's default group and then its custom groups. extractExpired strips entries
 * past their TTL before every limit check or send, and lastResendTime spaces resend runs apart.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.huawei.android.pushagent.core.support.entity.UpStreamReq;
import com.huawei.android.pushagent.database.dao.UpStreamMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CacheResender {

    /**
     * Time of the last resend run that passed the throttle; its starting value of 0 lets the first
     * run proceed.
     */
    private static long lastResendTime;

    /**
     * 发送缓存消息
     *
     * @param context 上下文
     */
    public static void resendCacheIfNeeded(Context context) {
        // Resending only happens on supported builds while the device is charging.
        if (!BuildChecker.isSupported()) {
            return;
        }
        if (!ChargeState.isCharging(context)) {
            return;
        }

        AsyncSeqThread.post(() -> runResendTask());
    }

    /**
     * Appends items from index 1 onward into msgMore and returns how many messages the request
     * holds, the first one included. size starts as the first level's byte length. The item that
     * takes it above 8000 is left out, and so is every item after it. Example: first level 3000
     * bytes, items of 2500 bytes: totals 5500, then 8000 (kept), then 10500 (dropped), so 3 is
     * returned. The result is never below 1.
     */
    private static int fillMsgMore(List<UpStreamMessage> list, JSONObject req, int size) {
        int index = 1;
        if (list.size() == index) {
            return 1;
        }

        try {
            JSONArray arr = new JSONArray();
            // msg详细
            req.put("msgMore", arr);

            for (; index < list.size(); index++) {
                JSONObject more = new JSONObject();
                int moreSize = assembleOtherLevel(more, list.get(index));
                size += moreSize;

                // 超过最大发送限制，直接退出
                if (size > 8000) {
                    return index;
                }

                // arr is already inside req, so each put here shows up in the request.
                arr.put(more);
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("set msgMore field failed.");
        }
        return index;
    }

    /**
     * Holds only per-message fields; package, user id, token and cmdid come from the first level.
     * Returns the UTF-8 byte length for fillMsgMore's budget.
     */
    private static int assembleOtherLevel(JSONObject json, UpStreamMessage cache) {
        try {
            json.put("msgId", cache.getMsgId());
            json.put("data", Base64.encodeToString(cache.getData().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            json.put("msgType", cache.getMsgType());
            json.put("ttl", remainingTtl(cache.getCacheTime(), cache.getTtl()));
            json.put("collapseKey", cache.getColKey());
            json.put("transactionId", cache.getTransId());

            // 上行消息的组别
            if (UpStreamResponses.isDefaultTarget(cache.getGroupKey())) {
                // 只有默认组才会有回执状态
                json.put("requestReceipt", cache.getReqReceipt());
            } else {
                json.put("groupKey", cache.getGroupKey());
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("assemble other level req failed.");
        }
        return json.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * cmdid is -16 for the default group and -14 otherwise. The default group sends requestReceipt
     * where others send groupKey. The returned byte length is fillMsgMore's starting size.
     */
    private static int assembleFirstLevel(JSONObject json, UpStreamMessage cache, int uid, String token, String sign) {
        try {
            boolean isDefault = UpStreamResponses.isDefaultTarget(cache.getGroupKey());
            json.put("cmdid", isDefault ? -16 : -14);
            json.put("pkg", cache.getPkg());
            json.put("userId", String.valueOf(uid));
            json.put("msgId", cache.getMsgId());
            json.put("data", Base64.encodeToString(cache.getData().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            json.put("token", token);
            json.put("tokenSign", sign);

            json.put("msgType", cache.getMsgType());
            json.put("ttl", remainingTtl(cache.getCacheTime(), cache.getTtl()));
            json.put("collapseKey", cache.getColKey());
            json.put("transactionId", cache.getTransId());

            if (isDefault) {
                // 只有默认组才会有回执状态
                json.put("requestReceipt", cache.getReqReceipt());
            } else {
                json.put("groupKey", cache.getGroupKey());
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("assemble first level req failed.");
        }
        return json.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Sends the list as consecutive chunks that fit the byte budget and recurses on what is left.
     * Returns true for an empty list or when every chunk is sent. The first failed chunk returns
     * false, and the rest is not sent.
     */
    private static boolean sendCompressed(List<UpStreamMessage> upstreamCacheList, String token, String tokenSign, int uid) {
        if (upstreamCacheList.size() == 0) {
            return true;
        }

        JSONObject json = new JSONObject();
        int size = 0;
        // 组装第一级
        size += assembleFirstLevel(json, upstreamCacheList.get(0), uid, token, tokenSign);
        // 组装msgMore字段，返回本次发送的消息条数
        size = fillMsgMore(upstreamCacheList, json, size);
        // The first message's group picks the send target for the whole chunk.
        boolean result = UpStreamResponses.sendCompressedXmppMessage(json, UpStreamResponses.isDefaultTarget(upstreamCacheList.get(0).getGroupKey()));
        if (!result) {
            PushLogger.forceDebug("send compress failed.");
            return false;
        }

        PushLogger.forceDebug("send compress success,sendMessageSize = " + size + ",totalList=" + upstreamCacheList.size());

        // 是否有残留，继续发送残留数据
        if (size < upstreamCacheList.size()) {
            PushLogger.forceDebug("start send next compress.");
            return sendCompressed(upstreamCacheList.subList(size, upstreamCacheList.size()), token, tokenSign, uid);
        }
        return true;
    }

    /**
     * Seconds left are ttl minus whole elapsed seconds. Example: ttl 3600 cached 10500 ms ago
     * gives 3590. A future cacheTime counts as zero elapsed, and old entries can give zero or
     * less.
     */
    private static int remainingTtl(long cacheTime, int ttl) {
        long elapseTime = System.currentTimeMillis() - cacheTime;
        if (elapseTime < 0) {
            elapseTime = 0;
        }
        return ttl - (int) (elapseTime / 1000);
    }

    /**
     * 缓存消息
     *
     * @param upReq       上行消息
     * @param callbackMsg transactionId
     */
    public static void cacheMessage(UpStreamReq upReq, String callbackMsg) {
        if (!BuildChecker.isSupported()) {
            return;
        }

        // Only send mode one is cached; other modes get error 800000003 at once.
        if (!UpStreamResponses.isModeOne(upReq.getSendMode())) {
            PushLogger.forceDebug("not need to cache, send mode is 0.");
            UpStreamResponses.sendErrorResponse(upReq, callbackMsg, 800000003);
            return;
        }

        AsyncSeqThread.post(() -> saveMessageSafely(upReq, callbackMsg));
    }

    private static void saveMessage(UpStreamReq upReq, String callbackMsg) {
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("cache upstream start, transactionId:" + callbackMsg + ", msgId:" + upReq.getMsgId());
        }
        boolean isDefaultGroup = UpStreamResponses.isDefaultTarget(upReq.getTo());
        // 查询pkgName下缓存的消息，并取出已过期的消息
        List<UpStreamMessage> cacheList = UpStreamCache.queryByGroup(upReq.getPackageName(), upReq.getUserId(), isDefaultGroup);
        // extractExpired takes expired rows out of cacheList, so the limit counts only live
        // entries; the expired ones go with either response.
        List<UpStreamMessage> needRespCaches = extractExpired(cacheList);

        // 缓存达到阈值拒绝缓存
        long threshold = isDefaultGroup ? PushConfig.getInstance().getDefaultGroupCacheLimit() : PushConfig.getInstance().getCustomGroupCacheLimit();
        // Default and custom groups have separate limits. Example: with a limit of 100, 100 live
        // entries reject the message with 800300008, while 99 store it and answer 800300009.
        if (cacheList.size() >= threshold) {
            PushLogger.forceDebug("cache upstream, valid cache size is exceed threshold:" + threshold + ", msgId=" + upReq.getMsgId());
            UpStreamResponses.sendExpiredResponse(upReq, callbackMsg, 800300008, needRespCaches);
            return;
        }

        // 入库
        UpStreamCache.insertMessage(upReq, callbackMsg);
        UpStreamResponses.sendExpiredResponse(upReq, callbackMsg, 800300009, needRespCaches);
        PushLogger.forceDebug("cache upstream success, transactionId:" + callbackMsg + ", msgId=" + upReq.getMsgId());
    }

    private static void saveMessageSafely(UpStreamReq upReq, String callbackMsg) {
        try {
            saveMessage(upReq, callbackMsg);
        } catch (Exception e) {
            PushLogger.errorMessage("save cache message failed." + e.getMessage());
        }
    }

    private static void runResendTask() {
        try {
            resendCacheMessages();
        } catch (Exception e) {
            PushLogger.forceError("batch resend cache message failed.", e);
        }
    }

    /**
     * Runs at most once per 600000 ms; the absolute difference also skips a run when the clock
     * moved back by less than that. A break after either send failure only ends this user's
     * package loop.
     */
    private static void resendCacheMessages() {
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastResendTime) < 600000) {
            return;
        }

        // Set before sending, so a failed or throwing run still delays the next one.
        lastResendTime = now;
        List<Integer> uidList = PushUtils.getUserIdList();
        for (Integer uid : uidList) {
            int totalSize = UpStreamCache.countCache(uid);
            if (totalSize == 0) {
                continue;
            }
            PushLogger.info("batch resend cache start,cacheSize=" + totalSize);

            List<String> pkgList = UpStreamCache.listCachedPkgs(uid);
            for (String name : pkgList) {
                Pair<String, String> tokenResult = TokenManager.getTokenAndSign(name, uid, null);
                String token = tokenResult.first;
                String tokenSign = tokenResult.second;
                // 如果包已移除，则移除该包下缓存的消息
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenSign)) {
                    PushLogger.forceWarnMessage("batch resend cache xmpp, package is remove, name is " + name);
                    UpStreamCache.deleteByPkg(name, uid);
                    continue;
                }

                // 默认组压缩发送
                PushLogger.forceDebug("batch resend cache xmpp, packageName is " + name);
                List<UpStreamMessage> needResends = UpStreamCache.queryByGroup(name, uid, true);
                List<UpStreamMessage> needRespList = extractExpired(needResends);
                if (!sendCompressed(needResends, token, tokenSign, uid)) {
                    UpStreamResponses.sendExpiredBatchResponse(needRespList, name, uid);
                    PushLogger.forceWarnMessage("batch resend cache," + "send compress xmpp failed." + "pkg=" + name);
                    break;
                }

                // 自定义组上行消息发送
                PushLogger.forceDebug("batch resend cache device group, packageName is " + name);
                List<UpStreamMessage> needUpResend = UpStreamCache.queryByGroup(name, uid, false);
                // extractExpired returns an immutable empty list for empty input, so addAll on it
                // could throw; an empty list is replaced instead.
                if (needRespList.size() == 0) {
                    needRespList = extractExpired(needUpResend);
                } else {
                    needRespList.addAll(extractExpired(needUpResend));
                }
                boolean isSend = sendCompressed(needUpResend, token, tokenSign, uid);

                // Expired entries are reported even when the custom-group send failed.
                UpStreamResponses.sendExpiredBatchResponse(needRespList, name, uid);
                if (!isSend) {
                    PushLogger.forceWarnMessage("batch resend cache," + "send compress device group failed." + "pkg=" + name);
                    break;
                }
            }
        }

        PushLogger.forceDebug("batch resend cache end.");
    }

    /**
     * 提取列表已过期项
     *
     * @param cacheList 缓存列表
     * @return 已过期列表
     */
    private static List<UpStreamMessage> extractExpired(List<UpStreamMessage> cacheList) {
        // Removes expired items from the given list and returns them, so the list must be
        // modifiable. Empty input gives an immutable empty list.
        if (cacheList.size() == 0) {
            return Collections.emptyList();
        }

        long now = System.currentTimeMillis();
        List<UpStreamMessage> needRespList = new ArrayList<>();
        // Expired means more than ttl seconds have passed since cacheTime: with ttl 60, an entry
        // expires at 60001 ms elapsed but not at 60000.
        for (UpStreamMessage cache : cacheList) {
            // 检测是否超过TTL时间范围
            if (now - cache.getCacheTime() > cache.getTtl() * 1000L) {
                needRespList.add(cache);
            }
        }

        if (needRespList.size() != 0) {
            cacheList.removeAll(needRespList);
        }
        return needRespList;
    }
}
