package com.weldaza.fma.feature.location

import action.PickerAction
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import entity.PickerLocation
import model.LocationItem

/**
 * A location card in the map's pager. Tapping a card that is not selected focuses its location;
 * tapping the selected one picks it.
 */
@Composable
fun LocationPickerMapItem(
    item: LocationItem,
    onItemClick: (PickerLocation, PickerAction) -> Unit,
    onFocusLocation: (PickerLocation) -> Unit,
    onFavoriteClick: (PickerLocation, PickerAction) -> Unit,
) {
    Card(shape = RoundedCornerShape(8.dp), elevation = 4.dp) {
        LocationQuickPickerListItem(
            item = item,
            onFavoriteClick = {
                onFavoriteClick(it.location, if (it.isFavorite()) PickerAction.UNFAVORITE else PickerAction.FAVORITE)
            },
            onItemClick = {
                if (it.isSelected) onItemClick(it.location, PickerAction.SELECT) else onFocusLocation(it.location)
            },
        )
    }
}
