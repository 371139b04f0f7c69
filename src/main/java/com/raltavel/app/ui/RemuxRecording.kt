package com.raltavel.app.ui

import java.io.File

// Remux the downloaded recording into an MP4 on disk.
suspend fun remuxRecording(target: File, mp4: File): Boolean = Remux.toMp4(target, mp4)
