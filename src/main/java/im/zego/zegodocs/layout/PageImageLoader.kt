/*
 * Loads page bitmaps for a document into a bitmap cache for a list adapter, asking the docs SDK
 * for images and decoding them under a memory budget. requestImage looks up a key built from file
 * id, position, virtual page and scale times ten; on a miss requestSdkPage packs position and
 * scale into the request's user data. The SDK callback unpacks them and routes by error code and
 * image source to a reply handler, which decodes, caches under the same key and notifies the
 * adapter. Tiled items share one region decoder built from the original image and decode their
 * rectangles on a background task. sampleSize and docType are shared state, and reply handlers can
 * raise sampleSize for all later decodes.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.AsyncTask
import im.zego.zegodocs.ZegoDocsViewConstants
import im.zego.zegodocs.cache.MemoryAdaptiveCache
import im.zego.zegodocs.pdfview.BaseDocsView.BitmapCache
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.model.ZegoDocsPageReply
import im.zego.zegodocs.sdk.util.DocsLogger
import java.io.FileInputStream
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class PageImageLoader(private val fileId: String, private val fileAccessToken: String, private val maxBufferSize:Long) {
    private val sdkTag = "docs-java"
    /**
     * Held weakly so the loader does not keep the adapter alive; each SDK and decode callback
     * checks get() and stops once it is gone.
     */
    private var adapterRef: WeakReference<PageItemAdapter>? = null
    /**
     * Multiplied into the caller's scale ratio in requestImage before the size caps apply; 1.0
     * leaves it unchanged.
     */
    private var outerScale = 1.0f
    private var imageCache: BitmapCache? = null
    private var regionDecoder: BitmapRegionDecoder? = null
    /**
     * Set when a piece request has gone to the SDK for the original image, so later tiles return
     * instead of sending duplicates; reset by clearRegionDecoder and when decoder creation fails.
     */
    private var pieceImageRequested = false
    /**
     * Downsampling factor used by every decode here; only image documents keep a value above 1,
     * and reply handlers only multiply it by factors of at least 1, never lowering it.
     */
    private var sampleSize = 1
    private var docType = 0
    private var listener: PageListener? = null

    /**
     * Key shared by lookups and stores, e.g. file "f", position 3, page 2, scale 14 gives
     * f_3_2_14; scale is rate times ten so it stays an integer.
     */
    private fun formatKey(fileId: String, position: Int, vPageNumber: Int, scale: Int): String {
        return "${fileId}_${position}_${vPageNumber}_${scale}"
    }

    /**
     * Position goes in the high 32 bits and rate times ten in the low bits: position 3 with rate
     * 1.4 gives (3 shl 32) + 14, which the callback splits with extractPosition and extractScale.
     */
    private fun packUserData(position: Int, rate: Float):Long{
        return (position.toLong() shl 32) +  (rate*10).toInt()
    }
    private fun extractPosition(userData:Long):Long{
        return userData ushr 32
    }
    /**
     * Returns the low 32 bits, which packUserData fills with rate*10: the scale part of the cache
     * key.
     */
    private fun extractScale(userData:Long): Long {
        return userData and 0xFFFFFFFF
    }
    private fun memoryMb(width:Int,height:Int): Float {
        //计算Bitmap所占内存(MB)，docType 16按ARGB8888计算，否则按RGB565计算
        return when (docType) {
            // For example 2000x1500 at 4 bytes is 12,000,000 bytes, about 11.44 MB; at 2 bytes the
            // same size is about 5.72 MB.
            ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG -> (width.toLong() * height * 4).toFloat() / (2.0.pow(20.0)).toFloat()
            else -> (width.toLong() * height * 2).toFloat() / (2.0.pow(20.0)).toFloat()
        }
    }
    /**
     * Fixed 48 MB threshold used only by calcSampleSize; the per-decode checks compare against
     * MemoryAdaptiveCache.getMaxCacheSize instead.
     */
    private fun exceedsBudget(w: Int, h: Int): Boolean = memoryMb(w,h) > 48f
    /**
     * Each halving is counted in s. For example, 16000x8000 with docType 16 is 488 MB. Halved
     * once (s 2) to 8000x4000 it is 122 MB, still over the budget. Halved again (s 4) to
     * 4000x2000 it is 30.5 MB and the loop stops, returning 4.
     */
    private fun calcSampleSize(w: Int, h: Int): Int {
        var s = 1
        if (exceedsBudget(w, h)) {
            var ww = w / 2; var hh = h / 2; s = 2
            while (exceedsBudget(ww, hh)) { s *= 2; ww /= 2; hh /= 2 }
        }
        return s
    }

    /**
     * Decodes one rectangle off the main thread and hands the bitmap to its callback in
     * onPostExecute, which AsyncTask runs on the main thread. The decoder is fetched when the task
     * runs, not when it is built, so a decoder cleared in between, or a missing callback, gives a
     * null result.
     */
    class DecodeTask(val sampleSize:Int) : AsyncTask<Rect, Void, Bitmap?>() {
        interface DecodeCallback {
            fun provideDecoder(): BitmapRegionDecoder?
            fun onDecoded(bitmap: Bitmap?)
        }
        private var mCallback: DecodeCallback? = null

        override fun doInBackground(vararg params: Rect): Bitmap? {
            val decoder = mCallback?.provideDecoder()
            val options = BitmapFactory.Options()
            // inSampleSize divides both sides of the rectangle, so a 1000x800 rect with sample
            // size 2 yields about a 500x400 bitmap.
            options.inSampleSize = sampleSize
            options.inJustDecodeBounds = false
            return decoder?.decodeRegion(params[0], options)
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            mCallback?.onDecoded(result)
        }

        fun getCallback(): DecodeCallback? = mCallback

        fun setCallback(callback: DecodeCallback?) {
            mCallback = callback
        }

    }
    /**
     * onPieceNeeded fires for SDK error codes -113 and -102 with the requested position;
     * onMemoryExceeded fires when a decode's estimated size reaches the cache maximum, and that
     * decode is then skipped.
     */
    interface PageListener {
        fun onPieceNeeded(position: Int)
        fun onMemoryExceeded()
    }

    /**
     * Only image documents keep the given factor; every other type decodes at full size with 1.
     * The stored docType also switches memoryMb between 4 and 2 bytes per pixel and makes the
     * reply handlers pick RGB_565.
     */
    fun setInSampleSize(inSample: Int, docType: Int) {
        DocsLogger.debug("KEY_MANAGER", "setInSampleSize()", 360, fileId, "inSample:${inSample},docType:${docType}")
        sampleSize = when (docType) {
            ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG -> inSample
            else -> 1
        }
        this.docType = docType
    }

    /**
     * Requires setAdapter to have run first, since adapterRef is dereferenced with !!; returns
     * quietly once the adapter is collected. Page items always go to the SDK, while piece items go
     * only on the first request and later decode locally or return.
     */
    private fun requestSdkPage(virtualPageNumber:Int, position:Int, rate:Float) {
        val adapter = adapterRef!!.get() ?: return
        val viewType = adapter.getItemViewType(position)
        val isPieceType = viewType == LayoutHelper.TYPE_RECT
        DocsLogger.debug("KEY_MANAGER", "requestSdkVirtualPage()", 122, fileId, "virtualPageNumber = $virtualPageNumber, position = $position, rate = $rate,\n" +
                "isPieceType:${isPieceType},mCurRegionDecoder = ${regionDecoder}, mHasRequestPieceImagePath = ${pieceImageRequested}")
        // 需要裁剪的类型：已有可用的RegionDecoder时直接解码区域，否则只请求一次原图
        if (isPieceType) {
            if (regionDecoder!=null){
                decodePieceImage(adapter, position)
                return
            }else if (pieceImageRequested){
                return
            }
            pieceImageRequested = true
        }
        // Position and scale are recovered from userData, so each reply is matched to the request
        // it answers.
        ZegoDocsSDK.getInstance().getPageImage(fileId, virtualPageNumber, rate, packUserData(position, rate)) { seq, errorCode, status, source, replyModel, userData ->
            val currentAdapter = adapterRef!!.get() ?: return@getPageImage
            val packedData = userData as Long
            val reqPosition = extractPosition(packedData).toInt()
            val scale = extractScale(packedData).toInt()
            DocsLogger.debug("KEY_MANAGER", "getPageImage()", 150, fileId, "getPageImage callback seq:$seq err:$errorCode status:$status source:$source fileId:$fileId pos:$reqPosition virtualPageNumber:$virtualPageNumber")
            when (errorCode) {
                -112 -> {
                    DocsLogger.debug("KEY_MANAGER", "()", 154, fileId, "reload for CacheNotExist")
                    ZegoDocsSDK.getInstance().load(fileId, fileAccessToken) {_, err, _, _, _ ->
                        val ad = adapterRef!!.get()
                        if (ad != null && err == 0) {
                            if (replyModel!=null){
                                imageCache?.removeBitmap(
                                    formatKey(
                                        fileId,
                                        position,
                                        replyModel.vPageNumber,
                                        scale
                                    )
                                )
                            }
                            ad.notifyItemChanged(reqPosition, 1)
                        }

                    }
                }
                -113, -102 -> {
                    listener?.onPieceNeeded(reqPosition)
                }
                // The source value picks the handler: 0 carries raw bytes in imageData, 2 and 1 a
                // file path, and only source 1 reaches piece items.
                0 -> {
                    val viewType = currentAdapter.getItemViewType(reqPosition)
                    // Passed down as the limit each handler compares with memoryMb's estimate.
                    val freeMemory = MemoryAdaptiveCache.getMaxCacheSize()
                    DocsLogger.debug("KEY_MANAGER", "()", 171, fileId, "source:$source,itemViewType:$viewType,replyModel:$replyModel")
                    if (replyModel==null) {
                        DocsLogger.debug("KEY_MANAGER", "()", 173, fileId, "getPageI**** ret ignore position:$reqPosition fileId:$fileId reply model null")
                    }else if (source == 0 && replyModel.imageData!=null){
                        if (viewType == LayoutHelper.TYPE_PAGE){
                            onRenderReply(currentAdapter, reqPosition, replyModel, packedData, freeMemory)
                        }
                    // 预览和原图
                    }else if (source == 2 && !replyModel.imagePath.isNullOrEmpty()) {// 预览图片
                            if (viewType == LayoutHelper.TYPE_PAGE) {
                                onPreviewReply(currentAdapter, reqPosition, replyModel, packedData, freeMemory)
                            }
                    }else if (source == 1&&!replyModel.imagePath.isNullOrEmpty()){// 原始图片
                        when(viewType) {
                            LayoutHelper.TYPE_PAGE -> {
                                onOriginalReply(currentAdapter, reqPosition, replyModel, packedData, freeMemory)
                            }
                            LayoutHelper.TYPE_RECT -> {
                                onPieceReply(currentAdapter, reqPosition, replyModel, packedData, freeMemory)
                            }
                        }
                    }
                    // 不论是否成功，释放已用过的图片数据
                    replyModel?.imageData =null
                }
            }
        }
    }

    /**
     * Sizes the bitmap as the tile rect divided by sampleSize, e.g. a 2048x1024 rect with sample
     * size 2 is 1024x512, 2 MB at 4 bytes per pixel; reaching the cache maximum tells the listener
     * and decodes nothing.
     */
    private fun decodePieceImage(adapter: PageItemAdapter, position: Int) {
        val displayInfo = adapter.getItem(position) as LayoutHelper.RectDisplayInfo
        val itemWidth = displayInfo.rect.width()
        val itemHeight = displayInfo.rect.height()
        val reqWidth = itemWidth / sampleSize
        val reqHeight = itemHeight / sampleSize
        if (memoryMb(reqWidth, reqHeight) >= MemoryAdaptiveCache.getMaxCacheSize()) {
            listener?.onMemoryExceeded()
            return
        }

        DecodeTask(sampleSize).also {
            it.setCallback(object : DecodeTask.DecodeCallback {
                override fun provideDecoder(): BitmapRegionDecoder? = regionDecoder

                override fun onDecoded(image: Bitmap?) {
                    if (adapterRef?.get() == null) return
                    if (image != null && imageCache != null) {
                        // Stored under scale 10, the key requestImage looks up for rect items, and
                        // only while the adapter is alive and a cache is set; a null bitmap is
                        // dropped.
                        imageCache?.putBitmap(formatKey(fileId, position, displayInfo.virtualPageNumber, 10), image)
                        adapter.notifyItemChanged(position, 1)
                    }
                }
            })

            DocsLogger.debug("KEY_DOCSVIEW", "decodePieceImage", 220, fileId, "rect = ${displayInfo.rect}, position = $position")
            it.execute(displayInfo.rect)
        }
    }

    /**
     * Decodes the raw bytes in two passes: a bounds-only pass to learn the size, then the real
     * decode with the final sample size.
     */
    private fun onRenderReply(adapter: PageItemAdapter, reqPosition:Int, replyModel:ZegoDocsPageReply, userData:Long, freeMemory:Int) {
        val scale = extractScale(userData).toInt()
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(replyModel.imageData!!, 0, replyModel.len, opts)
        if (docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG) {
            // Measured after the current sampleSize and multiplied in, so the factor persists.
            // With sampleSize 1 a 16000x8000 image gets factor 4 and sampleSize becomes 4; a later
            // reply of that size measures 4000x2000 and adds factor 1.
            val sampleNow = calcSampleSize(opts.outWidth / sampleSize, opts.outHeight / sampleSize)
            setInSampleSize(sampleSize * sampleNow, docType)
        }

        // Uses the updated sampleSize, so the estimate matches the bitmap about to be decoded.
        val memMb = memoryMb(opts.outWidth / sampleSize, opts.outHeight / sampleSize)
        if (memMb >= freeMemory) {
            listener?.onMemoryExceeded()
            return
        }

        opts.inJustDecodeBounds = false
        opts.inSampleSize = sampleSize
        // RGB_565 keeps non-image documents at the 2 bytes per pixel that memoryMb assumed.
        if (docType != ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG) opts.inPreferredConfig = Bitmap.Config.RGB_565

        val bmp = BitmapFactory.decodeByteArray(replyModel.imageData, 0, replyModel.len, opts)
        if (bmp != null) {
            imageCache?.putBitmap(
                formatKey(fileId, reqPosition, replyModel.vPageNumber, scale),
                bmp
            )
            adapter.notifyItemChanged(reqPosition)
        } else {
            DocsLogger.debug("KEY_MANAGER", "onRspRender()", 286, fileId, "getPageI**** ret position:$reqPosition decode fail")
        }
    }

    /**
     * Skips the preview when a bitmap is already cached under the same key, so a late preview does
     * not replace a rendered or original image; the remaining steps match onRenderReply but read
     * imagePath.
     */
    private fun onPreviewReply(adapter: PageItemAdapter, reqPosition:Int, replyModel:ZegoDocsPageReply, userData:Long, freeMemory:Int) {
        val scale = extractScale(userData).toInt()
        if (imageCache?.getBitmap(
                formatKey(
                    fileId,
                    reqPosition,
                    replyModel.vPageNumber,
                    scale
                )
            ) != null
        ) {
            DocsLogger.debug("KEY_MANAGER", "onRspPreviewImage()", 297, fileId, "getPageI**** ret position:$reqPosition late")
            return
        }

        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(replyModel.imagePath, opts)
        if (docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG) {
            val sInitial = calcSampleSize(opts.outWidth / sampleSize, opts.outHeight / sampleSize)
            setInSampleSize(sampleSize * sInitial, docType)
        }

        if (memoryMb(opts.outWidth / sampleSize, opts.outHeight / sampleSize) >= freeMemory) {
            listener?.onMemoryExceeded()
            return
        }

        opts.inJustDecodeBounds = false
        opts.inSampleSize = sampleSize
        if (docType != ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG) opts.inPreferredConfig = Bitmap.Config.RGB_565

        val bmp = BitmapFactory.decodeFile(replyModel.imagePath, opts)
        if (bmp != null) {
            imageCache?.putBitmap(
                formatKey(fileId, reqPosition, replyModel.vPageNumber, scale),
                bmp
            )
            adapter.notifyItemChanged(reqPosition, 1)
        } else {
            DocsLogger.debug("KEY_MANAGER", "onRspPreviewImage()", 306, fileId, "getPageI**** ret position:$reqPosition decode fail")
        }
    }

    /**
     * Unlike onPreviewReply there is no cache check, so the original replaces a preview already
     * stored under the same key.
     */
    private fun onOriginalReply(adapter: PageItemAdapter, reqPosition:Int, replyModel:ZegoDocsPageReply, userData:Long, freeMemory:Int) {
        val scale = extractScale(userData).toInt()
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(replyModel.imagePath, opts)
        if (docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG) {
            val sInit = calcSampleSize(opts.outWidth / sampleSize, opts.outHeight / sampleSize)
            setInSampleSize(sampleSize * sInit, docType)
        }
        if (memoryMb(opts.outWidth / sampleSize, opts.outHeight / sampleSize) >= freeMemory) {
            listener?.onMemoryExceeded()
            return
        }

        opts.inSampleSize = sampleSize
        opts.inJustDecodeBounds = false
        if (docType != ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG) opts.inPreferredConfig = Bitmap.Config.RGB_565
        val bmp = BitmapFactory.decodeFile(replyModel.imagePath, opts)
        if (bmp != null) {
            imageCache?.putBitmap(
                formatKey(fileId, reqPosition, replyModel.vPageNumber, scale),
                bmp
            )
            adapter.notifyItemChanged(reqPosition, 1)
        } else {
            DocsLogger.debug("KEY_MANAGER", "onRspOrgImage()", 322, fileId, "getPageI**** ret position:$reqPosition decode fail")
        }
    }

    private fun onPieceReply(adapter: PageItemAdapter, reqPosition:Int, replyModel:ZegoDocsPageReply, userData:Long, freeMemory:Int) {
        DocsLogger.debug("KEY_MANAGER", "onRspNeedPieceImage()", 317, fileId, "imagePath:${replyModel.imagePath}")
        try {
            // The decoder is created once per loader. If creation fails it stays null, and the
            // next piece request asks the SDK again.
            if (regionDecoder == null) {
                // use closes the stream as soon as newInstance returns.
                regionDecoder = FileInputStream(replyModel.imagePath).use { BitmapRegionDecoder.newInstance(it, true) }
            }
        } catch (e: Exception) {
            DocsLogger.debug("KEY_ERROR", "BitmapRegionDecoder()", 332, fileId, e.toString())
            pieceImageRequested = false
            return
        }
        // Every item is notified, not just reqPosition, because while the decoder was missing
        // requestSdkPage returned early for the other rect items; with it set, requestSdkPage
        // sends them to decodePieceImage.
        adapter.notifyDataSetChanged()
    }

    fun getFileId() = fileId
    fun getFileAccessToken() = fileAccessToken
    fun getMaxBufferSize() = maxBufferSize
    fun getListener() = listener

    internal fun setAdapter(adapter: PageItemAdapter) {
        adapterRef = WeakReference(adapter)
    }
    /**
     * Resets both so the next piece request asks the SDK for the original image again and builds a
     * new decoder.
     */
    fun clearRegionDecoder()
    {
        regionDecoder = null
        pieceImageRequested = false
    }
    /**
     * On null, this file's bitmaps leave the current cache first; removeFromCache reads
     * imageCache, so it must run before the field is replaced.
     */
    fun setImageCache(imageCacheInterface: BitmapCache?) {
        if (imageCacheInterface == null) {
            removeFromCache()
        }
        imageCache = imageCacheInterface
    }

    fun setListener(listener: PageListener?) {
        this.listener = listener
    }

    /**
     * Only fills an empty slot, so a cache given through setImageCache is kept.
     */
    fun initImageCache(context: Context) {
        if (imageCache == null) {
            imageCache = MemoryAdaptiveCache.getOrCreate(context)
        }
    }

    fun removeFromCache() {
        // Matches because every key from formatKey starts with fileId.
        imageCache?.removeBitmapsByPrefix(fileId)
    }

    fun setOuterScale(scaleRatio: Float) {
        outerScale = scaleRatio
    }

    /**
     * Returns the cached bitmap at the scale the item needs, or null after starting an SDK request
     * on a miss; also null for an unknown view type or a collected adapter.
     */
    fun requestImage( previewPosition: Int, virtualPageNumber:Int, scaleRatio: Float): Bitmap? {
        DocsLogger.debug("KEY_MANAGER", "requestImage()", 86, fileId, "position = $previewPosition, vPageNumber = $virtualPageNumber, rate = $scaleRatio")
        val adapter = adapterRef?.get() ?: return null
        val viewType = adapter.getItemViewType(previewPosition)
        when (viewType){
            LayoutHelper.TYPE_PAGE -> {
                val displayInfo = adapter.getItem(previewPosition) as LayoutHelper.PageDisplayInfo
                val orgSize = displayInfo.orgSize
                // Four bytes per pixel gives the area ratio at which the page still fits in
                // maxBufferSize, and its square root the scale.
                val allowedScalesByFile = sqrt(maxBufferSize.toFloat() / 4 / orgSize.width / orgSize.height)
                // The texture and tile caps keep both sides of the scaled page within
                // maxTextureSize and getMaxTileSize; the smallest of the three caps wins.
                val allowedScalesByTexture = min(LayoutHelper.maxTextureSize.toFloat() / orgSize.width, LayoutHelper.maxTextureSize.toFloat() / orgSize.height)
                val allowedScalesByTile = min(LayoutHelper.getMaxTileSize().toFloat() / orgSize.width, LayoutHelper.getMaxTileSize().toFloat() / orgSize.height)
                val allowedScales = min(allowedScalesByFile, min(allowedScalesByTexture, allowedScalesByTile))
                // E.g. scaleRatio 1.0 and outerScale 1.25 under caps of 2.0 give 1.25.
                val minimumRequired = min(scaleRatio * outerScale, allowedScales)
                // Rounds up to an even number of tenths: 1.25 gives ceil(6.25) = 7, times 2 is 14,
                // so zooms from 1.21 to 1.4 all share key 14 and rate 1.4.
                val requiredScaleTimes10 = ceil(minimumRequired * 10 / 2).toInt() * 2
                val preBitmap = imageCache?.getBitmap(formatKey(fileId, previewPosition, virtualPageNumber, requiredScaleTimes10))
                DocsLogger.debug("KEY_MANAGER", "requestImage()", 107, "", "requestImage preBitmap:$preBitmap pos:$previewPosition virtualPageNumber:$virtualPageNumber needScale_t10:$requiredScaleTimes10")
                if (preBitmap != null) return preBitmap
                // The reply stores under this same key, since packUserData turns 1.4 back into 14;
                // this call itself returns null.
                requestSdkPage(virtualPageNumber, previewPosition, requiredScaleTimes10/10f)
                return null
            }
            LayoutHelper.TYPE_RECT -> {
                // Rect items are always keyed at scale 10, matching decodePieceImage's store, and
                // request rate 1.
                val preBitmap = imageCache?.getBitmap(formatKey(fileId, previewPosition, virtualPageNumber, 10))
                if (preBitmap != null) return preBitmap
                requestSdkPage(virtualPageNumber, previewPosition, 1f)
            }
        }
        return null
    }
}
