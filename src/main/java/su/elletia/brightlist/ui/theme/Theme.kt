/*
 * Picks the Material 3 color scheme and wraps content in MaterialTheme with that scheme and the
 * shared Typography. On Android 12 (S) and later, with dynamicColor set, colors come from the
 * system's dynamic scheme for the current context. Otherwise darkTheme selects the fixed
 * DarkColors or LightColors built from Color.kt.
 */
package su.elletia.brightlist.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColors = darkColorScheme(
    primary = BrightBlue80,
    secondary = BrightBlueGrey80,
    tertiary = BrightAmber80,
)

private val LightColors = lightColorScheme(
    primary = BrightBlue40,
    secondary = BrightBlueGrey40,
    tertiary = BrightAmber40,
)

@Composable
fun BrightListTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colorScheme: ColorScheme = when {
        // Dynamic color takes priority over the fixed schemes, and darkTheme then only chooses the
        // dark or light dynamic variant.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
