/*
 * Shared colours for composables, read during composition.
 */
package com.weldaza.fma.core.compose.theme

import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AppColors {
    @Composable
    fun secondaryTextColor() = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.medium)

    /**
     * LocationPickerTest compares drawn pixels to exactly this value to find a favorite's heart.
     */
    @Composable
    fun favoriteColor() = Color(0xFFD32F2F)
}
