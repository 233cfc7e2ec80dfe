package im.zego.zegodocs.sdk

/**
 * 文档 SDK 错误码映射工具
 * 将内部错误码（-135 到 60018）映射为对外错误码（2000002 到 2030020）
 */
internal object ErrorCodeMapper {

    // 映射表：内部错误码 -> 对外错误码
    private val codeMap = HashMap<Int, Int>().apply {
        // Several internal codes share one external code, e.g. 32, 2048, 4096 and 16384 all give
        // 2020004. So the mapping cannot be reversed.
        put(-2, 2000002)
        put(-102, 2000003)
        put(-105, 2010001)
        put(-109, 2010002)
        put(-120, 2010003)
        put(-121, 2030008)
        put(-124, 2030002)
        put(60018, 2030010)
        put(-117, 2020002)
        put(-118, 2030006)
        put(-119, 2030007)
        put(32, 2020004)
        put(64, 2020005)
        put(128, 2020001)
        put(256, 2020002)
        put(512, 2020003)
        put(1024, 2020006)
        put(2048, 2020004)
        put(4096, 2020004)
        put(8192, 2020007)
        put(16384, 2020004)
        put(-115, 2030005)
        put(-116, 2030003)
        put(-123, 2020006)
        put(-125, 2030014)
        put(-114, 2030015)
        put(-127, 2030016)
        put(-128, 2020001)
        put(-129, 2030017)
        put(-130, 2020008)
        put(-131, 2020009)
        put(-132, 2020009)
        put(32770, 2020010)
        put(32771, 2020011)
        put(-133, 2030018)
        put(-134, 2030019)
        put(-135, 2030020)
        put(60010, 2010004)
    }

    /**
     * 映射内部错误码到对外错误码
     * @param internalCode 内部错误码
     * @return 对外错误码，如果没有映射则返回原错误码
     */
    @JvmStatic
    fun mapCode(internalCode: Int): Int {
        // Unknown codes pass through unchanged, so callers may get an internal code back.
        return codeMap[internalCode] ?: internalCode
    }

    /**
     * 映射内部错误码到对外错误码（带默认值）
     * @param internalCode 内部错误码
     * @param defaultCode 默认错误码（当无法映射时使用）
     * @return 对外错误码
     */
    @JvmStatic
    fun mapCodeOrDefault(internalCode: Int, defaultCode: Int): Int {
        // Unlike mapCode, an unmapped code never leaks out here. The caller's defaultCode is
        // returned instead.
        return codeMap[internalCode] ?: defaultCode
    }
}
