package com.norvario.core.utility

import java.io.Serializable

/** A serializable name and value. */
data class SerialPair(val first: String, val second: Any?) : Serializable

/** The arguments of an OCVFragment, looked up by name. */
class OCVArgs(vararg pairs: SerialPair) : Serializable {
    private val values = HashMap(pairs.associate { it.first to it.second })

    operator fun get(key: String): Any? = values[key]
}
