/** Stand-in helper for AEM config objects: getters read the properties of a resource (getFooBar/isFooBar -> fooBar). */
package com.dalverix.aem.host;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;

public final class ValueMapProxy {

    private ValueMapProxy() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T of(Class<T> type, ValueMap resourceProps) {
        ValueMap props = new ValueMapDecorator(new HashMap<>(resourceProps)); // read now: the resolver may close
        return type.cast(Proxy.newProxyInstance(ValueMapProxy.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return "equals".equals(m.getName()) ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : props.toString();
            }
            String name = m.getName().replaceFirst("^(get|is)", "");
            name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            Class<?> rt = m.getReturnType();
            if (rt.isEnum()) {
                String v = props.get(name, String.class);
                return v == null ? null : Enum.valueOf((Class) rt, v);
            }
            if (rt == boolean.class) {
                return props.get(name, false);
            }
            return props.get(name, rt);
        }));
    }
}
