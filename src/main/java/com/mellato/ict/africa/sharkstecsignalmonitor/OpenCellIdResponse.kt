/*
 * Response body of the area tower query. cells defaults to an empty list.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class OpenCellIdResponse(
    val cells: List<CellTowerData> = emptyList()
)
