package com.raltavel.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.raltavel.stub.AndroidKeyStoreStub
import com.raltavel.stub.InoteStub
import com.raltavel.stub.StubMeeting
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the stub web API for one test and points the app at it; test-only helpers beside it. */
class StubRule : ExternalResource() {
    lateinit var stub: InoteStub

    override fun before() {
        // The phone is online: its default network has internet.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        AndroidKeyStoreStub.install()
        stub = InoteStub().start()
        System.setProperty("inote.api", stub.base)
        System.setProperty("inote.voice", stub.voiceUrl)
    }

    override fun after() = stub.stop()

    /** A member account as sign-up would leave it. */
    fun member(email: String, publicKey: String = ""): InoteStub.Account =
        InoteStub.Account(email, "Ada", "Lovelace", "", publicKey).also { stub.accounts[email] = it }

    /** Test code alone adds credit (billing answers unpaid). */
    fun addCredit(email: String, micro: Long) {
        stub.accounts.getValue(email).creditMicro += micro
    }

    /** A meeting recorded and processed on the stub; [text] is its spoken text, sentence by sentence. */
    fun meeting(who: InoteStub.Account, text: String, audio: ByteArray = ByteArray(8_334) { it.toByte() }, close: Boolean = true): StubMeeting {
        val body = JSONObject().put("mime", "audio/aac")
        if (who.publicKey.isNotEmpty()) body.put("enc_wrapped_key", "sealed")
        val m = stub.meetings.open(who, body)
        text.split(". ").forEachIndexed { i, s -> m.texts[i] = s }
        if (close) stub.meetings.close(m, audio, 0L)
        return m
    }
}
