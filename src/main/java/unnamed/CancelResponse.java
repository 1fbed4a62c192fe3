/*
 * Wraps the CancelItem list read under the "tokens" key.
 */
package unnamed;

import java.util.List;

public class CancelResponse {

    @JsonName(name = "tokens")
    private List<CancelItem> tokens;

    public List<CancelItem> getTokens() {
        return tokens;
    }
}
