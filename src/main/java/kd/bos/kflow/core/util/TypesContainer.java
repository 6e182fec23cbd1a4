package kd.bos.kflow.core.util;

/**
 * 类型容器
 */
public class TypesContainer{
    /**
     * 创建实例
     *
     * @param <T> 类型
     * @param type 类型
     * @return 类型的实例
     */
    public static <T> T createInstance(String type) {
        // A blank or unknown name fails inside doClassForName, so the null check below is only a
        // guard.
        Class<?> t = doClassForName(type);
        if(t == null){
            throw new RuntimeException(String.format("%1$s failed to  Create Instance.", type));
        }
        return createInstance(t);
    }

    /**
     * 创建实例
     * @param t 类
     * @param <T> TypeInfo类型
     * @return 类型的实例
     */
    public static <T> T createInstance(Class<?> t) {
        if(t == null){
            throw new RuntimeException(" failed to  Create Instance,Class is Null.");
        }
        T value = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; any exception it
            // throws is rethrown wrapped, with the class name.
            value = (T) t.newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(String.format("%1$s failed to  Create Instance:" + e.getMessage(), t.getName()), e);
        }
        return value;
    }

    /**
     * 加载类
     * @param type 类型
     * @return 类
     */
    private static Class<?> doClassForName(String type) {
        if ((type == null) || (type.isEmpty())) {
            throw new IllegalArgumentException("type");
        }
        Class<?> instanceType;
        try {
            // Surrounding whitespace is trimmed before lookup, but the error message shows the
            // untrimmed name.
            instanceType = Class.forName(type.trim());
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(String.format("%s not find.", type), e);
        }
        return instanceType;
    }
}
