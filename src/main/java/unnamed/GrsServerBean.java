/*
 * Holder for the parsed GRS configuration: the base URL list and the endpoint format string that
 * GrsRequest combines into query URLs.
 */
package unnamed;

import java.util.List;

public class GrsServerBean {
    private List<String> baseUrls;
    private String queryEndpoint;

    public void setQueryEndpoint(String queryEndpoint) {
        this.queryEndpoint = queryEndpoint;
    }

    public List<String> getBaseUrls() {
        return baseUrls;
    }

    public String getQueryEndpoint() {
        return queryEndpoint;
    }

    public void setBaseUrls(List<String> baseUrls) {
        this.baseUrls = baseUrls;
    }

}
