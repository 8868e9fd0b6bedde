/*
 * Provides the shared frame for document viewers. It keeps the screen on, restores the saved
 * brightness, and draws a title bar and a brightness slider above content that a subclass supplies
 * for the intent's data URI. currentBrightness is Compose state, so each setBrightness call moves
 * the slider, sets the window brightness and saves the value through BrightnessStore. onCreate
 * must run before setBrightness, because the store is created there.
 */
package su.elletia.brightlist.viewer

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import su.elletia.brightlist.data.BrightnessStore
import su.elletia.brightlist.ui.theme.BrightListTheme

/**
 * Базовая activity просмотра: держит экран включённым, загружает яркость из
 * [BrightnessStore] и применяет её к [WindowManager.LayoutParams.screenBrightness].
 */
abstract class BaseViewerActivity : ComponentActivity() {

    /**
     * Assigned in onCreate, so calling setBrightness before then throws because this lateinit is
     * still unset.
     */
    private lateinit var brightnessStore: BrightnessStore

    /**
     * Holds the slider value (0.02..1), not the window brightness, and writing it recomposes the
     * slider.
     */
    var currentBrightness by mutableFloatStateOf(BrightnessStore.DEFAULT_BRIGHTNESS)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        brightnessStore = BrightnessStore(this)
        // Applies the restored value at once so the window brightness matches the slider from the
        // start.
        currentBrightness = brightnessStore.getBrightness()
        applyWindowBrightness(currentBrightness)
    }

    /**
     * Устанавливает user-facing значение слайдера 0..1, сохраняет его и мгновенно применяет к окну.
     *
     * В window.attributes.screenBrightness используется perceptual-cubic
     * мапинг (slider^3).
     */
    fun setBrightness(value: Float) {
        // Keeps the value within the slider's range: for example, 0 becomes 0.02 and 1.5 becomes
        // 1.
        val clamped = value.coerceIn(MIN_BRIGHTNESS, 1f)
        currentBrightness = clamped
        applyWindowBrightness(clamped)
        // Each slider drag step reaches this call, so every intermediate value is also written to
        // the store.
        brightnessStore.setBrightness(clamped)
    }

    /**
     * Shows the frame both viewers share: the title from [EXTRA_TITLE], the brightness slider, and
     * [content] for the document URI below them.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    protected fun setViewerContent(content: @Composable (Uri) -> Unit) = setContent {
        BrightListTheme {
            Scaffold(
                topBar = {
                    TopAppBar(title = {
                        Text(intent.getStringExtra(EXTRA_TITLE).orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    })
                },
            ) { padding ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    Slider(
                        value = currentBrightness,
                        onValueChange = ::setBrightness,
                        valueRange = MIN_BRIGHTNESS..1f,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                    content(intent.data!!)
                }
            }
        }
    }

    private fun applyWindowBrightness(value: Float) {
        val layoutParams = window.attributes
        layoutParams.screenBrightness = toPerceptualBrightness(value)
        // Assigning the attributes back makes the window pick up the new brightness, because
        // editing the returned object alone does not apply it.
        window.attributes = layoutParams
    }

    companion object {
        /**
         * Lower bound for both the slider and the stored value, so the slider never reaches zero.
         */
        const val MIN_BRIGHTNESS = 0.02f

        /**
         * Example: slider 0.5 gives 0.125, slider 0.2 gives 0.008, which is raised to the 0.01
         * floor, and slider 1 stays 1.
         */
        private fun toPerceptualBrightness(userValue: Float): Float {
            val clamped = userValue.coerceIn(MIN_BRIGHTNESS, 1f)
            // Cubic curve: low slider values map to a dim window brightness.
            return (clamped * clamped * clamped).coerceIn(0.01f, 1f)
        }
    }
}
