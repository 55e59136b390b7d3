/*
 * Shows the towers in a lazy list. When Play services are present, the list starts with a MapView
 * hosted in AndroidView; otherwise it starts with a notice. The user's coordinates follow, then
 * one row per tower. Each time the update block runs, all markers are cleared and redrawn, and the
 * camera moves to the current location when one is known.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/** The towers on a map when Play services are available, and as a list (the only view without them). */
@Composable
fun MapsContent(towers: List<TowerInfo>, currentLocation: LatLng?, isProUser: Boolean, isGmsAvailable: Boolean) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // isGmsAvailable is only read here; the map item is simply left out when it is false.
        if (isGmsAvailable) item {
            // The factory runs once per view and calls onCreate(null) and onResume() there; no
            // other MapView lifecycle calls are made here.
            AndroidView(
                factory = { ctx -> MapView(ctx).apply { onCreate(null); onResume() } },
                modifier = Modifier.fillMaxWidth().height(320.dp),
                update = { mapView ->
                    mapView.getMapAsync { map ->
                        map.clear()
                        // map.clear() runs before this, so markers from an earlier tower list
                        // don't pile up.
                        towers.forEach { map.addMarker(MarkerOptions().position(it.getPosition()).title(it.getTitle()).snippet(it.getSnippet())) }
                        // With a location, the camera is re-centred at zoom 13 on every update,
                        // which also undoes any panning by the user; without one, the camera stays
                        // where it is.
                        currentLocation?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 13f)) }
                    }
                }
            )
        } else item {
            // Takes the map's place when Play services are missing.
            Text("Map unavailable (Google Play services missing): towers listed below")
        }
        // Coordinates are shown to five decimals using the default locale's number format.
        item { Text(currentLocation?.let { "You: %.5f, %.5f".format(it.latitude, it.longitude) } ?: "Location unknown") }
        // Shown in place of the rows when the tower list is empty.
        if (towers.isEmpty()) item { Text("No towers found yet") }
        // The tower rows are always listed, with or without the map above them.
        items(towers) { t ->
            ListItem(
                headlineContent = { Text(t.getTitle() + if (t.isServing) " (serving)" else "") },
                supportingContent = { Text("${t.getSnippet()}  at %.5f, %.5f".format(t.lat, t.lng)) }
            )
        }
    }
}
