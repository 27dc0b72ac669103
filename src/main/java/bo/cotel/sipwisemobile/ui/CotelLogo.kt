/*
 * Draws the logo image from a drawable at a given size, optionally clipped to a circle.
 */
package bo.cotel.sipwisemobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import bo.cotel.sipwisemobile.R

/**
 * Logo COTEL del tamaño dado; recortado en círculo cuando clip es true.
 */
@Composable
fun CotelLogo(size: Dp, clip: Boolean) {
    // then with a bare Modifier adds nothing, and size comes before clip so the circle is cut from
    // the sized box.
    Image(
        painter = painterResource(id = R.drawable.cotel_logo),
        contentDescription = "COTEL",
        modifier = Modifier
            .size(size)
            .then(if (clip) Modifier.clip(CircleShape) else Modifier)
    )
}
