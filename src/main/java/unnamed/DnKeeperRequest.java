/*
 * Builds the JSON body of a batch DNS backup query, with one entry per domain name; each entry
 * repeats the same fixed package, failure and type fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnKeeperRequest {
	private List<String> domainNames = new ArrayList<>();
	private String apkName = "com.huawei.hms.pushagent";
	private String failType = "Unknown Reason";
	private String failIp = "UNKNOWN";
	private int accelerate = 1;
	private String type = "ALL";

	public DnKeeperRequest(List<String> domainNames) {
		setDomainNames(domainNames);
	}

	/**
	 * Produces {"queryInfos":[...]}; an empty list gives an empty array, and a JSONException is
	 * only logged, returning whatever was built so far.
	 */
	public JSONObject toJson() {
		JSONObject req = new JSONObject();
		try {
			JSONArray queryInfos = new JSONArray();
			for (String domain : domainNames) {
				JSONObject obj = new JSONObject();
				obj.put("DomainName", domain);
				obj.put("ApkName", apkName);
				obj.put("DnsFailType", failType);
				obj.put("FailIP", failIp);
				obj.put("accelerate", accelerate);
				obj.put("type", type);
				queryInfos.put(obj);
			}
			req.put("queryInfos", queryInfos);
		} catch (JSONException e) {
			PushLogger.error("dnKeeperReq to JSONObject occur exception");
		}
		return req;
	}

	public void setDomainNames(List<String> domainNames) {
		// Keeps the given list itself, so later changes to it show up in toJson.
		this.domainNames = domainNames;
	}
}
