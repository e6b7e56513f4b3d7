package model

import entity.PickerLocation

/** A location in the picker's list, and whether it is the selected one. */
data class LocationItem(val location: PickerLocation, val isSelected: Boolean) {
    fun name() = location.name
    fun address() = location.address
    fun isFavorite() = location.isFavorite
}
