package unnamed;

import com.huawei.android.pushagent.datatype.http.server.TrsReq;
import com.huawei.android.pushagent.datatype.http.server.TrsRsp;

/**
 * One query to the configuration server: the request's JSON is posted to its trsUrl followed by
 * the TRS path.
 */
public class TrsRequest {
    private final TrsReq trsReq;

    public TrsRequest(TrsReq trsReq) {
        this.trsReq = trsReq;
    }

    /**
     * Never null: without a reply, or with one that is not JSON, the result is -1.
     */
    public TrsRsp execute() {
        String url = trsReq.getTrsUrl() + "/TRSServer/v4/TRSRequest";
        PushLogger.forceInfoMessage("query trs: " + trsReq);
        String body = new RequestExecutor(url).request(JsonUtils.toJson(trsReq), null);
        TrsRsp rsp = body == null ? null : JsonUtils.fromJson(body, TrsRsp.class);
        return rsp == null ? new TrsRsp() : rsp;
    }
}
