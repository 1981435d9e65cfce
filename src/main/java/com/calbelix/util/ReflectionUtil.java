package com.calbelix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Every helper wraps any checked or runtime failure in a RuntimeException, so callers see one
 * unchecked type. Exceptions thrown by the invoked method arrive as an InvocationTargetException
 * cause.
 */
public class ReflectionUtil {

    private ReflectionUtil() {

    }

    /**
     * 调用静态方法，相当于 <blockquote><pre>
     * public static Object callStatic(String className, String methodName) {
     *     return callStatic(Class&lt;?&gt; clazz, String methodName);
     * }
     * </pre></blockquote>
     * @param className
     * @param methodName
     * @return 返回Method.invoke的实际返回值
     */
    static public Object callStatic(String className, String methodName) {
        try {
            // Class.forName also initializes the class, so its static initializers run before the
            // call.
            Class<?> clazz = Class.forName(className);
            return callStatic(clazz, methodName, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用静态方法，相当于 <blockquote><pre>
     * public static Object callStatic(Class&lt;?&gt; clazz, String methodName,
     *         Class&lt;?&gt;[] paramTypes, Object[] args) {
     *     Method method = clazz.getDeclaredMethod(methodName, paramTypes);
     *     method.setAccessible(true);
     *     return method.invoke(null, args);
     * }
     * </pre></blockquote>
     * @param className 类名（完整路径名）
     * @param methodName 方法名
     * @param paramTypes 方法参数类型列表
     * @param args 方法参数列表；应与paramTypes一一对应；
     *             如果方法是变长参数，则应紧跟上述普通参数后再添加一定数量的变长参数。
     * @return 返回Method.invoke的实际返回值
     */
    static public Object callStatic(String className, String methodName,
            Class<?>[] paramTypes, Object[] args) {
        try {
            Class<?> clazz = Class.forName(className);
            return callStatic(clazz, methodName, paramTypes, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 基于callStatic(clazz, methodName, paramTypes, args)
     */
    static public Object callStatic(Class<?> clazz, String methodName) {
        return callStatic(clazz, methodName, new Class[]{}, new Object[]{});
    }

    /**
     * 调用静态方法
     */
    static public Object callStatic(Class<?> clazz, String methodName,
            Class<?>[] paramTypes, Object[] args) {
        try {
            // getDeclaredMethod finds only methods declared in clazz itself, not inherited ones.
            // paramTypes must match exactly, e.g. int.class, not Integer.class.
            Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            // setAccessible lets private and package-private members be called.
            method.setAccessible(true);
            // A null receiver is what makes this a static call. A void method returns null, and
            // primitive results come back boxed.
            return method.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用非静态方法（无参数），相当于 <blockquote><pre>
     * public static Object callMethod(Object obj, String methodName) {
     *     Method method = obj.getClass().getDeclaredMethod(methodName, new Class<?>[] { });
     *     method.setAccessible(true);
     *     return method.invoke(obj, new Object[] { });
     * }
     * </pre></blockquote>
     * @param obj 类对象
     * @param methodName 方法名
     * @return 返回Method.invoke的实际返回值
     */
    static public Object callMethod(Object obj, String methodName) {
        return callMethod(obj, methodName, new Class[]{}, new Object[]{});
    }

    /**
     * 调用非静态方法
     */
    static public Object callMethod(Object obj, String methodName,
            Class<?>[] paramTypes, Object[] args) {
        try {
            // The lookup uses the runtime class of obj, so a method declared only in a superclass
            // is not found. obj must not be null.
            Method method = obj.getClass().getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取静态字段
     */
    static public Object getStaticField(String className, String fieldName) {
        try {
            Class<?> clazz = Class.forName(className);
            return getStaticField(clazz, fieldName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 获取静态字段
     */
    static public Object getStaticField(Class<?> clazz, String fieldName) {
        try {
            // Only fields declared directly in clazz are found; primitive values are returned
            // boxed.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置静态字段的值
     */
    static public void setStaticField(String className, String fieldName, Object value) {
        try {
            Class<?> clazz = Class.forName(className);
            setStaticField(clazz, fieldName, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置静态字段的值
     */
    static public void setStaticField(Class<?> clazz, String fieldName, Object value) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // value must match the field type; for a primitive field a boxed value of that type is
            // unwrapped.
            field.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取非静态字段
     * @param object 类对象
     * @param fieldName 字段名
     * @return 返回Field.get的实际返回值
     */
    static public Object getField(Object object, String fieldName) {
        try {
            // Like callMethod, only fields declared in the runtime class of object are visible,
            // not inherited ones.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置非静态字段的值
     * @param object 类对象
     * @param fieldName 字段名
     * @param value 要设置的值
     */
    static public void setField(Object object, String fieldName, Object value) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
