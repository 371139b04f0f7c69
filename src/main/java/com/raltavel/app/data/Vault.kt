package com.raltavel.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.flow.MutableStateFlow

import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory

/**
 * The member's private key, unlocked with its passphrase and held in memory
 * to decrypt notes.
 */
class Vault(
    // Where the app can keep a copy of the key on this device. Optional, so the
    // Vault still works without one.
    private val keeper: KeyKeeper? = null
) {

    /**
     * Keyed by key ID so decrypt can match message parts by recipient. Empty means locked.
     */
    private var keys: Map<Long, PGPPrivateKey> = emptyMap()

    /** True once the key is unlocked and ready to open notes. */
    val unlocked = MutableStateFlow(false)

    /** True once a copy of the key is kept on this device. */
    val keptHere = MutableStateFlow(keeper?.exists() == true)

    /** True when the device still holds the key but needs its passphrase again. */
    val needsPassphrase = MutableStateFlow(false)

    /**
     * Assemble the member's private key from its armored copy and its passphrase.
     * If [keepFor] names the address the key belongs to, a copy is also kept
     * on this device.
     */
    @Throws(IOException::class, PGPException::class)
    fun unlock(armoredPrivateKey: String, passphrase: String, keepFor: String? = null) {
        // Takes armored or binary input.
        val input = PGPUtil.getDecoderStream(
            armoredPrivateKey.trim().toByteArray().inputStream()
        )
        val ring = PGPSecretKeyRingCollection(input, BcKeyFingerprintCalculator())

        val digest = BcPGPDigestCalculatorProvider()
        // One passphrase must open every secret key in the ring.
        val unlockKey = BcPBESecretKeyDecryptorBuilder(digest).build(passphrase.toCharArray())

        val found = mutableMapOf<Long, PGPPrivateKey>()
        for (keyRing in ring) {
            for (key in keyRing.secretKeys) {
                // A wrong passphrase throws here, before keys is touched, so a failed unlock
                // leaves the earlier keys and flags as they were.
                found[key.keyID] = key.extractPrivateKey(unlockKey)
            }
        }
        // A ring with no secret keys fails here, also before any state changes.
        require(found.isNotEmpty()) { "no key" }
        keys = found
        unlocked.value = true
        needsPassphrase.value = false
        // Kept only after the key has actually opened, so a wrong attempt never
        // keeps anything.
        if (!keepFor.isNullOrBlank()) keep(keepFor, armoredPrivateKey)
    }

    /**
     * Keep a copy of the key on this device. Best effort: if saving fails,
     * the key is simply not kept.
     */
    fun keep(email: String, armoredPrivateKey: String) {
        // Without a keeper nothing is saved and keptHere stays as it was.
        val kept = keeper ?: return
        try {
            kept.save(email, armoredPrivateKey.trim())
            keptHere.value = true
        } catch (_: Exception) {
        }
    }

    /** The key this device keeps, or null if none is kept. */
    fun keptKey(email: String): String? = keeper?.load(email)

    /** How [restore] resolved. */
    enum class Restore { Unlocked, NeedsPassphrase, None }

    /**
     * Unlock from the copy this device keeps, with an empty passphrase. If that
     * fails, the app is left asking for the passphrase. It never clears the key.
     */
    fun restore(email: String): Restore {
        val kept = keeper?.load(email) ?: run {
            // With no kept copy there is nothing to ask a passphrase for.
            needsPassphrase.value = false
            return Restore.None
        }
        return try {
            // keepFor is left null, so restoring never saves the copy again.
            unlock(kept, "")
            Restore.Unlocked
        } catch (_: Exception) {
            // The keys in memory are left as they were.
            needsPassphrase.value = true
            Restore.NeedsPassphrase
        }
    }

    /** Remove the key this device keeps and lock. */
    fun forgetKept() {
        // The kept copy goes first, then the keys in memory.
        keeper?.clear()
        keptHere.value = false
        needsPassphrase.value = false
        lock()
    }

    /** Clear the key from memory and lock. */
    fun lock() {
        keys = emptyMap()
        unlocked.value = false
    }

    /**
     * Decrypts to a UTF-8 string. Throws "locked" when no key is unlocked.
     */
    fun text(armored: ByteArray): String {
        val out = ByteArrayOutputStream()
        decrypt(armored.inputStream(), out)
        // Normalize CRLF line endings to LF.
        return out.toByteArray().toString(Charsets.UTF_8).replace("\r\n", "\n")
    }

    /** Decrypt an encrypted message to [out]. Takes the armored header off first. */
    fun decrypt(input: InputStream, out: OutputStream) {
        check(keys.isNotEmpty()) { "locked" }

        val factory = PGPObjectFactory(
            PGPUtil.getDecoderStream(input), BcKeyFingerprintCalculator()
        )
        var first = factory.nextObject()
        // One leading object that is not the encrypted list is skipped. If the next one is not the
        // list either, the cast below fails.
        if (first !is PGPEncryptedDataList) first = factory.nextObject()
        val encrypted = first as? PGPEncryptedDataList
            ?: throw IllegalArgumentException("not an encrypted message")

        // Find a message part this member can open, and open it with their key.
        var matched: Pair<PGPPublicKeyEncryptedData, PGPPrivateKey>? = null
        for (part in encrypted) {
            val keyed = part as? PGPPublicKeyEncryptedData ?: continue
            // Parts for other recipients are skipped. The first part that matches a held key is
            // used.
            val key = keys[keyed.keyID] ?: continue
            matched = keyed to key
            break
        }
        val (publicKeyData, privateKey) = matched
            ?: throw IllegalArgumentException("not for this key")
        // Only messages that carry an integrity check are opened.
        if (!publicKeyData.isIntegrityProtected)
            throw IllegalStateException("the data has no integrity check")

        val data = publicKeyData.getDataStream(BcPublicKeyDataDecryptorFactory(privateKey))
        var inner = PGPObjectFactory(data, BcKeyFingerprintCalculator())
        // Compressed layers are unwrapped one by one and other objects are passed over until the
        // first literal data, which ends the loop.
        while (true) {
            when (val obj = inner.nextObject()) {
                is PGPCompressedData ->
                    inner = PGPObjectFactory(obj.getDataStream(), BcKeyFingerprintCalculator())
                is PGPLiteralData -> {
                    obj.inputStream.use { it.copyTo(out) }
                    break
                }
                // The stream ended without any literal data.
                null -> throw IllegalArgumentException("no data")
                else -> {}
            }
        }
        // A failed integrity check means the data was altered, so refuse it.
        if (!publicKeyData.verify())
            // The check covers the whole stream, so it can run only after the literal data is
            // read. By then the text has already been written to [out].
            throw IllegalStateException("the data was altered")
    }
}
