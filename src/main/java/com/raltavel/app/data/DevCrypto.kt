package com.raltavel.app.data

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator

/** Encryption of meetings recorded on this phone: one AES key per meeting, sealed to the member. */
object DevCrypto {
    /** [wrapped] is [aes] encrypted to the member's OpenPGP key, so only the private key opens it. */
    class MeetingKey(val scheme: String, val wrapped: String, val check: String, val aes: SecretKeySpec)

    private val random = SecureRandom()

    fun newKey(armoredPublicKey: String): MeetingKey {
        val raw = ByteArray(32).also { random.nextBytes(it) }
        val check = hex(MessageDigest.getInstance("SHA-256").digest(raw)).take(16)
        return MeetingKey("openpgp+aes-256-gcm", encryptTo(armoredPublicKey, raw), check, SecretKeySpec(raw, "AES"))
    }

    /** IV followed by AES-GCM ciphertext; the session and seq are bound in as associated data. */
    fun encryptPiece(key: SecretKeySpec, session: String, seq: Int, bytes: ByteArray): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        c.updateAAD("$session/$seq".toByteArray())
        return iv + c.doFinal(bytes)
    }

    /** The primary key's fingerprint in hex. */
    fun fingerprint(armoredPublicKey: String): String = hex(publicRings(armoredPublicKey).first().publicKey.fingerprint)

    /** The armored public half of an armored private key, or null when it is not one. */
    fun publicOf(armoredPrivateKey: String): String? = try {
        val rings = PGPSecretKeyRingCollection(
            PGPUtil.getDecoderStream(armoredPrivateKey.trim().toByteArray().inputStream()), BcKeyFingerprintCalculator(),
        )
        val ring = rings.keyRings.next()
        KeyMaker.armor(PGPPublicKeyRing(ring.publicKeys.asSequence().toList()).encoded)
    } catch (_: Exception) {
        null
    }

    /** An armored OpenPGP message with integrity protection holding [data] for the key's owner. */
    fun encryptTo(armoredPublicKey: String, data: ByteArray): String {
        val keys = publicRings(armoredPublicKey).flatMap { it.publicKeys.asSequence().toList() }
        val key: PGPPublicKey = keys.firstOrNull { it.isEncryptionKey && !it.isMasterKey }
            ?: keys.first { it.isEncryptionKey }
        val gen = PGPEncryptedDataGenerator(
            BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                .setWithIntegrityPacket(true).setSecureRandom(random),
        )
        gen.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(key))
        val out = ByteArrayOutputStream()
        ArmoredOutputStream(out).use { armored ->
            gen.open(armored, ByteArray(1 shl 12)).use { sealed ->
                PGPLiteralDataGenerator().open(sealed, PGPLiteralData.BINARY, "", data.size.toLong(), Date())
                    .use { it.write(data) }
            }
        }
        return out.toString("UTF-8")
    }

    private fun publicRings(armored: String): List<PGPPublicKeyRing> =
        PGPPublicKeyRingCollection(
            PGPUtil.getDecoderStream(armored.trim().toByteArray().inputStream()), BcKeyFingerprintCalculator(),
        ).keyRings.asSequence().toList()

    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
}
