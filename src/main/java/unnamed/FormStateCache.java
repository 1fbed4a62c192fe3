package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids of forms that a form message could not refresh because they were not visible. When the
 * system later reports forms visible, FormVisibility tells nc about those still listed here; a sent
 * result removes the id.
 */
public class FormStateCache {
    private static final FormStateCache INSTANCE = new FormStateCache();

    private final Map<String, Integer> formStates = new HashMap<>();

    private FormStateCache() {
    }

    public static FormStateCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String formId, int state) {
        formStates.put(formId, state);
    }

    public synchronized void remove(String formId) {
        formStates.remove(formId);
    }

    public synchronized void clear() {
        formStates.clear();
    }

    public synchronized boolean contains(String formId) {
        return formStates.containsKey(formId);
    }

    public synchronized boolean hasCache() {
        return !formStates.isEmpty();
    }
}
