/*
 * A studio the picker shows; it is Serializable so it can travel as an intent extra.
 */
package entity

import java.io.Serializable

data class PickerLocation(
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val isFavorite: Boolean,
) : Serializable
