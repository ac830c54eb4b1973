/*
 * Returns a reflective constructor, or null; lookup failures surface as the declared exceptions.
 */
package loader

import java.lang.reflect.Constructor

fun interface ExtensionConstructorSupplier {
    @Throws(ClassNotFoundException::class, NoSuchMethodException::class)
    fun getConstructor(): Constructor<*>?
}
