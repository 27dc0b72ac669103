package bo.cotel.sipwisemobile.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * symbol is drawn as text, so it should be a glyph or emoji rather than a resource. The caller's
 * modifier sizes the column, while the circle stays 72dp.
 */
@Composable
fun RoundActionButton(
    symbol: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    background: Color = Color.White,
    tint: Color = Color(0xFF424242),
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When active, the fixed accent colors replace background and tint. When
        // disabled, Material's default disabled colors apply instead. The border is drawn either
        // way.
        Button(
            onClick = onClick,
            modifier = Modifier
                .size(72.dp)
                .border(1.dp, if (active) Color(0xFFF58220) else Color(0xFFE0E0E0), CircleShape),
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if(active) Color(0xFFFFE8D6) else background,
                contentColor =  if(active) Color(0xFFF58220) else tint
            )
        ) {
            Text(
                text = symbol,
                style = MaterialTheme.typography.headlineSmall
            )
        }
        // The label ignores tint and stays grey unless active.
        Text(
            text = label,
            textAlign = TextAlign.Center,
            color = if(active) Color(0xFFF58220) else Color(0xFF616161),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
