/*
 * Gives the running app's package name from whatever Context is passed.
 */
package com.bravevio.dreamily_ai.media

import android.content.Context

object AppInfo {
    fun getPackageName(context: Context): String = context.packageName
}
