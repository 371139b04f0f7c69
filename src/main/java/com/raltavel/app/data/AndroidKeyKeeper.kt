package com.raltavel.app.data

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Keeps the armored private key per email in the app's private files, sealed by [KeyBox] with a
 * key that never leaves the Android Keystore.
 */
class AndroidKeyKeeper(context: Context) : KeyKeeper {
    private val dir = File(context.filesDir, "keys")

    /** Callers name the account by its address or by the signed-in label "Name (address)". */
    private fun fileOf(email: String): File {
        val address = LABEL.find(email.trim())?.groupValues?.get(1) ?: email
        val hash = MessageDigest.getInstance("SHA-256").digest(address.trim().lowercase().toByteArray())
        return File(dir, hash.joinToString("") { "%02x".format(it) } + ".key")
    }

    override fun exists(): Boolean = dir.listFiles()?.any { it.name.endsWith(".key") } == true

    override fun save(email: String, armored: String) {
        dir.mkdirs()
        fileOf(email).writeBytes(KeyBox.seal(armored.toByteArray()))
    }

    override fun load(email: String): String? {
        val f = fileOf(email)
        if (!f.isFile) return null
        return try { KeyBox.open(f.readBytes()).toString(Charsets.UTF_8) } catch (_: Exception) { null }
    }

    override fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    private companion object {
        val LABEL = Regex("\\(([^()\\s]+@[^()\\s]+)\\)$")
    }
}
