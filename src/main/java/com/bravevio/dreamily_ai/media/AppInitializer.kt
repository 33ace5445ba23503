/*
 * Keeps two flags and recomputes AppCompat's default night mode after either one changes.
 * followSystem outranks darkMode.
 */
package com.bravevio.dreamily_ai.media

import androidx.appcompat.app.AppCompatDelegate

/** The app-wide night mode: follow the system, or dark, or light. */
object AppInitializer {
    /**
     * Starts true, so setDarkMode changes nothing visible until setFollowSystem(false).
     */
    private var followSystem = true
    private var darkMode = false

    fun setFollowSystem(follow: Boolean) {
        followSystem = follow
        applyNightMode()
    }

    fun setDarkMode(dark: Boolean) {
        darkMode = dark
        applyNightMode()
    }

    private fun applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(
            when {
                followSystem -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                darkMode -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_NO
            }
        )
    }
}
