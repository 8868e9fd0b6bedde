/*
 * Persists one Float in private SharedPreferences, returning DEFAULT_BRIGHTNESS of 0.5 until
 * something is saved; setBrightness writes asynchronously through apply.
 */
package su.elletia.brightlist.data

import android.content.Context

/** Сохранённая яркость чтения, запоминается между запусками. */
class BrightnessStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBrightness(): Float = prefs.getFloat(KEY_BRIGHTNESS, DEFAULT_BRIGHTNESS)

    fun setBrightness(value: Float) {
        prefs.edit().putFloat(KEY_BRIGHTNESS, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "brightlist_brightness"
        private const val KEY_BRIGHTNESS = "value"
        const val DEFAULT_BRIGHTNESS = 0.5f
    }
}
