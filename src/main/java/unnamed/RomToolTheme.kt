/*
 * Defines the app's dark Material 3 color scheme from AppColors and a theme wrapper that applies
 * it with AppTypography. On a device, the wrapper also paints the status bar with the scheme's
 * background color and requests light status-bar icons to match the dark scheme.
 */
package unnamed

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Every on- color maps to AppColors.text except onSurfaceVariant, which uses textSecondary.
 */
val darkColors = darkColorScheme(
    primary = AppColors.primary,
    onPrimary = AppColors.text,
    secondary = AppColors.secondary,
    onSecondary = AppColors.text,
    tertiary = AppColors.tertiary,
    onTertiary = AppColors.text,
    surface = AppColors.surface,
    onSurface = AppColors.text,
    surfaceVariant = AppColors.surfaceVariant,
    onSurfaceVariant = AppColors.textSecondary,
    outline = AppColors.outline,
    background = AppColors.background,
    onBackground = AppColors.text,
    error = AppColors.error,
    onError = AppColors.text,
)

@Composable
fun RomToolTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // System bars are only styled on a real device, not in the layout preview
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar settings are applied again
        // on every recomposition; the cast requires the view's context to be an Activity.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = darkColors.background.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }
    MaterialTheme(
        colorScheme = darkColors,
        typography = AppTypography.typography,
        content = content
    )
}
