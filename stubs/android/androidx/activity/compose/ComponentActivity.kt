// Stand-in for androidx.activity.compose's setContent and LocalActivity: the content is kept on
// the activity with LocalContext and LocalActivity provided.
package androidx.activity.compose

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext

val LocalActivity = compositionLocalOf<Activity?> { null }

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // Only stores the wrapped lambda, whereas AndroidX's setContent sets a ComposeView as the
    // content view.
    this.content = { CompositionLocalProvider(LocalContext provides this, LocalActivity provides this, content = content) }
}
