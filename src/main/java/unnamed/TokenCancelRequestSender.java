package unnamed;

/**
 * Sends a token cancel request to "/rest/hwpush/v1/cancel" at the GRS "tokenUrl" base.
 */
public class TokenCancelRequestSender {
    private final TokenCancelReq request;

    public TokenCancelRequestSender(TokenCancelReq request) {
        this.request = request;
    }

    /**
     * The server's CancelResponse, or null when the request failed.
     */
    public CancelResponse execute() {
        return TokenSyncHelper.post("/rest/hwpush/v1/cancel", request, CancelResponse.class);
    }
}
