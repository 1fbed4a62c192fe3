/*
 * Pauses BastetManager when the intent's action is exactly the BASTET_PAUSE action; any other
 * action, including a null one, is ignored.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class BastetPauseProcessor extends PushActionProcessor {
    @Override
    public void process(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.huawei.push.intent.BASTET_PAUSE")) {
            PushLogger.forceInfoMessage("try pause bastet.");
            BastetManager.getInstance().pause();
        }
    }
}
