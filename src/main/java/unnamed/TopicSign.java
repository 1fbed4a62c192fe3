package unnamed;

/**
 * The token's sign, sent as topic_sign in a subscribe request.
 */
public class TopicSign {
    private String tokenSign;

    public void setTokenSign(String tokenSign) {
        this.tokenSign = tokenSign;
    }
}
