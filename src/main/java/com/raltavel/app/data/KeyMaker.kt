package com.raltavel.app.data

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair

/** Makes the member's OpenPGP key pair on this phone. */
object KeyMaker {
    /** Both halves armored; the private half is protected by the passphrase. */
    class Keys(val publicKey: String, val privateKey: String)

    fun makeKeys(name: String, email: String, passphrase: String): Keys {
        val random = SecureRandom()
        val rsa = RSAKeyPairGenerator().apply {
            init(RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), random, 3072, 80))
        }
        val now = Date()
        val master = BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), now)
        val sub = BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), now)
        val digests = BcPGPDigestCalculatorProvider()
        val masterFlags = PGPSignatureSubpacketGenerator().apply {
            setKeyFlags(false, KeyFlags.SIGN_DATA or KeyFlags.CERTIFY_OTHER)
        }
        val subFlags = PGPSignatureSubpacketGenerator().apply {
            setKeyFlags(false, KeyFlags.ENCRYPT_COMMS or KeyFlags.ENCRYPT_STORAGE)
        }
        val protector = BcPBESecretKeyEncryptorBuilder(
            SymmetricKeyAlgorithmTags.AES_256, digests.get(HashAlgorithmTags.SHA256),
        ).setSecureRandom(random).build(passphrase.toCharArray())
        val rings = PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION, master, "$name <$email>",
            digests.get(HashAlgorithmTags.SHA1), masterFlags.generate(), null,
            BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), protector,
        )
        rings.addSubKey(sub, subFlags.generate(), null)
        return Keys(armor(rings.generatePublicKeyRing().encoded), armor(rings.generateSecretKeyRing().encoded))
    }

    internal fun armor(bytes: ByteArray): String {
        val out = ByteArrayOutputStream()
        ArmoredOutputStream(out).use { it.write(bytes) }
        return out.toString("UTF-8")
    }
}
