/*
 * Holds a progress rate and an expected time, set together by the constructor.
 */
package im.zego.zegodocs.sdk.model

/**
 * 描述：进度信息模型
 */
class ZegoProgress {

    var rate: Float
    var expectedTime: Long

    constructor(rate: Float, expectedTime: Long) {
        this.rate = rate
        this.expectedTime = expectedTime
    }

}
