/*
 * A combined callback is a dynamic proxy whose Multicast handler holds a flat, read-only list of
 * targets. combine and remove flatten both sides into target lists with getTargets, edit a copy
 * and rebuild with create. A one-target list comes back as that target itself, so a proxy holds
 * two or more targets. The proxy implements the first fm interface found on the first argument's
 * class or its superclasses.
 */
package fm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Multicast callbacks with the meaning of C# delegates. combine(a, b) gives one callback of the
 * same type that invokes the targets of a, then those of b (a function returns the last
 * result). remove(a, b) takes the last run of b's targets out of a. Null is the empty list.
 */
public class Delegate
{
    public static <T> T combine(T a, T b)
    {
        if (a == null)
        {
            return b;
        }
        if (b == null)
        {
            return a;
        }
        ArrayList<Object> targets = new ArrayList<Object>(getTargets(a));
        targets.addAll(getTargets(b));
        return create(a, targets);
    }

    public static <T> T remove(T source, T value)
    {
        if (source == null || value == null)
        {
            return source;
        }
        ArrayList<Object> targets = new ArrayList<Object>(getTargets(source));
        List<Object> removed = getTargets(value);
        // Finds the last occurrence of value's targets as a contiguous run, compared with equals.
        // For source [x, y, x] and value x, it removes the third entry and leaves [x, y].
        int index = Collections.lastIndexOfSubList(targets, removed);
        if (index < 0)
        {
            return source;
        }
        // Removing at the same index repeatedly deletes the whole run, because the later items
        // shift down each time.
        for (int i = 0; i < removed.size(); i++)
        {
            targets.remove(index);
        }
        // Removing every target gives null, the empty delegate.
        if (targets.size() == 0)
        {
            return null;
        }
        return create(source, targets);
    }

    private static List<Object> getTargets(Object callback)
    {
        // Only proxies built here are unpacked. Any other callback, proxy or not, counts as one
        // target, which keeps nesting flat.
        if (Proxy.isProxyClass(callback.getClass()) && Proxy.getInvocationHandler(callback) instanceof Multicast)
        {
            return ((Multicast)Proxy.getInvocationHandler(callback)).targets;
        }
        return Collections.singletonList(callback);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(T sample, List<Object> targets)
    {
        if (targets.size() == 1)
        {
            return (T)targets.get(0);
        }
        // The interface comes from the sample, which is the first argument of combine or the
        // source of remove.
        Class<?> type = getCallbackType(sample.getClass());
        if (type == null)
        {
            throw new IllegalArgumentException("Only callback interfaces can be combined.");
        }
        // The proxy is defined in the interface's class loader, so it can implement that
        // interface.
        return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Multicast(targets));
    }

    private static Class<?> getCallbackType(Class<?> cls)
    {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                // Takes the first interface whose name starts with "fm.", in declaration order,
                // searching the class before its superclasses.
                if (i.getName().startsWith("fm."))
                {
                    return i;
                }
            }
        }
        return null;
    }

    private static class Multicast implements InvocationHandler
    {
        final List<Object> targets;

        Multicast(List<Object> targets)
        {
            // The handler keeps its own unmodifiable copy, so later changes to the caller's list
            // do not reach the proxy, and getTargets can hand the list out as it is.
            this.targets = Collections.unmodifiableList(new ArrayList<Object>(targets));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            // The proxy answers Object methods itself instead of forwarding them: equals is
            // identity, hashCode is the identity hash, and toString lists the targets.
            if (method.getDeclaringClass() == Object.class)
            {
                if (method.getName().equals("equals"))
                {
                    return proxy == args[0];
                }
                if (method.getName().equals("hashCode"))
                {
                    return System.identityHashCode(proxy);
                }
                return "Delegate" + targets;
            }
            Object result = null;
            for (Object target : targets)
            {
                try
                {
                    // Each target runs in order on the same arguments; a function's result is the
                    // last target's result.
                    result = method.invoke(target, args);
                }
                catch (InvocationTargetException ex)
                {
                    // Rethrows the target's own exception, so a failure stops the remaining
                    // targets and reaches the caller unwrapped.
                    throw ex.getCause();
                }
            }
            return result;
        }
    }
}
