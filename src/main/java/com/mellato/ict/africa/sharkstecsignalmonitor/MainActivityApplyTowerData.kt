package com.mellato.ict.africa.sharkstecsignalmonitor

/** Publishes the tower list when its size or its first tower's id changes. */
internal fun MainActivity.applyTowerData(towers: List<TowerInfo>) {
    // Only size and first id are compared, so other tower changes are not published.
    if (towersState.value.size != towers.size || towersState.value.firstOrNull()?.id != towers.firstOrNull()?.id) {
        towersState.value = towers
    }
}
