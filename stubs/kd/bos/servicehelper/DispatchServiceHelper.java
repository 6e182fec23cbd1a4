// Stand-in for the host platform: calls a method of a service of another app; here, of one registered in this process.
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    /**
     * As with a Java call, the arguments of a method whose one parameter is an array are packed into it.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) throws Exception {
        Object service = SERVICES.get(appId + "/" + serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] callArgs = args;
            if (types.length == 1 && types[0].isArray() && !(args.length == 1 && types[0].isInstance(args[0]))) {
                Object array = Array.newInstance(types[0].getComponentType(), args.length);
                for (int i = 0; i < args.length; i++) {
                    Array.set(array, i, args[i]);
                }
                callArgs = new Object[]{array};
            }
            if (types.length == callArgs.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, callArgs);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(String.format("%s.%s", serviceName, methodName));
    }
}
