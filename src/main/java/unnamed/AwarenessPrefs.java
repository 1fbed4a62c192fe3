package unnamed;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * State of the awareness (wise) tasks: the days of the last task query and weather query, the
 * data versions exchanged with the push server, and the query map. The query map lives in a
 * store of its own, keyed "pkg/NN": "" is a package to query, "1" a queried package, a task id a
 * task to query and the task id plus "/1" a queried task.
 */
public class AwarenessPrefs extends PushPreferences {
    private static WeakReference<AwarenessPrefs> instance = new WeakReference<>(new AwarenessPrefs());

    private final PushPreferences queryTasks = new PushPreferences("awareness_query_task");

    private AwarenessPrefs() {
        super("awareness_task");
    }

    public static synchronized AwarenessPrefs getInstance() {
        AwarenessPrefs current = instance.get();
        if (current == null) {
            current = new AwarenessPrefs();
            instance = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * A copy, so the caller may change the store while it walks the map.
     */
    public Map<String, Object> getQueryTaskMap() {
        return new HashMap<String, Object>(queryTasks.getAll());
    }

    public void putQueryTask(String key, String value) {
        queryTasks.put(key, value);
    }

    public void removeQueryTask(String key) {
        queryTasks.removeKey(key);
    }

    /**
     * Queues a query for every task of the package.
     */
    public void addQueryPackage(String key) {
        queryTasks.put(key, "");
    }

    /**
     * Drops the query entry of a package whose task failed at the host.
     */
    public void removeTaskKey(String key) {
        queryTasks.removeKey(key);
    }

    /**
     * The day of month of the last accepted task query; 0 until set, so the first check queries.
     */
    public int getLastQueryTaskDay() {
        return getInt("query_task_day", 0);
    }

    public void setQueryDay(int dayOfMonth) {
        put("query_task_day", dayOfMonth);
    }

    /**
     * Stores the time in ms of the last task query that listed packages or tasks.
     */
    public void markTaskQuerySent() {
        put("query_task_time", System.currentTimeMillis());
    }

    /**
     * The day of month of the last weather query; 0 until set.
     */
    public int getWeatherQueryDay() {
        return getInt("weather_query_day", 0);
    }

    public void setWeatherQueryDay(int dayOfMonth) {
        put("weather_query_day", dayOfMonth);
    }

    public int getServerDataVersion() {
        return getInt("server_data_version", 0);
    }

    public void setServerDataVersion(int version) {
        put("server_data_version", version);
    }

    public int getClientDataVersion() {
        return getInt("client_data_version", 0);
    }

    /**
     * Called when the server confirms the client version: the client takes the server version.
     */
    public void syncDataVersion() {
        put("client_data_version", getServerDataVersion());
    }

    /**
     * Clears the query map as well.
     */
    @Override
    public boolean clearAll() {
        boolean cleared = queryTasks.clearAll();
        return super.clearAll() && cleared;
    }
}
