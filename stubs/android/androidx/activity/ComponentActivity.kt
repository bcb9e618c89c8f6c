// Stand-in for androidx.activity's ComponentActivity: an Activity that keeps the Compose content
// given to setContent, for the host to draw with Compose's desktop ui-test.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
