/** Stand-in helper for the AEM host's services: lets a plain class stand in for a large AEM interface. */
package com.dalverix.aem.host;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * {@link #of} returns a proxy of the interface that calls the method of the same name and parameter types on the
 * plain object; an interface method the object lacks runs its default body, or throws UnsupportedOperationException.
 */
public final class StandIn {

    private StandIn() {
    }

    public static <T> T of(Class<T> type, Object impl) {
        return type.cast(Proxy.newProxyInstance(StandIn.class.getClassLoader(), new Class<?>[] {type}, new Handler(type, impl)));
    }

    /** The plain object behind a proxy made by {@link #of}. */
    public static Object target(Object proxy) {
        return ((Handler) Proxy.getInvocationHandler(proxy)).impl;
    }

    private static final class Handler implements InvocationHandler {
        private final Class<?> type;
        private final Object impl;

        Handler(Class<?> type, Object impl) {
            this.type = type;
            this.impl = impl;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(impl, args);
            }
            Method target = find(impl.getClass(), m);
            if (target == null) {
                if (m.isDefault()) {
                    return MethodHandles.privateLookupIn(m.getDeclaringClass(), MethodHandles.lookup())
                        .unreflectSpecial(m, m.getDeclaringClass()).bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
                }
                throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " is not in the stand-in");
            }
            try {
                target.setAccessible(true);
                return target.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private static Method find(Class<?> c, Method m) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
