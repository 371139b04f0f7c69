package com.raltavel.app.data

/** The discussion and custom settings for notes. */
data class NotesPrefs(val discussion: Boolean, val custom: Boolean)
