package com.raltavel.app.ui

import com.raltavel.app.AppGraph
import com.raltavel.app.data.Vault
import java.io.File
import java.io.FileOutputStream

// Download the recording into `target`, decrypting it on the way if it is encrypted.
// Returns false on download/decrypt failure.
suspend fun downloadRecording(target: File, graph: AppGraph, id: String, encrypted: Boolean, vault: Vault): Boolean =
    try {
        // The target is created or truncated before streaming. On any exception a partial file may
        // remain and false is returned.
        FileOutputStream(target).use { out ->
            graph.dashApi.stream("recording", id) { ins ->
                if (encrypted) vault.decrypt(ins, out) else ins.copyTo(out)
                true
            }
        }
    } catch (_: Exception) { false }
