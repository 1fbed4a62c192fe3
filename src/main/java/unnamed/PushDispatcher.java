package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes tokens that the push server sends on its own (command 0x43 sub -7, DecoupledPushProcessor):
 * each valid token is stored as an applied one is (TokenSyncHelper), any pending apply for it
 * dropped and the app told; then the campaign receipts that waited for these tokens are sent.
 */
public final class PushDispatcher {
    private PushDispatcher() {
    }

    /**
     * With pkgWithUserId set, only that app's token (under subjectId) is taken; null takes all.
     * startTime, when above 0, is when the request for these tokens was sent, for the log.
     */
    public static void dispatch(Context context, String pkgWithUserId, String subjectId, TokenResponse response,
            long startTime) {
        if (response.getTokens() == null) {
            PushLogger.errorMessage("no tokens to dispatch");
            return;
        }
        List<TokenItem> delivered = new ArrayList<>();
        for (TokenItem item : response.getTokens()) {
            if (!item.isValid()) {
                PushLogger.forceWarnMessage("invalid token item, ret " + item.getRet());
                continue;
            }
            int userId = IntUtils.parseInt(item.getUserId(), 0);
            String itemPkg = PushUtils.appendUserId(item.getPkgName(), userId);
            if (pkgWithUserId != null && !(pkgWithUserId.equals(itemPkg)
                    && StringUtils.nullToEmpty(subjectId).equals(StringUtils.nullToEmpty(item.getSubjectId())))) {
                continue;
            }
            TokenSyncHelper.storeToken(itemPkg, item.getSubjectId(), item.getToken(), item.getTokenSign());
            TokenCacheStore.getInstance().removeKey(TokenUtils.joinPath(itemPkg, item.getSubjectId()));
            RegisterTokenReceiver.sendTokenToApp(item.getPkgName(), item.getToken(), userId, item.getSubjectId(), null);
            delivered.add(item);
        }
        if (startTime > 0) {
            PushLogger.info("token dispatch cost " + (System.currentTimeMillis() - startTime) + " ms");
        }
        PushLogger.info("dispatched " + delivered.size() + " tokens");
        if (AppContext.getInstance().isDatabaseSupported()) {
            ReceiptChecker.checkReceiptsInDb(delivered);
        } else {
            ReceiptChecker.checkReceiptsInSp(delivered, ReceiptSpStore.getInstance());
        }
    }
}
