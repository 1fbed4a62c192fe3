/*
 * Matches pending receipts against a token list. For each receipt whose package, subject and user
 * match a token, it sends that token's details through NcIntentSender as control info 6 and
 * deletes the receipt. Receipts come either from the Receipt table, at most 200 rows per query, or
 * from a ReceiptSpStore whose keys are pkgName/subjectId/userId. When AvailabilityChecker reports
 * the app context unavailable, sending is skipped, but the receipt is still deleted.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.Receipt;

import java.util.List;
import java.util.Map;

public class ReceiptChecker {
    public static void checkReceiptsInDb(List<TokenItem> tokenList) {
        PushLogger.forceDebug("check receipt data in db.");
        for(Receipt receipt : ReceiptDao.queryAllReceipts()) {
            for(TokenItem token : tokenList) {
                // The database user id is an int, so the token's string id is parsed with -1 as
                // the fallback. Only the first matching token is used; break then moves on to the
                // next receipt.
                if(token != null && receipt.getPkgName().equals(token.getPkgName()) && receipt.getSubjectId().equals(token.getSubjectId()) && receipt.getUserId() == IntUtils.parseInt(token.getUserId(), -1)) {
                    sendReceiptEvent(token);
                    ReceiptDao.deleteReceipt(receipt.getPkgName(), receipt.getSubjectId(), receipt.getUserId());
                    break;
                } else {
                    continue;
                }
            }
        }
    }

    public static void checkReceiptsInSp(List<TokenItem> tokenList, ReceiptSpStore store) {
        PushLogger.forceDebug("check receipt data in sp.");
        Map<String, Long> receiptMap = store.getReceipts();
        for(Map.Entry<String, Long> entry : receiptMap.entrySet()) {
            String key = entry.getKey();
            if(TextUtils.isEmpty(key)) {
            } else {
                // Example: key "a/s/0" gives package a, subject s and user 0. Keys with fewer than
                // three parts are skipped, and parts beyond the third are ignored.
                String[] values = key.split("/");
                if(values.length < 3) {
                } else {
                    // The user part is normalized with UserIdUtils before it is compared as a
                    // string with the token's user id.
                    String userId = UserIdUtils.formatUserIdString(values[2]);
                    for(TokenItem token : tokenList) {
                        if(token == null || !values[0].equals(token.getPkgName()) || !values[1].equals(token.getSubjectId()) || !userId.equals(token.getUserId())) {
                            continue;
                        }

                        sendReceiptEvent(token);
                        // Each receipt is consumed once: after the first matching token it is
                        // removed and the token loop stops.
                        store.removeReceipt(key);
                        break;
                    }
                }
            }
        }
    }

    private static void sendReceiptEvent(TokenItem token) {
        // When the check fails, nothing is sent or logged, yet both callers still delete the
        // receipt afterwards.
        if(!AvailabilityChecker.isAvailable(PushService.getAppContext())) {
        } else {
            Intent intent = new Intent();
            intent.putExtra("PkgName", token.getPkgName());
            intent.putExtra("subjectId", token.getSubjectId());
            intent.putExtra("token", token.getToken());
            NcIntentSender.sendControlInfo(PushService.getAppContext(), intent,
                    IntUtils.parseInt(token.getUserId(), 0), 6);
            PushLogger.forceInfoMessage("Send receipt events to NC success, pkg: " + token.getPkgName());
        }
    }
}
