/*
 * Describes a cell tower as a map cluster item placed at lat/lng, which default to 0.0. The
 * serving tower gets a higher z-index so it draws above the others.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

data class TowerInfo(
    val id: String,
    val type: String,
    val isServing: Boolean,
    val pci: Int,
    val lat: Double = 0.0,
    val lng: Double = 0.0
) : ClusterItem {
    override fun getPosition() = LatLng(lat, lng)
    override fun getTitle() = "$type Tower: $id"
    override fun getSnippet() = "PCI: $pci"
    override fun getZIndex() = if (isServing) 1.0f else 0.0f
}
