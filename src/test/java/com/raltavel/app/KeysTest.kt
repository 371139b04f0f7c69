/*
 * Drives sign-up, sign-in and the Account tab's key card through the real app against the stub
 * server, and checks the piece cipher and the key wrapping directly. The UI tests go through
 * Driver, which reads the stub's sent codes and accounts to fill in forms and to check what the
 * server kept. The app graph gives the vault's and prefs' state. The last test uses no screen: it
 * seals a piece with DevCrypto and opens it with a plain AES/GCM cipher and the Vault.
 */
package com.raltavel.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.raltavel.app.data.DevCrypto
import com.raltavel.app.data.KeyMaker
import com.raltavel.app.data.Vault
import java.io.ByteArrayOutputStream
import java.io.File
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3 (sign up) and 22 (your key), and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class KeysTest {
    /**
     * Order 0 makes the stub the outer rule, so it is running before the compose rule launches the
     * activity and is still up while that rule tears the activity down.
     */
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val compose = appRule()
    private val app = Driver(compose, server)

    /**
     * Walks the sign-up form to the details step and fills it in, stopping before Create account
     * so each test decides what happens at submit; the code is the one the stub recorded as sent
     * to that address.
     */
    private fun signUpDetails(email: String) {
        app.tap("New here? Create an account")
        app.type("Email", email)
        app.tap("Send code")
        app.waitFor("Check your email")
        app.type("6-digit code", server.stub.sentCodes.getValue(email))
        app.tap("Confirm")
        app.waitFor("About you")
        app.type("First name", "Grace")
        app.type("Last name", "Hopper")
        app.type("Key password", "correct horse")
    }

    @Test
    fun signUpKeepsThePrivateKeyAndSignInAsksForItsPassphrase() {
        signUpDetails("grace@example.com")
        // No key is made without its password.
        app.type("Key password", "")
        // onNode expects exactly one match, so this also checks that a single Create account
        // button is on screen.
        compose.onNode(hasText("Create account") and hasClickAction()).assertIsNotEnabled()
        app.type("Key password", "correct horse")
        app.tap("Create account")
        app.waitFor("Your account is activated", 60_000)
        val account = server.stub.accounts.getValue("grace@example.com")
        assertTrue(account.publicKey.contains("BEGIN PGP PUBLIC KEY BLOCK"))
        // The key the app kept locally must be the one the server received, compared by
        // fingerprint.
        assertEquals(DevCrypto.fingerprint(account.publicKey), DevCrypto.fingerprint(app.graph.prefs.publicKey("grace@example.com")!!))
        app.signIn("grace@example.com")
        // The kept key has a passphrase, so the vault waits for it.
        assertTrue(app.graph.vault.keptHere.value)
        assertTrue(app.graph.vault.needsPassphrase.value)
        assertFalse(app.graph.vault.unlocked.value)
    }

    @Test
    fun staleSignUpTicketGoesBackToTheEmailStep() {
        signUpDetails("late@example.com")
        // Expiring the tickets after the code was confirmed makes the final submit fail, and the
        // stub must then hold no account.
        server.stub.expireTickets()
        app.tap("Create account")
        app.waitFor("Your email check expired", 60_000)
        app.waitFor("Your email address")
        assertTrue(server.stub.accounts.isEmpty())
    }

    @Test
    fun keyCardUnlocksLocksExportsAndRemovesTheKey() {
        val keys = KeyMaker.makeKeys("Ada Lovelace", "ada@example.com", "s3cret")
        server.member("ada@example.com", keys.publicKey)
        app.signIn("ada@example.com")
        val vault = app.graph.vault
        app.tapTab("Account")
        app.tap("Unlock with my private key")
        app.waitFor("Load the private key file")
        // A file that is not a key is loaded, then refused on Unlock; the vault stays locked.
        val notAKey = File(compose.activity.cacheDir, "notes.txt").apply { writeText("shopping list") }
        app.tap("Load the private key file")
        app.answerPicker(notAKey)
        app.tap("Unlock")
        app.waitFor("That key or passphrase did not work")
        assertFalse(vault.unlocked.value)
        // The real key with a wrong passphrase is refused the same way.
        val keyFile = File(compose.activity.cacheDir, "key.txt").apply { writeText(keys.privateKey) }
        app.tap("Load the private key file")
        app.answerPicker(keyFile)
        app.type("Passphrase (if your key has one)", "wrong")
        app.tap("Unlock")
        // The refusal from the first attempt is still on screen, so waiting for idle first lets
        // the second attempt run before the message and the locked vault are checked.
        compose.waitForIdle()
        app.waitFor("That key or passphrase did not work")
        assertFalse(vault.unlocked.value)
        app.type("Passphrase (if your key has one)", "s3cret")
        app.tap("Unlock")
        // Unlocked, and kept on this phone for the account.
        compose.waitUntil(30_000) { vault.unlocked.value && vault.keptHere.value }
        app.waitFor("Your private key is unlocked on this phone")
        app.tap("Lock")
        // waitUntil with no timeout uses the compose default of one second.
        compose.waitUntil { !vault.unlocked.value }
        val out = File(compose.activity.cacheDir, "export.txt")
        app.tap("Export my private key file")
        app.answerPicker(out)
        compose.waitUntil { out.length() > 0 }
        // The exported file holds the key text itself; trimming ignores only leading and trailing
        // whitespace.
        assertEquals(keys.privateKey.trim(), out.readText().trim())
        app.waitFor("Private key file saved.")
        app.tap("Remove my key from this phone")
        compose.waitUntil { !vault.keptHere.value }
        compose.onNodeWithText("No private key file is kept on this phone", substring = true).assertExists()
    }

    @Test
    fun aPieceOpensOnlyWithItsOwnSessionAndSeq() {
        val keys = KeyMaker.makeKeys("Ada Lovelace", "ada@example.com", "")
        val key = DevCrypto.newKey(keys.publicKey)
        val sealed = DevCrypto.encryptPiece(key.aes, "S1", 4, "audio".toByteArray())
        // Reads the sealed layout as a 12-byte IV followed by the ciphertext and a 128-bit tag,
        // with "session/seq" as associated data; session S1 and seq 4 give the AAD "S1/4".
        fun open(session: String, seq: Int): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key.aes, GCMParameterSpec(128, sealed, 0, 12))
            updateAAD("$session/$seq".toByteArray())
            doFinal(sealed, 12, sealed.size - 12)
        }
        assertEquals("audio", String(open("S1", 4)))
        for ((session, seq) in listOf("S1" to 5, "S2" to 4)) {
            // The AssertionError is thrown inside the try but is not an AEADBadTagException, so it
            // escapes and fails the test if a wrong session or sequence number decrypts.
            try { open(session, seq); throw AssertionError("opened with $session/$seq") } catch (_: AEADBadTagException) {}
        }
        // The wrapped meeting key opens only with the member's private key.
        val vault = Vault()
        vault.unlock(keys.privateKey, "")
        // The vault decrypts key.wrapped as a stream, and the result must be exactly the raw AES
        // key bytes.
        val unwrapped = ByteArrayOutputStream().also { vault.decrypt(key.wrapped.byteInputStream(), it) }
        assertArrayEquals(key.aes.encoded, unwrapped.toByteArray())
    }
}
