/*
 * Maps request names to handler classes and creates a new handler instance on each lookup.
 * createHandler hashes the name with String.hashCode and looks up the result in the table, where
 * two keys lead to UpStreamRequestHandler. An unknown name and a failed instantiation both log and
 * return null, which RequestBinder turns into an error reply.
 */
package unnamed;

import android.util.SparseArray;

public final class RequestRegistry {
    // Keyed by the hash code of the request name
    private static final SparseArray<Class<? extends RequestHandler<?>>> handlers;

    static {
        // Keys are fixed hash values, so adding a request means putting its name's String.hashCode
        // here. Two names with equal hashes would share one entry.
        handlers = new SparseArray<>(15);
        handlers.put(-563289864, GetTokenHandler.class);
        handlers.put(1751921273, DeleteTokenHandler.class);
        handlers.put(-1511235755, SubscribeRequestHandler.class);
        handlers.put(486942616, UpStreamRequestHandler.class);
        handlers.put(1657918291, UpStreamRequestHandler.class);
        handlers.put(755202241, EnableNotifyHandler.class);
        handlers.put(-1980883643, GetVersionHandler.class);
        handlers.put(-1881877591, GetPushInfoHandler.class);
        handlers.put(-344773073, OperResultHandler.class);
        handlers.put(-1029337640, AwarenessTriggerHandler.class);
        handlers.put(-117959073, LbsRequestHandler.class);
        handlers.put(-2054548876, ProfileRequestHandler.class);
        handlers.put(-793622299, EnableConsentHandler.class);
        handlers.put(1278570595, EnableNotificationHandler.class);
    }

    static RequestHandler<Request> createHandler(String name) {
        // Lookup is by hash only, the name itself is never compared, and a null name throws
        // NullPointerException.
        Class<? extends RequestHandler<?>> handlerClass = RequestRegistry.handlers.get(name.hashCode());
        String errorMsg;
        if (handlerClass != null) {
            try {
                // Each call returns a new instance, so the per-call fields of a handler are not
                // shared between requests.
                return (RequestHandler<Request>) handlerClass.newInstance();
            } catch (ReflectiveOperationException ignored) {
                errorMsg = "Exception when creating Request-Handler instance, ClassName: " + handlerClass.getName();
            }
        } else {
            errorMsg = "makeRequest callObject is null.";
        }

        PushLogger.errorMessage(errorMsg);
        return null;
    }
}
