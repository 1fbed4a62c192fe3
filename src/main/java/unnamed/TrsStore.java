package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the configuration server's reply in PushConfig: each value under its own key, which is the
 * key its PushConfig getter reads, and the whole reply under "trsData" so that its keys can be
 * removed again.
 */
public class TrsStore {
    private static final TrsStore INSTANCE = new TrsStore();

    private TrsStore() {
    }

    public static TrsStore getInstance() {
        return INSTANCE;
    }

    /**
     * True once a reply is stored and until clear or setData("").
     */
    public boolean hasData() {
        return !TextUtils.isEmpty(PushConfig.getInstance().getString("trsData", ""));
    }

    /**
     * Replaces the stored reply. Numbers, booleans and strings are stored as they are, nested arrays
     * and objects (serverIps) as their JSON text. Text that is not a JSON object leaves the
     * configuration empty.
     */
    public synchronized void setData(String data) {
        clear();
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            PushConfig config = PushConfig.getInstance();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof JSONArray || value instanceof JSONObject) {
                    value = value.toString();
                }
                config.put(key, value);
            }
            config.put("trsData", data);
        } catch (JSONException e) {
            PushLogger.errorMessage("trs config is not json");
        }
    }

    /**
     * Removes the values of the stored reply; other PushConfig values (the secrets) stay.
     */
    public synchronized void clear() {
        String data = PushConfig.getInstance().getString("trsData", "");
        List<String> keys = new ArrayList<>();
        keys.add("trsData");
        if (!TextUtils.isEmpty(data)) {
            try {
                Iterator<String> names = new JSONObject(data).keys();
                while (names.hasNext()) {
                    keys.add(names.next());
                }
            } catch (JSONException e) {
                PushLogger.errorMessage("stored trs config is not json");
            }
        }
        PushConfig.getInstance().removeKeys(keys);
    }
}
