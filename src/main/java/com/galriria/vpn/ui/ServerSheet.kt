/*
 * Shows a modal bottom sheet that lists server locations grouped by country, with a title, a
 * server count and one clickable row per location. ServerSheet groups the list, then emits a
 * country header followed by ServerRow items for each group, and marks the row whose id equals
 * selectedId. Taps go to onSelect and dismissal to onDismiss; the sheet keeps no selection of its
 * own, so the caller must pass a new selectedId to move the highlight.
 */
package com.galriria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galriria.vpn.data.ServerLocation

/** Full server picker. Grouped by country. */
@Composable
fun ServerSheet(
    locations: List<ServerLocation>,
    selectedId: String?,
    onSelect: (ServerLocation) -> Unit,
    onDismiss: () -> Unit
) {
    // groupBy keeps the order in which countries first appear and the order within each group, so
    // [A in France, B in Germany, C in France] gives a France section with A and C, then Germany
    // with B.
    val grouped = locations.groupBy { it.country }
    // Passing true skips the partially expanded state, so the sheet opens at full height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(true), containerColor = Sky.surface) {
        LazyColumn(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
            item {
                Text("Choose a server", style = MaterialTheme.typography.titleLarge, color = Color.White)
                Spacer(Modifier.height(8.dp))
                Text(
                    "${locations.size} servers. Select Automatic for speed-based selection.",
                    color = Sky.textSecondary, fontSize = 13.sp
                )
                Spacer(Modifier.height(12.dp))
            }
            // With an empty list the header reads "0 servers", this note follows, and grouped has
            // no sections to add.
            if (locations.isEmpty()) {
                item {
                    Text(
                        "Loading fleet…\nIf this persists, the story seed was rate-limited. Try again.",
                        color = Sky.danger, fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                }
            }
            grouped.forEach { (_, group) ->
                val first = group.first()
                item {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
                    ) {
                        Text(first.flag, fontSize = 18.sp)
                        Text(
                            "${first.country}  ·  ${group.size} ${if (group.size == 1) "location" else "locations"}",
                            color = Sky.textSecondary, fontSize = 11.sp
                        )
                    }
                }
                // Ids serve as LazyColumn keys and must be unique across the whole list, since
                // duplicate keys make LazyColumn throw.
                items(group, key = { it.id }) { loc ->
                    ServerRow(loc, selected = loc.id == selectedId) { onSelect(loc) }
                }
            }
        }
    }
}

@Composable
private fun ServerRow(location: ServerLocation, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable so both the fill and the ripple follow the
    // rounded corners, and padding comes after clickable so the padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Sky.surfaceHi else Sky.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // A blank flag falls back to a globe, unlike the section header, which shows the flag as
        // it is.
        Text(location.flag.ifBlank { "🌐" }, fontSize = 24.sp)
        // weight(1f) takes the remaining width, which pushes the check icon to the right edge.
        Column(Modifier.weight(1f)) {
            Text(location.name, color = Sky.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text("Unlimited · 10 Gbps", color = Sky.textSecondary, fontSize = 12.sp)
        }
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "Selected", tint = Sky.connected, modifier = Modifier.size(22.dp))
        }
    }
}
