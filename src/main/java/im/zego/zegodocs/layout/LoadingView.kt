package im.zego.zegodocs.layout

import android.content.Context
import android.widget.ProgressBar

/**
 * The spinner a page shows until its image arrives.
 */
internal class LoadingView(context: Context) : ProgressBar(context) {
    init {
        // Indeterminate, so it spins without a progress value to keep.
        isIndeterminate = true
    }
}
