/*
 * Stores and reads Java-serialized objects in the app's private files directory, one file per type
 * and key.
 */
package com.norvario.core.transactions

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Keeps serializable values on disk by type and key. */
class TransactionCoordinator(private val context: Context) {
    /**
     * For type "blog" and a key whose hashCode is 42, the file is blog-42.cache.
     */
    private fun file(type: String, key: String) = File(context.filesDir, "$type-${key.hashCode()}.cache")

    fun cache(type: String, key: String, value: Any) {
        ObjectOutputStream(file(type, key).outputStream()).use { it.writeObject(value) }
    }

    /**
     * Null when nothing was cached; the caller casts the result.
     */
    fun load(type: String, key: String): Any? = file(type, key).takeIf { it.exists() }
        ?.let { f -> ObjectInputStream(f.inputStream()).use { it.readObject() } }
}
