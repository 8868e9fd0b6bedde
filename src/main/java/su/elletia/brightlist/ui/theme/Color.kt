/*
 * Fixed brand colors: the 80 shades feed the dark scheme and the 40 shades the light scheme.
 */
package su.elletia.brightlist.ui.theme

import androidx.compose.ui.graphics.Color

val BrightBlue80 = Color(0xFFA8C7FA)
val BrightBlueGrey80 = Color(0xFFBEC6DC)
val BrightAmber80 = Color(0xFFE6C29C)

val BrightBlue40 = Color(0xFF2E5BA6)
val BrightBlueGrey40 = Color(0xFF4C5A72)
val BrightAmber40 = Color(0xFF7A5324)
