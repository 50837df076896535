package androidx.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.lansarex.romtool.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide holder for startup initializers. Map a caches each created result by class; set b
 * holds the classes discovered from metadata.
 */
public final class a {
    public static final Object e = new Object();
    public static volatile a d;
    public final Context c;
    public final HashSet b;
    public final HashMap a;

    /**
     * Keeps only the application context, so the shared instance never holds a shorter-lived
     * context.
     */
    public a(Context context) {
        this.c = context.getApplicationContext();
        this.b = new HashSet();
        this.a = new HashMap();
    }

    /**
     * Double-checked locking; d is volatile so other threads never see a partly built instance.
     */
    public static a c(Context context) {
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    d = new a(context);
                }
            }
        }
        return d;
    }

    /**
     * Null bundle does nothing. Only keys whose value equals the androidx_startup string are
     * loaded, and classes that are not Initializers are skipped silently.
     */
    public final void a(Bundle bundle) {
        String string = this.c.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet hashSet = new HashSet();
                for (String key : bundle.keySet()) {
                    if (string.equals(bundle.getString(key, null))) {
                        Class<?> cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.b.add(cls);
                        }
                    }
                }
                Iterator it = this.b.iterator();
                while (it.hasNext()) {
                    // One in-progress set spans all roots, and classes already in map a are reused
                    // rather than recreated.
                    b((Class) it.next(), hashSet);
                }
            } catch (ClassNotFoundException ex) {
                throw new c(ex);
            }
        }
    }

    /**
     * hashSet holds classes still being created on the current chain. Dependencies are created
     * before create() runs.
     */
    public final Object b(Class cls, HashSet hashSet) {
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            // A class that is still being initialized further up the chain means a dependency cycle.
            if (hashSet.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
            }
            Object obj;
            HashMap hashMap = this.a;
            if (!hashMap.containsKey(cls)) {
                hashSet.add(cls);
                try {
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> dependency : dependencies) {
                            if (!hashMap.containsKey(dependency)) {
                                b(dependency, hashSet);
                            }
                        }
                    }
                    Object create = initializer.create(this.c);
                    // Removed only after create succeeds. Any failure, including a nested cycle
                    // error, reaches the caller wrapped in c.
                    hashSet.remove(cls);
                    hashMap.put(cls, create);
                    obj = create;
                } catch (Throwable t) {
                    throw new c(t);
                }
            } else {
                obj = hashMap.get(cls);
            }
            return obj;
        } finally {
            Trace.endSection();
        }
    }
}
