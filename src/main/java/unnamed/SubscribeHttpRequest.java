package unnamed;

import android.text.TextUtils;

/**
 * Subscribes or unsubscribes a topic at the topic server (GRS key "topicUrl"): operation "Sub"
 * posts to /rest/appdata/v1/topic/subscribe, any other to /rest/appdata/v1/topic/unsubscribe.
 */
public class SubscribeHttpRequest {
    private final PushSubscribeReq request;

    private final String operation;

    public SubscribeHttpRequest(PushSubscribeReq request, String operation) {
        this.request = request;
        this.operation = operation;
    }

    /**
     * Returns the server's PushSubscribeResp, or null when the HTTP request failed.
     */
    public Object execute() {
        String topicUrl = GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), "topicUrl");
        if (TextUtils.isEmpty(topicUrl)) {
            PushLogger.errorMessage("topic url is empty.");
            return null;
        }
        String path = "Sub".equals(this.operation) ? "/rest/appdata/v1/topic/subscribe"
            : "/rest/appdata/v1/topic/unsubscribe";
        String result = new RequestExecutor(topicUrl + path).request(JsonUtils.toJson(this.request), null);
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        return JsonUtils.fromJson(result, PushSubscribeResp.class);
    }
}
