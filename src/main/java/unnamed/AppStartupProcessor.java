/*
 * Rebuilds the shared forbid list from the system's app-startup package list. process empties
 * ForbidListStore first, then getForbidList fetches the "multi_task" binder from ServiceManager,
 * wraps it with the stub's asInterface and calls retrieveAppStartupPackages, all through
 * reflection. Each returned package name becomes a key mapped to 0, and the whole map is stored
 * with one putAll. When the list cannot be fetched or comes back empty, the store stays cleared.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.ArrayMap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class AppStartupProcessor extends PushActionProcessor {
    // Queries the multi-task manager system service through reflection.
    @SuppressWarnings({"JavaReflectionMemberAccess", "unchecked"})
    private List<String> getForbidList() {
        // Any reflection failure, such as a missing class or method or an exception thrown by the
        // invoked call, is caught below, logged and returned as null, so callers handle it the
        // same way as an unavailable service.
        try {
            Class<?> aClass = Class.forName("android.app.mtm.IMultiTaskManagerService$Stub");
            Method asInterface = aClass.getMethod("asInterface", IBinder.class);

            aClass = Class.forName("android.os.ServiceManager");
            Method getService = aClass.getDeclaredMethod("getService", String.class);
            // getService is a static method, so the receiver passed to invoke is ignored. A null
            // binder means no service is registered under this name.
            IBinder proxy = (IBinder) getService.invoke(aClass, "multi_task");
            if (null == proxy) {
                PushLogger.errorMessage("binder is null");
                return null;
            }

            Object multiTaskManagerService = asInterface.invoke(null, proxy);
            if (null == multiTaskManagerService) {
                return null;
            }

            aClass = multiTaskManagerService.getClass();
            // The three arrays are passed unchanged as the int[] arguments of
            // retrieveAppStartupPackages, and the null first argument fills its List parameter.
            int[] appType = {0, -1, 0, -1};
            int[] defaultList = {-1, -1, -1, -1};
            int[] control = {-1, -1, -1, -1};
            Method retrieveAppStartupPackages = aClass.getDeclaredMethod("retrieveAppStartupPackages", List.class, int[].class, int[].class, int[].class);
            return (List<String>) retrieveAppStartupPackages.invoke(multiTaskManagerService, null, appType, defaultList, control);
        } catch (Exception e) {
            PushLogger.forceError("initDeclaredMethods failed:", e);
            return null;
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public void process(Context context, Intent intent) {
        // The store is cleared before the fetch, so a failed or empty fetch leaves no earlier
        // entries behind.
        ForbidListStore.getInstance().clearAll();
        List<String>forbidList = getForbidList();
        if ((null == forbidList) || forbidList.isEmpty()) {
            PushLogger.forceWarnMessage("get forbid list failed");
            return;
        }

        Map<String, Object> forbidMap = new ArrayMap<>(forbidList.size());
        for (String key : forbidList) {
            // Only the keys carry information here. Every package gets the same value 0, boxed to
            // Integer, which is why boxing warnings are suppressed.
            forbidMap.put(key, 0);
        }

        ForbidListStore.getInstance().putAll(forbidMap);
    }
}
