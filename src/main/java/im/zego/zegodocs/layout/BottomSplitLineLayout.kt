/*
 * A frame layout that attaches its bottom split line to itself on construction.
 */
package im.zego.zegodocs.layout

import android.content.Context

class BottomSplitLineLayout(context: Context): SplitLineFrameLayout(context) {
    init {
        attachSplitLine(context,  this)
    }
}
