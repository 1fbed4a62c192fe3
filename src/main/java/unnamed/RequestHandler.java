/*
 * Base for request handlers. Each subclass names its request type as the type argument, and
 * createRequest instantiates that type reflectively. handle runs onRequest, using requestInfo and
 * responder that the caller sets beforehand and reset clears afterwards.
 */
package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class RequestHandler<REQUEST extends Request> {
    protected ClientIdentity requestInfo;
    protected Responder responder;

    /**
     * Walks up the superclasses to the first parameterized one and takes its first type argument.
     * For DeleteTokenHandler, the first step finds BaseRequestHandler<DeleteTokenReq>, which gives
     * DeleteTokenReq.
     */
    private Class<REQUEST> getRequestClass() {
        Class clazz = this.getClass();
        while (true) {

            Type superType = clazz.getGenericSuperclass();
            if ((superType instanceof ParameterizedType)) {
                return (Class<REQUEST>) TypeUtils.toClass(((ParameterizedType) superType).getActualTypeArguments()[0]);
            } else {
                clazz = clazz.getSuperclass();
            }
        }
    }

    public final void handle(REQUEST request) {
        this.onRequest(request);
    }

    public final void reset() {
        this.responder = null;
        this.requestInfo = null;
    }

    public REQUEST createRequest() {
        String className = null;
        Class classz = this.getRequestClass();
        try {
            className = classz.getName();
            // The request class needs an accessible no-argument constructor; any failure is logged
            // and null is returned.
            return (REQUEST) classz.newInstance();
        } catch (IllegalAccessException | InstantiationException ignored) {

        } catch (Exception ignored) {

        }

        PushLogger.errorMessage("Exception when creating Request-Parameter instance, ClassName: " + className);
        return null;
    }

    protected abstract void onRequest(REQUEST request);
}
