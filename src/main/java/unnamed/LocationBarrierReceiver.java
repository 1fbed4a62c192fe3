/*
 * Receives location intents and accepts only MSG_TYPE 1, 2 or 3. For those it copies the intent
 * extras into an LbsReq and passes it to a new LbsRequestHandler; any other type is logged and
 * dropped.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.core.support.entity.LbsReq;

public class LocationBarrierReceiver extends PushActionProcessor {
    /**
     * Missing int extras default to 0, and missing string extras are left null.
     */
    private LbsReq parseLbsReq(Intent intent) {
        LbsReq req = new LbsReq();
        req.setAppName(intent.getStringExtra("APP_NAME"));
        req.setMsgType(intent.getIntExtra("MSG_TYPE", 0));
        req.setOperationType(intent.getStringExtra("OPERATE_TYPE"));
        req.setCountryCode(intent.getStringExtra("COUNTRY_CODE"));
        req.setRetCode(intent.getIntExtra("RET_CODE", 0));
        req.setBarrierInfo(intent.getStringExtra("BARRIER_INFO"));
        return req;
    }

    @Override
    public void process(Context ctx, Intent intent) {
        int msgType = intent.getIntExtra("MSG_TYPE", 0);
        if (msgType == 1 || msgType == 2 || msgType == 3) {
            LbsReq reqData = parseLbsReq(intent);
            new LbsRequestHandler().handle(reqData);
            return;
        }
        PushLogger.errorMessage("invalid msgType from location.");
    }
}
