/*
 * Holds the integer codes the docs SDK exchanges with callers: result codes, mode and type
 * selectors, bit flags, and status and level values. Success is 0 and the errors are negative,
 * except ERROR_UNKNOWN, which is the one positive error code, so a test like result < 0 misses it.
 */
package im.zego.zegodocs.sdk;

/**
 * 共享文档SDK常量类
 */
public class ZegoDocsConstants {
    public static final int SUCCESS = 0;

    /**
     * The error numbers are not contiguous (-126 has no constant), so do not step through them as
     * a range.
     */
    public static final int ERROR_INVALID_PARAM = -2;

    public static final int ERROR_FILE_NOT_FOUND = -102;

    public static final int ERROR_NETWORK = -105;

    public static final int ERROR_TIMEOUT = -109;

    public static final int ERROR_UPLOAD_FAILED = -112;

    public static final int ERROR_CONVERT_FAILED = -113;

    public static final int ERROR_LOAD_FAILED = -114;

    public static final int ERROR_CACHE_FAILED = -115;

    public static final int ERROR_DOWNLOAD_FAILED = -116;

    public static final int ERROR_CANCELLED = -117;

    public static final int ERROR_NOT_INITED = -118;

    public static final int ERROR_NOT_LOADED = -119;

    public static final int ERROR_PAGE_OUT_OF_RANGE = -120;

    public static final int ERROR_DECODE_FAILED = -121;

    public static final int ERROR_ENCODE_FAILED = -122;

    public static final int ERROR_TOKEN_INVALID = -123;

    public static final int ERROR_AUTH_FAILED = -124;

    public static final int ERROR_QUOTA_EXCEEDED = -125;

    public static final int ERROR_UNSUPPORTED_FORMAT = -127;

    public static final int ERROR_FILE_TOO_LARGE = -128;

    public static final int ERROR_SERVER = -129;

    public static final int ERROR_INTERNAL = -130;

    public static final int ERROR_IO = -131;

    public static final int ERROR_MEMORY = -132;

    public static final int ERROR_PLATFORM = -133;

    public static final int ERROR_VERSION = -134;

    public static final int ERROR_CANCEL_UNKNOWN = -135;

    /**
     * Positive, unlike every other error here: compare results with SUCCESS rather than by sign.
     */
    public static final int ERROR_UNKNOWN = 60010;

    public static final int MODE_DEFAULT = 0;

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    public static final int MODE_THREE = 3;

    public static final int MODE_FOUR = 4;

    /**
     * FLAG_1 through FLAG_16384 are each a single power of two, so they combine with | and test
     * with &. For example, FLAG_4 | FLAG_64 = 68, and (68 & FLAG_4) != 0.
     */
    public static final int FLAG_1 = 1;

    public static final int FLAG_2 = 2;

    public static final int FLAG_4 = 4;

    public static final int FLAG_8 = 8;

    public static final int FLAG_16 = 16;

    public static final int FLAG_32 = 32;

    public static final int FLAG_64 = 64;

    public static final int FLAG_128 = 128;

    public static final int FLAG_256 = 256;

    public static final int FLAG_512 = 512;

    public static final int FLAG_1024 = 1024;

    public static final int FLAG_2048 = 2048;

    public static final int FLAG_4096 = 4096;

    public static final int FLAG_8192 = 8192;

    public static final int FLAG_16384 = 16384;

    /**
     * This is not a single bit. 0x8002 is 0x8000 plus 2, so a mask test for FLAG_2 is also true
     * for it, and FLAG_32771 (0x8003) likewise contains both FLAG_1 and FLAG_2.
     */
    public static final int FLAG_32770 = 0x8002;

    public static final int FLAG_32771 = 0x8003;

    /**
     * The STATUS_, TYPE_ and LEVEL_ groups reuse 0, 1 and 2, so a bare int does not tell which
     * group it belongs to.
     */
    public static final int STATUS_IDLE = 0;

    public static final int STATUS_BUSY = 1;

    public static final int TYPE_DEFAULT = 0;

    public static final int TYPE_ONE = 1;

    public static final int TYPE_TWO = 2;

    public static final int LEVEL_DEFAULT = 0;

    public static final int LEVEL_ONE = 1;
}
