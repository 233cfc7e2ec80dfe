/*
 * Holds a rendered page view's rectangle, set and returned by reference without copying.
 */
package im.zego.zegodocs.sdk.model;

import android.graphics.RectF;

/**
 * @brief 页面渲染视图的信息
 */
public class ZegoDocsViewPage {
    private RectF rect;

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public RectF getRect() {
        return rect;
    }
}
