/*
 * Creates each startup initializer named in component metadata once per StartupInitializer,
 * running its declared dependencies first and caching each create() result by class. getInstance
 * hands out one shared instance. discoverAndInitialize reads the metadata bundle, records
 * Initializer classes in mDiscovered, then walks them through doInitialize. doInitialize recurses
 * into dependencies and shares one in-progress set to catch cycles. Because mInitialized is shared
 * by all calls, a class reached both directly and as a dependency is created only once, and any
 * failure reaches the caller as StartupFailure.
 */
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
 * Process-wide holder for startup initializers. Map mInitialized caches each created result by
 * class; set mDiscovered holds the classes discovered from metadata.
 */
public final class StartupInitializer {
    /**
     * Used only in getInstance to guard the creation of sInstance.
     */
    public static final Object sLock = new Object();
    public static volatile StartupInitializer sInstance;
    public final Context mContext;
    /**
     * Grows with each discoverAndInitialize call and is never cleared, so a later call walks
     * earlier classes again; those are found in mInitialized and not recreated.
     */
    public final HashSet mDiscovered;
    /**
     * Maps class to its create() result; containsKey is checked rather than the value, so a class
     * whose create() returned null is still never created again.
     */
    public final HashMap mInitialized;

    /**
     * Keeps only the application context, so the shared instance never holds a shorter-lived
     * context.
     */
    public StartupInitializer(Context context) {
        this.mContext = context.getApplicationContext();
        this.mDiscovered = new HashSet();
        this.mInitialized = new HashMap();
    }

    /**
     * Double-checked locking; sInstance is volatile so other threads never see a partly built
     * instance.
     */
    public static StartupInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    // The context passed on the very first call decides the instance; contexts
                    // passed later are ignored.
                    sInstance = new StartupInitializer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Null bundle does nothing. Only keys whose value equals the androidx_startup string are
     * loaded, and classes that are not Initializers are skipped silently.
     */
    public final void discoverAndInitialize(Bundle bundle) {
        String startup = this.mContext.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet initializing = new HashSet();
                for (String key : bundle.keySet()) {
                    if (startup.equals(bundle.getString(key, null))) {
                        // The key must be a fully qualified class name. Discovery finishes before
                        // any initializer runs, so one unknown name aborts the whole pass with
                        // nothing created.
                        Class<?> cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.mDiscovered.add(cls);
                        }
                    }
                }
                Iterator it = this.mDiscovered.iterator();
                while (it.hasNext()) {
                    // One in-progress set spans all roots, and classes already in mInitialized are
                    // reused rather than recreated.
                    doInitialize((Class) it.next(), initializing);
                }
            } catch (ClassNotFoundException ex) {
                throw new StartupFailure(ex);
            }
        }
    }

    /**
     * initializing holds classes still being created on the current chain. Dependencies are
     * created before create() runs.
     */
    public final Object doInitialize(Class cls, HashSet initializing) {
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            // A class that is still being initialized further up the chain means a dependency cycle.
            if (initializing.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
            }
            Object obj;
            HashMap hashMap = this.mInitialized;
            if (!hashMap.containsKey(cls)) {
                // Added before the dependencies are walked so that a path leading back here hits
                // the cycle check: if A depends on B and B on A, initializing is {A}, then {A, B},
                // and B's dependency A is found in it.
                initializing.add(cls);
                try {
                    // Needs a no-argument constructor; without one, reflection throws and the
                    // catch below wraps it.
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor().newInstance();
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> dependency : dependencies) {
                            // Dependencies already in the cache are skipped, and the recursive
                            // result is discarded because only the cache entry matters.
                            if (!hashMap.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    Object result = initializer.create(this.mContext);
                    // Removed only after create succeeds. Any failure, including a nested cycle
                    // error, reaches the caller wrapped in StartupFailure.
                    initializing.remove(cls);
                    hashMap.put(cls, result);
                    obj = result;
                } catch (Throwable t) {
                    // Each level wraps again, so a failure two dependencies deep arrives as a
                    // StartupFailure around a StartupFailure around the original cause, and every
                    // class on the chain stays uncreated.
                    throw new StartupFailure(t);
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
