package stubs

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.obtevan.myandroidauto.waitFor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the media side of the Android Auto host: lets the system's bind reach a media
 * library service (started with Robolectric.setupService) and connects a media3 MediaBrowser to
 * it through the service's manifest entry, to browse and play as the host does.
 */
object MediaHost {
    fun connect(service: MediaLibraryService): MediaBrowser {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, service.javaClass)
        shadowOf(app).setComponentNameAndServiceForBindService(component,
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        return MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync().await()
    }

    /** The future's value, the main thread running (answers come back through it) until it is done. */
    fun <T> ListenableFuture<T>.await(): T = also { waitFor { isDone } }.get()
}
