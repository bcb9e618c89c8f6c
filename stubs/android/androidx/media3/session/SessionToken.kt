// Stand-in for Media3's SessionToken: names the session service a controller binds to.
package androidx.media3.session

import android.content.ComponentName
import android.content.Context

/**
 * Any component is accepted here; Media3 checks that it declares a session service.
 */
class SessionToken(context: Context, val componentName: ComponentName)
