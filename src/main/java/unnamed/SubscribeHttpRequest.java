package unnamed;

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
    public PushSubscribeResp execute() {
        String path = "Sub".equals(this.operation) ? "/rest/appdata/v1/topic/subscribe"
            : "/rest/appdata/v1/topic/unsubscribe";
        return RequestExecutor.postJson("topicUrl", path, this.request, PushSubscribeResp.class);
    }
}
