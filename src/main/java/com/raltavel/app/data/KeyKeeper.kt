package com.raltavel.app.data

/** Where this device keeps a copy of the member's armored private key. */
interface KeyKeeper {
    /** True when any key is kept. */
    fun exists(): Boolean

    /** Keeps [armored] for [email], replacing an earlier copy. May throw. */
    fun save(email: String, armored: String)

    /** The key kept for [email], or null. */
    fun load(email: String): String?

    /** Removes every kept key. */
    fun clear()
}
