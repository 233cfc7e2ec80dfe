/*
 * Holds an immutable width and height pair with a readable toString, plus one shared mutable
 * instance.
 */
package im.zego.zegodocs.sdk

/**
 * 描述：宽高信息
 */
class ZegoSize {

    val width  // 宽
            : Int
    val height // 高
            : Int

    override fun toString(): String {
        return "ZegoSize(width=$width, height=$height)"
    }

    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    companion object {
        /**
         * Starts at 0×0 and is shared process-wide; updating it means assigning a whole new
         * ZegoSize.
         */
        var current = ZegoSize(0,0)
    }

}
