/*
 * Shows a centred picture, a headline and a status line below them. While recording is true, it
 * replaces the tip's picture and text with a fixed image and message. The column scrolls
 * vertically, so the content stays reachable when the box is short.
 */
package app.welvabex

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun HomeTip(tip: WalkTip, recording: Boolean, message: String, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier, Alignment.Center) {
        // The image area is 44% of the available height, kept between 80 and 220 dp. For example,
        // 300 dp of height gives 132 dp, and 100 dp gives 44 dp, which is raised to 80. An
        // unbounded height ends up at 220.
        val imageHeight = (maxHeight * 0.44f).coerceIn(80.dp, 220.dp)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.fillMaxWidth().height(imageHeight),
                contentAlignment = Alignment.Center,
            ) {
                // While recording, ic_bow is drawn at a fixed 112 dp in the middle of the area.
                // Otherwise the tip's image fills the whole box.
                val image = painterResource(if (recording) R.drawable.ic_bow else tip.image)
                Image(
                    image,
                    null,
                    if (recording) Modifier.size(112.dp) else Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = if (recording) "旅程仍在记录中" else tip.text,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            StableStatus(message, Modifier.padding(top = 16.dp), true)
        }
    }
}
