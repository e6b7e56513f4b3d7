package mapassets

import android.content.Context
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MapStyleOptions

object MapStyles {
    /** The map style JSON in the raw resource [resId]. */
    fun load(context: Context, resId: Int): MapStyleOptions = MapStyleOptions.loadRawResourceStyle(context, resId)
}

object MarkerIcons {
    /** A marker icon from a bitmap drawable; the map takes no vector drawables. */
    fun fromResource(resId: Int): BitmapDescriptor = BitmapDescriptorFactory.fromResource(resId)
}
