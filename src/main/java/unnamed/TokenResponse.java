/*
 * Wraps the TokenItem list read under the "tokens" key.
 */
package unnamed;

import java.util.List;

public class TokenResponse {

    @JsonName(name = "tokens")
    private List<TokenItem> tokens;

    public List<TokenItem> getTokens() {
        return tokens;
    }
}
