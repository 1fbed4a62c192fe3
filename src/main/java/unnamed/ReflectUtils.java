/*
 * Wraps class lookup, constructor and method lookup, and invocation so that calls can be chained:
 * a null from one step goes into the next, which then returns null at once, so a failed chain ends
 * in one null. Failures are logged by name and never rethrown.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection helpers; each returns null on any failure.
 */
public class ReflectUtils {
   private ReflectUtils() {
   }

   public static Class<?> forName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException | LinkageError e) {
         PushLogger.errorMessage("class not found: " + className);
         return null;
      }
   }

   public static Constructor<?> getConstructor(Class<?> clazz, Class<?>... parameterTypes) {
      if (clazz == null) {
         return null;
      }
      try {
         // Only constructors declared on this class are found, non-public ones included; the
         // method lookup below finds public methods only, inherited ones included.
         return clazz.getDeclaredConstructor(parameterTypes);
      } catch (NoSuchMethodException | SecurityException e) {
         PushLogger.errorMessage("constructor not found in " + clazz.getName());
         return null;
      }
   }

   public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
      if (clazz == null) {
         return null;
      }
      try {
         return clazz.getMethod(methodName, parameterTypes);
      } catch (NoSuchMethodException | SecurityException e) {
         PushLogger.errorMessage("method not found: " + methodName);
         return null;
      }
   }

   public static Object invoke(Method method, Object receiver, Object... args) {
      if (method == null) {
         return null;
      }
      try {
         // A static method takes a null receiver. A null result can also be the method's own
         // return value or a void method, so null alone does not prove failure.
         return method.invoke(receiver, args);
      } catch (Exception e) {
         PushLogger.errorMessage("invoke " + method.getName() + " failed: " + e.getClass().getSimpleName());
         return null;
      }
   }
}
