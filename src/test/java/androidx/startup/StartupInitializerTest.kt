/*
 * Exercises StartupInitializer under Robolectric with four small initializers. First and Second
 * form a dependency chain, while CycleA and CycleB depend on each other. The tests check the order
 * in which dependencies are created, the caching of results, and how a cycle fails.
 */
package androidx.startup

import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.lansarex.romtool.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupInitializerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun discoveryCreatesDependenciesFirstAndCachesResults() {
        created.clear()
        val startup = StartupInitializer(context)
        val bundle = Bundle().apply {
            // Only Second is named in the bundle, so First can only be created through Second's
            // dependencies.
            putString(Second::class.java.name, context.getString(R.string.androidx_startup))
            // Only keys whose value is the androidx_startup text are loaded.
            putString(CycleA::class.java.name, "other")
        }
        startup.discoverAndInitialize(bundle)
        // First comes before Second, so the dependency was created first. CycleA was not loaded,
        // because no cycle failure was thrown.
        assertEquals(listOf("First", "Second"), created)
        val second = startup.mInitialized[Second::class.java]
        // A second doInitialize returns the instance cached in mInitialized, and the list of
        // created names is unchanged, so create did not run again.
        assertSame(second, startup.doInitialize(Second::class.java, HashSet<Any>()))
        assertEquals(listOf("First", "Second"), created)
    }

    @Test
    fun dependencyCycleThrowsStartupFailure() {
        val failure = assertThrows(StartupFailure::class.java) { StartupInitializer(context).doInitialize(CycleA::class.java, HashSet<Any>()) }
        var cause: Throwable? = failure
        // The failure may be wrapped in several StartupFailure layers; the loop unwraps them down
        // to the first cause of another type.
        while (cause is StartupFailure) cause = cause.cause
        assertEquals(IllegalStateException::class.java, cause?.javaClass)
    }

    class First : Initializer<String> {
        override fun create(context: Context): String = "First".also { created += it }
        override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
    }

    class Second : Initializer<String> {
        override fun create(context: Context): String = "Second".also { created += it }
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(First::class.java)
    }

    class CycleA : Initializer<Unit> {
        override fun create(context: Context) = Unit
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleB::class.java)
    }

    class CycleB : Initializer<Unit> {
        override fun create(context: Context) = Unit
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleA::class.java)
    }

    companion object {
        /**
         * Shared by every initializer instance and both tests; only the clear at the start of the
         * first test resets it.
         */
        val created = mutableListOf<String>()
    }
}
