package app.holder

import androidx.datastore.preferences.protobuf.h_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateRegistry
import androidx.lifecycle.a1_2
import androidx.lifecycle.i_2
import androidx.lifecycle.t0_2
import androidx.lifecycle.v0_2
import androidx.lifecycle.w0_2
import androidx.lifecycle.z0_2
import extras.EmptyExtras
import extras.Extras
import extras.MutableExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewModelTest {
    class Model : v0_2()

    class Other : v0_2()

    /** Records the extras each model is made with. */
    private class RecordingFactory : h_2() {
        val extras = ArrayList<Map<Any, Any?>>()

        override fun <T : v0_2> p(modelClass: Class<T>, extras: Extras): T {
            this.extras += HashMap(extras.map)
            return b(modelClass)
        }
    }

    private class Owner : a1_2, i_2 {
        val store = z0_2()

        override fun f() = store

        override fun c() = MutableExtras(EmptyExtras.INSTANCE).apply { map["origin"] = "owner" }
    }

    @Test
    fun getOrCreateMakesTheModelOnceWithTheOwnersExtras() {
        val owner = Owner()
        val factory = RecordingFactory()
        val holder = TaggedHolder(owner, factory)
        val model = holder.getOrCreateViewModel(Model::class.java, "key")
        assertSame(model, holder.getOrCreateViewModel(Model::class.java, "key"))
        assertSame(model, owner.store.a["key"])
        assertEquals(listOf(mapOf("origin" to "owner", w0_2.y to "key")), factory.extras)
    }

    @Test
    fun anotherClassReplacesAndClearsTheOldModel() {
        val store = z0_2()
        val holder = TaggedHolder(store, h_2())
        val old = holder.getOrCreateViewModel(Model::class.java, "key")
        val replacement = holder.getOrCreateViewModel(Other::class.java, "key")
        assertTrue(old.cleared)
        assertFalse(replacement.cleared)
        assertTrue(replacement is Other)
        assertSame(replacement, store.a["key"])
    }

    @Test
    fun reusedModelIsAttachedToTheFactoryRegistryOnce() {
        val registry = SavedStateRegistry()
        val lifecycle = Lifecycle()
        val holder = TaggedHolder(z0_2(), t0_2(lifecycle, registry))
        val model = holder.getOrCreateViewModel(Model::class.java, "key")
        assertTrue(registry.attached.isEmpty())
        holder.getOrCreateViewModel(Model::class.java, "key")
        holder.getOrCreateViewModel(Model::class.java, "key")
        assertEquals(mapOf(model to lifecycle), registry.attached)
        val withoutLifecycle = TaggedHolder(z0_2(), t0_2(null, null))
        val plain = withoutLifecycle.getOrCreateViewModel(Model::class.java, "key")
        assertSame(plain, withoutLifecycle.getOrCreateViewModel(Model::class.java, "key"))
    }
}
