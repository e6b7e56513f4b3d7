/*
 * Draws one row of a location quick picker: the place name and address on the left, and on the
 * right an optional current-location hint and a favourite heart. Tapping the row calls
 * onItemClick, and tapping the heart calls onFavoriteClick, both with the same item. The row holds
 * no state of its own and reads item.isFavorite() on every recomposition, so the caller must pass
 * an updated item for the heart to change.
 */
package com.weldaza.fma.feature.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldaza.fma.core.compose.theme.AppColors
import com.weldaza.reformfitnessnz36872.R
import model.LocationItem

/**
 * Both callbacks default to no-ops, and isCurrentLocation defaults to false, which hides the hint.
 */
@Composable
fun LocationQuickPickerListItem(
    item: LocationItem,
    isCurrentLocation: Boolean = false,
    onFavoriteClick: (LocationItem) -> Unit = {},
    onItemClick: (LocationItem) -> Unit = {}
) {
    // clickable comes before padding, so the whole padded row is tappable. There is no end padding
    // because the icon's own 16dp padding provides the right-hand gap.
    Row(
        modifier = Modifier
            .background(MaterialTheme.colors.surface)
            .wrapContentHeight()
            .fillMaxWidth()
            .clickable { onItemClick(item) }
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives this column whatever width the right-hand column leaves, so long text
        // ellipsizes instead of pushing the heart off screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name(),
                color = MaterialTheme.colors.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = item.address(),
                color = AppColors.secondaryTextColor(),
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The hint appears only for the current location, 8dp to the left of the heart.
                if (isCurrentLocation) {
                    Text(
                        text = stringResource(R.string.current_location_hint),
                        modifier = Modifier.padding(start = 8.dp),
                        color = AppColors.secondaryTextColor(),
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The inner clickable consumes the tap, so touching the heart calls only
                // onFavoriteClick, not onItemClick.
                IconButton(onClick = { onFavoriteClick(item) }) {
                    // The icon and tint switch together: a filled heart in favoriteColor, or an
                    // outline in onSurface. Padding before size gives 16 + 24 + 16 = 56dp square.
                    Icon(
                        imageVector = if (item.isFavorite()) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "",
                        modifier = Modifier
                            .padding(16.dp)
                            .size(24.dp),
                        tint = if (item.isFavorite()) AppColors.favoriteColor() else MaterialTheme.colors.onSurface
                    )
                }
            }
        }
    }
}
