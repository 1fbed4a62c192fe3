/*
 * Holds a topic subscription request that is serialized through its JsonName keys. The constructor
 * creates empty nested scope, sign, segmentation and platform objects, so callers can fill scope,
 * sign and segmentation through their getters without null checks.
 */
package unnamed;

public class PushSubscribeReq {
    /**
     * The JsonName names are the serialized keys, which differ from the Java field names.
     */
    @JsonName(name = "token")
    private String token;

    @JsonName(name = "topic")
    private String topic;

    @JsonName(name = "topic_scope")
    private AppInfo topicScope;

    @JsonName(name = "topic_sign")
    private TopicSign topicSign;

    @JsonName(name = "topic_segmentation")
    private SegmentationInfo topicSegmentation;

    @JsonName(name = "topic_platform")
    private PlatformInfo topicPlatform;

    public PushSubscribeReq() {
        this.topicScope = new AppInfo();
        this.topicSign = new TopicSign();
        this.topicSegmentation = new SegmentationInfo();
        this.topicPlatform = new PlatformInfo();
    }

    public AppInfo getTopicScope() {
        return this.topicScope;
    }

    public TopicSign getTopicSign() {
        return this.topicSign;
    }

    public SegmentationInfo getTopicSegmentation() {
        return this.topicSegmentation;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Prints only the package name and agent version, leaving the token and topic out of the text.
     */
    public String toString() {
        StringBuilder ret = new StringBuilder(128).append("PushSubscribeReq{");
        ret.append("pkgName=").append(getTopicScope().getPkgName());
        ret.append(", agentVersion=").append(getTopicSegmentation().getAgentVersion());
        return ret.append('}').toString();
    }
}
