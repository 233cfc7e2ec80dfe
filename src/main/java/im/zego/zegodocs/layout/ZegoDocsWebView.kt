/*
 * Hosts a document page drawn by JavaScript and drives it from native code. Loading walks an
 * expanded URL list with a per-URL timeout and reports one load result once page and step counts
 * are read back from the page. Each navigation request becomes a PageStepAction in actionQueue and
 * a token in msgQueue. The main-thread handler runs the head action only after loading is done and
 * while nothing is busy. The page answers through JsBridge, which updates currentPage and
 * currentStep and either finishes the head action or sends it back round. flipSuccess, flipFail
 * and flipTimeoutTask pop the action and post another token, so the queue keeps draining.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import im.zego.zegodocs.IZegoDocsViewAnimationListener
import im.zego.zegodocs.IZegoDocsViewCurrentStepChangeListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.ZegoDocsViewConstants
import im.zego.zegodocs.ZegoDocsViewManager
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.util.DocsLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 这是文档显示的容器
 */
class ZegoDocsWebView(context: Context) : WebView(context) {
    // TAG
    private val TAG = "ZegoWebView"
    // 文档加载完成时的回调
    private var loadListener: IZegoDocsViewLoadListener? = null
    // 步数改变时的监听
    private var stepListener: IZegoDocsViewCurrentStepChangeListener? = null
    // 翻页完成时的回调
    private var scrollListener: IZegoDocsViewScrollCompleteListener? = null
    // 动画
    private var animationListener: IZegoDocsViewAnimationListener? = null
    // 文档的 fileID
    private var mFileID: String? = null

    // 文档总页数
    private var pageCount: Int = 0
    // 当前显示的文档所在的页
    @Volatile
    private var currentPage: Int = 0

    // 当前显示的文档所在的步数
    @Volatile
    private var currentStep: Int = 0

    // 消息值
    private val flipMessage = 1
    /**
     * Tokens kept in msgQueue: flipMessage asks the handler to try the head action, and
     * stepMessage asks it to look again at a goto action after the page reported a step.
     */
    private val stepMessage = 2

    // 处于 Busy 状态，为了让一个步长（page）完整的传递给 js 进行处理，不能同时处理多个步长的问题
    private var busy = false

    /**
     * Set when gotoPage sends a page jump to the page, and cleared when syncCurrentPage reports
     * the page that was asked for.
     */
    private var pendingGoto = false

    /**
     * Page number in the form sent to JavaScript: 0-based for dynamic documents and 1-based
     * otherwise.
     */
    private var targetPage = -1

    /**
     * Tokens that wake the handler, in FIFO order. One token is added for each postFlipMessage or
     * goto step report, and the handler removes at most one per message.
     */
    private val msgQueue = ActionQueue<Int>()

    /**
     * Runs on the main looper, so actionQueue, busy and the JS calls are all touched from one
     * thread here.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Before the first load result this returns at once and the message is lost, but its
            // token stays in msgQueue until a later message.
            if (!loadDone) return

            // An empty msgQueue means the message has nothing to act on.
            val nextMsg = msgQueue.peek() ?: return
            // While a JS call is still out, a flip token is used up and a step token is kept, and
            // the handler tries again 100 ms later if actions are waiting.
            if (busy) {
                if (flipMessage == nextMsg) {
                    msgQueue.poll()
                    if (!actionQueue.hasItems()) return
                } else if (!actionQueue.hasItems()) return
                // Example: two quick nextPage calls give a second flip message while the first JS
                // call is out, so the handler drops that token and comes back after 100 ms.
                sendEmptyMessageDelayed(flipMessage, 100)
            } else {
                // The head action stays queued. Only flipSuccess, flipFail or the flip timeout
                // remove it, so a later token can run the same action again.
                actionQueue.peek()?.let { action ->
                    busy = true
                    // busy is cleared as soon as the JS call for this action returns, not when the
                    // page reports the new page or step.
                    processActionQueue(action) { busy = false }
                }
                msgQueue.poll()
            }
        }
    }

    // 执行 Action
    private val actionQueue: ActionQueue<PageStepAction> = ActionQueue()

    /**
     * 处理接口逐步骤翻页请求的 flag
     * 网页是否正在处理 翻页 或者 step
     */
    private var flipPending: Boolean = false
    /**
     * Time allowed for a page flip, a jump to a page, or a step whose count is unknown, before the
     * action counts as failed.
     */
    private val flipTimeout = 15 * 1000L
    /**
     * Shorter limit used when a step is known to stay inside the current page.
     */
    private val stepTimeout = 1 * 1000L

    // 每页的步数
    private val stepCountMap: MutableMap<Int, Int> = mutableMapOf()

    /**
     * Size of the first page in the layout. It is the reference width for the scale sent to the
     * page.
     */
    private var pageSize: ZegoSize? = null

    /**
     * Position in urls of the URL that is loading now. It only moves forward, in retryNextUrl.
     */
    private var urlIndex = 0
    /**
     * The caller's URLs repeated maxRetry + 1 times. See startLoad.
     */
    private var urls : Array<String> = emptyArray()
    /**
     * Last URL handed to the WebView. onReceivedError uses it to tell a failed document load from
     * a failed sub-resource.
     */
    private var currentUrl: String? = null
    /**
     * Becomes true when a load result is delivered while a listener is set. Until then the handler
     * ignores every message.
     */
    private var loadDone = false

    /**
     * Values of the pptStepMode setting. MODE_MULTI keeps step navigation on the current page in
     * dynamic documents.
     */
    private val MODE_SINGLE = "1"
    private val MODE_MULTI = "2"
    private var stepMode = MODE_SINGLE
    /**
     * Number of extra passes over the URL list after the first one fails.
     */
    private var maxRetry = 1
    /**
     * Per-URL load limit in milliseconds. It is read from configuration in seconds.
     */
    private var loadTimeout = 60 * 1000L // 默认为 1 分钟

    /**
     * Layout this view was last given. Its first page sets pageSize and scale.
     */
    private var layoutFile: SubFileLayout? = null

    /**
     * Width divided by height of the first page. For example, 1920×1080 gives about 1.78.
     */
    private var scale = 1.0f

    /**
     * Chooses 0-based page numbers and the syncCurrentPage/syncCurrentStep callbacks (true), or
     * 1-based numbers and syncCurrentPageStep (false).
     */
    private var dynamicPpt = true

    /**
     * Set by setOperationAuth. When false, step navigation stops at the edges of a page and does
     * not go on to the next or previous page.
     */
    private var scrollAllowed = true

    /**
     * Configuration key for the step mode. Its value is read at construction and sent to the page
     * after each load result.
     */
    private val stepModeKey = "pptStepMode"

    /**
     * Configuration key whose value is sent to the page after loading and after each finished page
     * load in dynamic mode.
     */
    private val unloadVideoKey = "unloadVideoSrc"

    init {
        // Both clients must be set before any URL loads, so that errors, finished pages and JS
        // alerts reach this class.
        webViewClient = PageClient()
        webChromeClient = ChromeClient()
        val retryCount = ZegoDocsViewManager.getInstance().getCustomizedConfig("pptMaxRetryTimes")
        // A missing or non-numeric setting keeps a single retry pass.
        maxRetry = retryCount.toIntOrNull() ?: 1

        // An absent or bad pptLoadTimeout leaves this 60 s default. A value such as "30" becomes
        // 30000 ms.
        loadTimeout = 60000L
        val strLoadTimeout = ZegoDocsViewManager.getInstance().getCustomizedConfig("pptLoadTimeout")
        strLoadTimeout.toIntOrNull()?.let { loadTimeout = it * 1000L } // 值需要转换成毫秒

        settings.run {
            allowFileAccess = true // 文件权限
            domStorageEnabled = true // H5 通过 window.localStorage 进行数据存储保存时必须设置为 true
            useWideViewPort = false
            loadWithOverviewMode = false

            // 文字缩放固定为 100%
            textZoom = 100
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true
            // 媒体播放不需要用户手势触发
            mediaPlaybackRequiresUserGesture = false
        }

        // Uses the WebView package version when it can be found, and otherwise the user agent
        // string.
        val webviewVersion = AppInfoHelper.getPackageInfo(context)?.versionName ?: settings.userAgentString
        DocsLogger.debug("KEY_DOCSVIEW", "webview constructor", 149, mFileID, "webviewVersion:$webviewVersion," +
                "isFinalReleaseVersion:true,this:$this")
        // Exposes JsBridge to page scripts as window.android. Its methods are called on a WebView
        // background thread, not the main thread.
        addJavascriptInterface(JsBridge(), "android")
        // An empty setting keeps MODE_SINGLE.
        ZegoDocsViewManager.getInstance().getCustomizedConfig(stepModeKey)?.let {
            if (it.isNotEmpty()) {
                stepMode = it
            }
        }

    }

    /**
     * Reports the load outcome: 0 on success, or a ZegoDocsViewConstants error code.
     */
    private fun notifyLoadResult(errorCode: Int) {
        DocsLogger.debug("KEY_DOCSVIEW", "notifyLoadResult()", 243, mFileID,
            "errorCode:$errorCode,docLoadListener is :$loadListener")
        // Only the first result after startLoad reaches the listener and sets loadDone. The
        // listener is cleared afterwards, so later successes and retries report nothing.
        loadListener?.let {
            loadDone = true
            // Wakes the handler so that actions queued before the load finished start to run.
            postFlipMessage()
            it.onLoadFile(errorCode)
        }

        loadListener = null
        // Pushes the step mode and video setting into the page every time, even when no listener
        // was waiting.
        setCustomizedConfig(stepModeKey, stepMode, null)

        val value: String = ZegoDocsViewManager.getInstance().getCustomizedConfig(unloadVideoKey)
        setCustomizedConfig(unloadVideoKey, value, null)
    }

    /**
     * Runs loadTimeout ms after each URL starts. A still-pending load moves on to the next URL.
     */
    private val loadTimeoutTask = Runnable {
        if (loadListener != null) {
            retryNextUrl("onPageFinished() loadTimeout")
        }
    }

    internal inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            DocsLogger.debug(
                "KEY_DOCSVIEW",
                "onPageStarted()",
                79,
                mFileID,
                "view = $view, url = $url, favicon = $favicon"
            )
        }

        /**
         * A finished page is not yet a finished load. Success comes only later, when the page
         * reports its first page and the step counts have been read.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            DocsLogger.debug("KEY_DOCSVIEW", "onPageFinished()", 83, mFileID,"view = $view, url = $url,docLoadListener:$loadListener")
            if (dynamicPpt) {
                // Posted so the scale uses the view width after the current layout pass.
                handler.post {
                    onScaleChanged()

                    val value: String = ZegoDocsViewManager.getInstance().getCustomizedConfig(unloadVideoKey)
                    setCustomizedConfig(unloadVideoKey, value, null)
                }
            }
            // Tells the page script which platform it is running on, using code 1.
            executeJs("javascript:initPlatform(1)", null)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            DocsLogger.error("KEY_ERROR", "onReceivedError()", 90, "", "request:${request?.url},error:$error")
            // 根据webView的url请求判断
            if (currentUrl != null && request != null) {
                // Only an error on the document URL itself starts the next attempt. Failures of
                // images or scripts inside the page are only logged.
                if (currentUrl == request.url.toString()) {
                    // The timeout is cancelled first so the same URL is not retried twice.
                    handler.removeCallbacks(loadTimeoutTask)
                    retryNextUrl("onReceivedError")
                }
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            DocsLogger.error("KEY_ERROR", "onReceivedHttpError()", 309, "", "request:${request?.url} ," +
                    "${errorResponse?.statusCode},${errorResponse?.reasonPhrase}")
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            DocsLogger.error(
                "KEY_ERROR",
                "onReceivedSslError()",
                102,
                "",
                error.toString()
            )
        }

        /**
         * Returning true means the WebView never follows a navigation the page starts, so it stays
         * on the document.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return true
        }
    }

    internal inner class ChromeClient : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            DocsLogger.debug(
                "KEY_DOCSVIEW", "onJsAlert()", 113, mFileID, "view = $view, url = $url, message = $message, result = $result"
            )
            // The alert is consumed without showing a dialog, and confirmed so the page goes on.
            result.confirm()
            // True tells the WebView that the alert has been handled.
            return true
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            consoleMessage?.let {
                // prevent log "The play() request was interrupted by a call to pause()" when rapidly call pause and play
                // prevent log about playback that "can only be initiated by a user gesture"
                val msg = consoleMessage.message()
                // These two playback messages come up often during quick play and pause, so they
                // are dropped instead of logged.
                if (msg.contains("can only be initiated by a user gesture") ||
                    msg.contains("interrupted by a call to pause()")) {
                    // ignore
                } else {
                    DocsLogger.debug(
                        "KEY_DOCSVIEW", "onConsoleMessage()", 119, mFileID, consoleMessage.message() + "  -- From line "
                                + consoleMessage.lineNumber() + "  of "
                                + consoleMessage.sourceId()
                    )
                }
            }


            // True marks the message as handled, so the WebView does not log it again.
            return true
        }
    }

    /**
     * 为了提高代码的可读性
     */
    internal inner class JsBridge {

        /**
         * These single-argument overloads accept the page's calls and do nothing. The two-argument
         * forms below carry the state.
         */
        @JavascriptInterface
        fun syncCurrentPage(currentPage: String) {
        }

        @JavascriptInterface
        fun syncCurrentStep(currentStep: String) {
        }

        @JavascriptInterface
        fun log(jsLog: String) {
            // Sends page script logs into the SDK log under this document's file ID.
            DocsLogger.debug("KEY_DOCSVIEW", "log()", 433, mFileID, "jsLog -> $jsLog")
        }

        @JavascriptInterface
        fun syncCurrentElement(targetInfo: String) {
            DocsLogger.debug(
                "KEY_DOCSVIEW",
                "syncCurrentElement()",
                497,
                "",
                "targetInfo = $targetInfo"
            )
            // Passes the tapped element description to the listener as is, and playAnimation can
            // replay it on another view.
            animationListener?.onPlayAnimation(targetInfo)
        }

        /**
         * Used by non-dynamic documents, which report 1-based page and step numbers. They are
         * turned into the 0-based values kept here.
         */
        @JavascriptInterface
        fun syncCurrentPageStep(currentPage: String, currentStep: String, localAction: Boolean) {
            DocsLogger.debug("KEY_DOCSVIEW", "syncCurrentPageStep()", 930, mFileID, "isDynamicPPT:$dynamicPpt," +
                    "pageIndex = $currentPage,stepIndex = $currentStep, local = $localAction,stepCountMap.isEmpty():${stepCountMap.isEmpty()} ")
            if (!dynamicPpt) {
                try {
                    // Values that are not numbers throw here, and the empty catch skips the whole
                    // update.
                    syncPage(currentPage.toInt() - 1)
                    syncStep(currentStep.toInt() - 1, localAction)
                }
                catch (e: Exception) {}
            }
        }

        /**
         * Dynamic documents report a 0-based page here. Calls for the other kind are ignored.
         */
        @JavascriptInterface
        fun syncCurrentPage(pageIndex: String, localAction: Boolean) {
            DocsLogger.debug("KEY_DOCSVIEW", "syncCurrentPage()", 960, mFileID, "isDynamicPPT:$dynamicPpt," +
                    "pageIndex = $pageIndex, local = $localAction,stepCountMap.isEmpty():${stepCountMap.isEmpty()} ")
            if (dynamicPpt) {
                if (pendingGoto) {
                    // Compared as text. For example, targetPage 3 matches the report "3".
                    if (targetPage.toString() == pageIndex) {
                        pendingGoto = false
                    }
                }
                try {
                    syncPage(pageIndex.toInt())
                }
                catch (e: Exception) {}
            }
        }

        /**
         * Dynamic documents report a 0-based step here. The page's step is set separately by
         * syncCurrentPage.
         */
        @JavascriptInterface
        fun syncCurrentStep(stepIndex: String, localAction: Boolean) {
            DocsLogger.debug("KEY_DOCSVIEW", "syncCurrentStep()", 1036, mFileID, "isDynamicPPT:$dynamicPpt," +
                    "stepIndex = $stepIndex, local = $localAction")
            if (dynamicPpt) {
                try {
                    syncStep(stepIndex.toInt(), localAction)
                }
                catch (e: Exception) {}
            }
        }

        /**
         * A page change always puts the step back to 0, because the page reports steps relative to
         * the page.
         */
        private fun syncPage(pageIdx: Int) {
            currentPage = pageIdx
            currentStep = 0
            // An empty map means no counts have been read since the last clear or URL change. The
            // first page report after a load therefore starts the success path.
            if (stepCountMap.isEmpty()) {
                handler.post {
                    notifyViewReady()
                }
            }
        }

        private fun syncStep(stepIdx: Int, localAction: Boolean) {
            // Negative step reports are ignored, including the flag and the queue handling below.
            if (stepIdx >= 0) {
                currentStep = stepIdx
                // Any step report ends the wait for the running action, so flipTimeoutTask posted
                // before now does nothing.
                flipPending = false

                // A local step comes from a tap inside the page, not from the queue. The click
                // listener is told first and then the queue is woken.
                if (localAction) {
                    handler.post {
                        stepListener?.onStepChangeForClick()
                        postFlipMessage()
                    }
                } else {
                    // The queue is read on the main thread, where actions are added and polled
                    handler.post { actionQueue.peek()?.let { action -> flushAction(action) } }
                }
                // Each accepted step report notifies the step listener after the queue handling
                // above.
                handler.post {
                    stepListener?.onChanged()
                }
            }
        }

        /**
         * Reads the counts again, then reports success if a load listener is still waiting. Once
         * it has been cleared, later calls only refresh the counts.
         */
        private fun notifyViewReady() {
            calculateStepCounts {
                loadListener?.let {
                    handler.post {
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "",
                            981,
                            mFileID,
                            "ZegoDocsViewSuccess"
                        )
                        notifyLoadResult(0)
                    }
                }
            }
        }

        /**
         * Relative actions finish on the first step report. A goto action has all four flags
         * false, so it is only checked again through a stepMessage token.
         */
        private fun flushAction(it: PageStepAction) {
            if (it.nextPage || it.prevPage || it.nextStep || it.prevStep) {
                flipSuccess(it)
            } else {
                // Example: goto page 2 step 3 from page 2 step 1. Each step report sends the
                // action back through processActionQueue, which steps forward until currentStep
                // reaches 2 and then calls flipSuccess.
                msgQueue.add(stepMessage)
                handler.sendEmptyMessage(stepMessage)
            }
        }

        @JavascriptInterface
        fun syncCurrentError(errorCode: String) {
            DocsLogger.debug("KEY_DOCSVIEW", "syncCurrentError()", 984, mFileID, "errorCode = $errorCode")
            // This page error code triggers the same retry as a network failure, on the main
            // thread, since the bridge calls in on its own.
            if (errorCode == ZegoDocsViewConstants.ZegoDocsViewErrorNetworkTimeout.toString()) {
                DocsLogger.debug("KEY_DOCSVIEW","syncCurrentError()",997,"","mCurrentUrlIndex = $urlIndex, mUrls=${urls.joinToString()}")
                // Cancelled here so the timer cannot start a second retry for the same URL.
                handler.removeCallbacks(loadTimeoutTask)
                // Posted because retryNextUrl loads URLs and changes handler state, which is done
                // on the main thread.
                handler.post { retryNextUrl("syncCurrentError()") }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "onDetachedFromWindow()",
            199,
            mFileID,
            "this:$this"
        )
        // Leaving the window drops all pending timers and messages and blanks the page.
        clearWebView()
    }

    /**
     * clear all the callbacks which may somehow affect webview.
     */
    fun clearWebView() {
        // Also used before each retry in retryNextUrl, so a retry starts with no pending timers or
        // step counts.
        DocsLogger.debug("KEY_DOCSVIEW", "clearWebView()", 210, mFileID, "this:$this")

        handler.removeCallbacks(loadTimeoutTask)
        handler.removeCallbacks(flipTimeoutTask)
        // Removes every posted message and runnable, including queued flip messages. msgQueue
        // tokens and actionQueue entries stay where they are.
        handler.removeCallbacksAndMessages(null)

        stepCountMap.clear()
        // Loading about:blank stops the current document and any media in it.
        loadUrl("about:blank")
    }

    fun setStepChangeListener(stepChangeListener: IZegoDocsViewCurrentStepChangeListener) {
        stepListener = stepChangeListener
    }

    fun setScrollCompleteListener(scrollCompleteListener: IZegoDocsViewScrollCompleteListener) {
        scrollListener = scrollCompleteListener
    }

    fun setAnimationListener(animationListener: IZegoDocsViewAnimationListener) {
        this.animationListener = animationListener
    }

    /**
     * Starts loading a document from the first URL. Failures then move through the expanded list
     * until it runs out.
     */
    fun startLoad(urls: Array<String>, isDynamicPPT: Boolean, loadListener: IZegoDocsViewLoadListener?) {
        DocsLogger.debug("KEY_DOCSVIEW", "startLoadWithUrls()", 377, mFileID, "visible = ${visibility == View.VISIBLE}," +
                "isAttached:$isAttachedToWindow, getUrl:$url, urls = ${urls.joinToString()}, loadListener = $loadListener")
        dynamicPpt = isDynamicPPT
        urlIndex = 0
        // Example: 2 URLs with maxRetry 1 gives 4 entries, A B A B. The retries go round the list
        // in order. A previous document's URLs are dropped first.
        val maxCount = maxRetry + 1
        var count = 0
        this.urls = emptyArray()
        while (count++ < maxCount) {
            // Adds the whole caller array once per pass.
            this.urls += urls
        }
        DocsLogger.debug("KEY_DOCSVIEW","startLoadWithUrls()",402,
            mFileID,"mUrls = ${this.urls.joinToString()}")
        // Set before loading starts, so that a timeout or error can still report to it.
        this.loadListener = loadListener
        if (urls.isNotEmpty()) {
            // Index 0 of the caller array is the same URL as index 0 of the expanded list.
            loadUrlInternal(urls[urlIndex])
        } else {
            // With no URL to try, the view is blanked and the failure is reported at once.
            clearWebView()
            notifyLoadResult(ZegoDocsViewConstants.ZegoDocsViewErrorRequestFailure)
        }
    }

    /**
     * Page and step are stored 0-based and returned 1-based.
     */
    fun getCurrentPage(): Int {
        return currentPage + 1
    }

    fun getCurrentStep(): Int {
        return currentStep + 1
    }

    /**
     * pageIndex and stepIndex are 1-based. For example, (3, 2) on a 5-page document queues page
     * index 2 at step index 1.
     */
    @Synchronized
    fun gotoPageWithStep(pageIndex: Int, stepIndex: Int, listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "gotoPageWithStep()",
            162,
            mFileID,
            "pageIndex = $pageIndex, stepIndex = $stepIndex, actionQueue.size = ${actionQueue.size()}"
        )

        // Bounds are checked against pageCount, as set by setLayoutSubFile or the page's own
        // count.
        if (!isValidPage(pageIndex)) {
            DocsLogger.error(
                "KEY_ERROR",
                "gotoPageWithStep()",
                164,
                mFileID,
                "invalid page number : $pageIndex, mPageCount = $pageCount"
            )
            listener?.onScrollComplete(false)
            return
        }
        // Step 0 or a negative step is rejected.
        if (stepIndex <= 0) {
            DocsLogger.error(
                "KEY_ERROR",
                "gotoPageWithStep()",
                169,
                mFileID,
                "invalid stepIdx : $stepIndex"
            )
            listener?.onScrollComplete(false)
            return
        }

        return PageStepAction().let {
            it.pageIndex = pageIndex - 1
            it.stepIndex = stepIndex - 1

            // Checked against the known step count of the target page. With no count known, any
            // step is accepted and the page limits it.
            if (!isStepValid(it)) {
                DocsLogger.error(
                    "KEY_ERROR",
                    "gotoPageWithStep()",
                    333,
                    mFileID,
                    "invalid stepIdx : $stepIndex, out of bound"
                )
                listener?.onScrollComplete(false)
            } else {
                it.listener = listener
                DocsLogger.debug(
                    "KEY_DOCSVIEW",
                    "gotoPageWithStep()",
                    183,
                    mFileID,
                    "actionQueue.peek():" + actionQueue.peek()
                )
                actionQueue.add(it)
                // Adds a token so the handler runs this action once the ones before it finish.
                postFlipMessage()
            }
        }
    }

    fun nextPage(listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug("KEY_DOCSVIEW", "nextPage()", 322, mFileID, "flipListener = $listener")
        // On the last page the request fails at once, without queueing anything.
        if (currentPage >= pageCount - 1) {
            listener?.onScrollComplete(false)
            return
        }
        val action = PageStepAction()
        action.nextPage = true
        // pageIndex is kept for logging only. The page itself is asked to go to its next page.
        action.pageIndex = (currentPage + 1).coerceAtMost(pageCount - 1)
        action.listener = listener

        actionQueue.add(action)
        postFlipMessage()
    }

    fun previousPage(listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug("KEY_DOCSVIEW", "previousPage()", 341, mFileID, "flipListener = $listener")
        // On the first page the request fails at once.
        if (currentPage == 0) {
            listener?.onScrollComplete(false)
            return
        }
        val action = PageStepAction()
        action.prevPage = true
        action.pageIndex = (currentPage - 1).coerceAtLeast(0)
        action.listener = listener

        actionQueue.add(action)
        postFlipMessage()
    }

    fun nextStep(listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "nextStep()",
            362,
            mFileID,
            "actionQueue.size = ${actionQueue.size()}"
        )
        // Asks the page whether a transition is running. The result comes back on the main thread
        // as a JSON string, so the quotes are removed before it is compared with idle.
        queryTransitionState(ValueCallback {
            if ("idle" == it.replace("\"", "")) {
                val action = PageStepAction()
                action.nextStep = true
                action.listener = listener

                DocsLogger.debug(
                    "KEY_DOCSVIEW",
                    "nextStep()",
                    376,
                    mFileID,
                    "actionQueue.peek():" + actionQueue.peek()
                )
                actionQueue.add(action)
                postFlipMessage()
            } else {
                // Any state other than idle rejects the step, so steps are not queued during an
                // animation.
                listener?.onScrollComplete(false)
            }
        })
    }


    fun previousStep(listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "previousStep()",
            388,
            mFileID,
            "actionQueue.size = ${actionQueue.size()}"
        )
        // Same idle check as nextStep, so steps backward are refused during a transition.
        queryTransitionState(ValueCallback {
            if ("idle" == it.replace("\"", "")) {
                val action = PageStepAction()
                action.prevStep = true
                action.listener = listener

                DocsLogger.debug(
                    "KEY_DOCSVIEW",
                    "previousStep()",
                    403,
                    mFileID,
                    "actionQueue.peek():" + actionQueue.peek()
                )
                actionQueue.add(action)
                postFlipMessage()
            } else {
                listener?.onScrollComplete(false)
            }
        })

    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            DocsLogger.debug(
                "KEY_DOCSVIEW",
                "dispatchTouchEvent()",
                388,
                mFileID,
                "actionQueue.size = ${actionQueue.size()}"
            )
        }
        // 有未处理完的翻页动作时不响应触摸
        if (!actionQueue.isEmpty()) {
            // Returning false means this view does not take the gesture at all, and later events
            // of that gesture do not reach the page.
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Reads the page count, then every page's step count, from the page, and then calls callback.
     * If the page count is not a number, callback is never called.
     */
    fun calculateStepCounts(callback: () -> Unit) {
        DocsLogger.debug("KEY_DOCSVIEW", "calculateStepCountInPage()", 595, mFileID, "")
        stepCountMap.clear()
        queryPageCount(ValueCallback {
            it?.toIntOrNull()?.let { count ->
                pageCount = count
                queryAllPageStepCount(ValueCallback {
                    try {
                        // The result comes back as a JSON-encoded string. The first {...} is cut
                        // out and its escaping removed, so a reply that escapes the inner quotes
                        // becomes {"0":2,"1":1}.
                        it.substring(it.indexOf("{"), it.indexOf("}") + 1).replace("\\","").let {
                            val obj = JSONObject(it)
                            // Dynamic documents key the counts 0-based. The others key them
                            // 1-based, and those keys are moved down by one here.
                            if (dynamicPpt) {
                                (0 until pageCount).forEach {
                                    // A missing key throws and ends the loop. The pages already
                                    // read stay in the map, and callback still runs below.
                                    val result = obj.getInt(it.toString())
                                    stepCountMap[it] = result
                                }
                            } else {
                                (1..pageCount).forEach {
                                    val result = obj.getInt(it.toString())
                                    stepCountMap[it - 1] = result
                                }
                            }
                            DocsLogger.debug("KEY_DOCSVIEW","calculateStepCountInPage()",847,
                                mFileID,"stepCountMap:$stepCountMap")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        DocsLogger.error("KEY_DOCSVIEW","calculateStepCountInPage()",850,mFileID,e.toString())
                    }
                    // Runs after both success and parse failure, so a load can still report
                    // success with partial or empty counts.
                    callback.invoke()
                })
            }
        })
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (dynamicPpt) {
            // Static documents keep a scale of 1, so only dynamic ones are resized when the view
            // size changes.
            val (pptWidth, ratio) = applyScale(w)
            DocsLogger.debug("KEY_DOCSVIEW", "onSizeChanged()", 796, mFileID,
                "width:$w, height:$h; oldWidth:$oldw, oldHeight:$oldh; px2dp width: $pptWidth, scale:$ratio")
        }
    }

    /**
     * Always false in this class. It is the flag passed to every page navigation call.
     */
    fun getLocalAction(): Boolean {
        return localAction
    }

    fun playAnimation(targetInfo: String) {
        // Sends a description received through syncCurrentElement, possibly from another view,
        // back into this page as a click.
        triggerElementsClick(targetInfo)
    }

    fun setLayoutSubFile(layoutSubFile: SubFileLayout) {
        this.layoutFile = layoutSubFile

        // Throws if the layout has no page info, and the first page must exist. Its size sets the
        // reference width and ratio.
        val pages = layoutSubFile.getPageInfos()!!
        pageSize = pages[0].size
        mFileID = layoutSubFile.docFileId

        pageSize?.let {
            scale = it.width / it.height.toFloat()
        }
        // The view takes the layout's display size and is centred in its FrameLayout parent.
        val lp = FrameLayout.LayoutParams(layoutSubFile.showSize.width, layoutSubFile.showSize.height)
        lp.gravity = Gravity.CENTER
        layoutParams = lp
        pageCount = layoutSubFile.pageCount
    }

    /**
     * pageNumber is 1-based, as for gotoPageWithStep.
     */
    fun stopPlayPage(pageNumber: Int) {
        stopPlay(pageNumber - 1, null)
    }

    /**
     * scroll equal to 1 allows step navigation to go on across page edges. Any other value or a
     * missing key stops it there.
     */
    fun setOperationAuth(config: HashMap<String, Int>) {
        val jsonObj = JSONObject()
        jsonObj.put("scale", config["scale"])
        jsonObj.put("scroll", config["scroll"])
        // The settings go to the page as a JSON string under the key pptOperationAuth.
        val command = "javascript:setCustomizedConfig(\"" + "pptOperationAuth" + "\",'" + jsonObj.toString() + "')"
        executeJs(command, null)
        scrollAllowed = config["scroll"] == 1
    }

    private var localAction = false

    // 执行 JS 方法，结果通过 callback 返回
    private fun executeJs(jsFunction: String, callback: ValueCallback<String>?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW", "executeJS()", 1158, mFileID, "jsFunction = $jsFunction"
        )
        // The callback gets the JSON-encoded return value on the main thread. If the page returns
        // nothing, it gets the text null.
        evaluateJavascript(jsFunction) {
            DocsLogger.debug(
                "KEY_DOCSVIEW", "evaluateJavascript()", 1167, mFileID, "evaluateJavascript  $jsFunction, result: $it"
            )
            callback?.onReceiveValue(it)
        }
    }

    /**
     * Reapplies the scale for the current width once the page has loaded.
     */
    private fun onScaleChanged() {
        applyScale(width)
    }

    // 根据实时的 width 值计算缩放比例
    private fun applyScale(width: Int): Pair<Int, Float> {
        var pptWidth = pageSize?.width
        // With no layout, the view's own width is used as the reference.
        val pageWidth = pptWidth ?: getWidth()
        // For static documents pptWidth equals pageWidth, so the scale is always 1.
        pptWidth = if (dynamicPpt) width.px2dp() else pageWidth

        val scale = pptWidth / pageWidth.toFloat()
        setCustomizedConfig("scale", scale.toString(), ValueCallback {
            onResizeResult(it)
        })
        return pptWidth to scale
    }

    private fun onResizeResult(scale: String?) {
        DocsLogger.debug("KEY_DOCSVIEW", "resizeByJS()", 789, mFileID, "jsChangeSize call back: $scale")
    }

    /**
     * Converts pixels to dp with the system density, rounding to the nearest value. For example,
     * 1080 at density 3 gives 360.
     */
    private fun Int.px2dp() : Int {
        val scale = Resources.getSystem().displayMetrics.density
        // The stable device density can be read only from API 24, so it is logged only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DocsLogger.debug("KEY_DOCSVIEW", "px2dp()", 670, mFileID, "system density:$scale, app density:${DisplayMetrics.DENSITY_DEVICE_STABLE / DisplayMetrics.DENSITY_DEFAULT.toFloat()}")
        }
        return (this / scale + 0.5f).toInt()
    }

    /**
     * Takes a 0-based page index and converts it for the page type.
     */
    private fun gotoPage(pageIndex: Int, callback: ValueCallback<String>?) {
        // Already on the target page: the empty callback clears busy and a flip message is sent,
        // so processActionQueue takes the step path for this action next time.
        if (currentPage == pageIndex) {
            callback?.onReceiveValue("")
            handler.sendEmptyMessage(flipMessage)
        } else {
            pendingGoto = true
            targetPage = if (dynamicPpt) pageIndex else pageIndex + 1
            val jsCommand = "javascript:gotoPage(${targetPage},${localAction})"
            executeJs(jsCommand, callback)
        }
    }

    /**
     * The step and page commands below pass localAction so the page can tell tap-driven moves from
     * queued ones.
     */
    private fun runNextStep(callback: ValueCallback<String>?) {
        executeJs("javascript:nextStep(${localAction})", callback)
    }

    private fun runPreviousStep(callback: ValueCallback<String>?) {
        executeJs("javascript:previousStep(${localAction})", callback)
    }

    private fun runPreviousPage(callback: ValueCallback<String>?) {
        executeJs("javascript:previousPage(${localAction})", callback)
    }

    private fun runNextPage(callback: ValueCallback<String>?) {
        executeJs("javascript:nextPage(${localAction})", callback)
    }

    /**
     * These queries return JSON-encoded values through the callback, which is called on the main
     * thread.
     */
    private fun queryCurrentPage(callback: ValueCallback<String>?) {
        executeJs("javascript:" + "currentPage()", callback)
    }

    private fun queryPageCount(callback: ValueCallback<String>?) {
        executeJs("javascript:" + "pageCount()", callback)
    }

    private fun queryCurrentStep(callback: ValueCallback<String>?) {
        executeJs("javascript:" + "currentStep()", callback)
    }

    /**
     * Takes a 0-based page and sends a 1-based number for non-dynamic documents.
     */
    private fun queryPageStepCount(pageIndex: Int, callback: ValueCallback<String>?) {
        val index = if (dynamicPpt) {
            pageIndex
        } else {
            pageIndex + 1
        }
        executeJs("javascript:" + "getPageStepCount(${index})", callback)
    }

    private fun queryAllPageStepCount(callback: ValueCallback<String>?) {
        executeJs("javascript:getAllPageStepCount()", callback)
    }

    private fun queryTransitionState(callback: ValueCallback<String>?) {
        executeJs("javascript:" + "transitionState()", callback)
    }

    /**
     * pageNumber is 0-based here. stopPlayPage converts from the public 1-based form.
     */
    private fun stopPlay(pageNumber: Int, callback: ValueCallback<String>?) {
        val pageIdx = pageNumber + if (dynamicPpt) 0 else 1
        executeJs("javascript:" + "stopPlay($pageIdx)", callback)
    }

    /**
     * Both key and value are put inside double quotes in the script call.
     */
    private fun setCustomizedConfig(key: String, value: String, callback: ValueCallback<String>?) {
        executeJs("javascript:" + "setCustomizedConfig(\"" + key + "\",\"" + value + "\")", callback)
    }

    /**
     * Only a JSON object or array is passed on, and it is sent as a literal argument, not as a
     * quoted string.
     */
    private fun triggerElementsClick(targetjson: String) {
        val literal = toJsonLiteral(targetjson)
        if (literal == null) {
            DocsLogger.error("KEY_ERROR", "triggerElementsClick()", 1012, mFileID, "invalid targetInfo : $targetjson")
            return
        }
        executeJs("javascript:" + "triggerElementsClick(" + literal + ")", null)
    }

    private fun toJsonLiteral(json: String): String? {
        return try {
            // JSONTokener reads just the first value. Text, numbers and null give null here, so no
            // script call is made.
            when (val value = JSONTokener(json).nextValue()) {
                is JSONObject, is JSONArray -> value.toString()
                else -> null
            }
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Moves to the next URL in the expanded list. For example, with 4 entries a failure at index 3
     * reports ZegoDocsViewErrorRequestFailure.
     */
    private fun retryNextUrl(from: String) {
        DocsLogger.debug("KEY_DOCSVIEW", "retryNextUrl()", 1027, "",
            "from=$from, mCurrentUrlIndex = $urlIndex, mUrls=${urls.joinToString()}")
        // Blanks the view first, which also cancels the old load timer and all queued handler
        // messages.
        clearWebView()

        if (urlIndex < (urls.size - 1)) {
            urlIndex += 1
            loadUrlInternal(urls[urlIndex])
        } else {
            notifyLoadResult(ZegoDocsViewConstants.ZegoDocsViewErrorRequestFailure)
        }
    }

    /**
     * Starts a load and restarts the timeout for it.
     */
    private fun loadUrlInternal(url: String) {
        // super.loadUrl is called directly, so this load does not go through any override of
        // loadUrl.
        super.loadUrl(url)
        DocsLogger.debug("KEY_DOCSVIEW", "innerLoadUrl()", 398, mFileID,
            "visible = ${visibility == View.VISIBLE},url != loadUrl：${url != currentUrl}," +
                    "isAttached:$isAttachedToWindow,url:$url")
        // Counts are kept when the same URL loads again and dropped when it changes, because a
        // different document may have other counts.
        if (url != currentUrl) {
            stepCountMap.clear()
        }
        currentUrl = url
        handler.removeCallbacks(loadTimeoutTask)
        handler.postDelayed(loadTimeoutTask, loadTimeout)
    }

    /**
     * Each call adds exactly one token to match the handler message it sends.
     */
    private fun postFlipMessage() {
        msgQueue.add(flipMessage)
        handler.sendEmptyMessage(flipMessage)
    }

    /**
     * Takes a 1-based page number, from 1 to pageCount inclusive.
     */
    private fun isValidPage(pageIdx: Int): Boolean {
        return pageIdx >= 1 && pageIdx <= pageCount
    }

    /**
     * Starts one action. Flags are checked in order nextPage, prevPage, nextStep, prevStep, and an
     * action with no flag set is an absolute goto.
     */
    private fun processActionQueue(action: PageStepAction, callback: ValueCallback<String>?) {
        DocsLogger.debug("KEY_DOCSVIEW", "processActionQueue()", 189, mFileID, "actionQueue.size=${actionQueue.size()}," +
                "currentPageIdx =$currentPage,currentStepIdx:$currentStep,pageStepAction=$action")
        when {
            action.nextPage -> runNextPage(callback)
            action.prevPage -> runPreviousPage(callback)
            action.nextStep -> {
                processNextStep(action, callback)
                return
            }
            action.prevStep -> {
                processPreviousStep(action, callback)
                return
            }
            else -> {
                // A goto first moves to its page. After the page report resets the step to 0,
                // later rounds move one step at a time toward the target step.
                if (currentPage != action.pageIndex) {
                    gotoPage(action.pageIndex, callback)
                } else  {
                    when {
                        currentStep < action.stepIndex -> processNextStep(action,callback)
                        currentStep > action.stepIndex -> processPreviousStep(action, callback)
                        else -> {
                            flipSuccess(action)
                            callback?.onReceiveValue("")
                        }
                    }
                    // The step paths arm their own timers, so they return before the page-flip
                    // timer below.
                    return
                }
            }
        }
        // Page flips and page jumps wait up to 15 s for a page report. The report clears
        // flipPending and makes the timer do nothing.
        flipPending = true
        handler.removeCallbacks(flipTimeoutTask)
        handler.postDelayed(flipTimeoutTask, flipTimeout)
    }

    /**
     * Takes 0-based values. With a count of 4, steps 0 to 3 pass. With no count known, every step
     * passes.
     */
    private fun isStepValid(action: PageStepAction) : Boolean {
        val idx = action.pageIndex
        val step = action.stepIndex
        val stepCount: Int? = stepCountMap[idx]
        return (stepCount == null || step <= stepCount - 1)
    }

    /**
     * Steps back within the page. At step 0 it either goes to the previous page or settles the
     * action.
     */
    private fun processPreviousStep(it: PageStepAction, callback: ValueCallback<String>?) {

        if (currentStep <= 0) {
            if (currentPage == 0) {
                // Nothing comes before the first step of the first page, so the action fails.
                flipFail(it)
            } else {
                if (scrollAllowed) {
                    if (dynamicPpt && stepMode == MODE_MULTI) {
                        // 多步模式下到达本页第一步即视为完成，不自动翻页
                        flipSuccess(it)
                    } else {
                        // The page report from this jump resets the step to 0, and the action
                        // finishes on that report's step.
                        gotoPage(currentPage - 1, callback)
                        flipPending = true
                        handler.removeCallbacks(flipTimeoutTask)
                        handler.postDelayed(flipTimeoutTask, flipTimeout)
                        return
                    }
                } else {
                    flipFail(it)
                }
            }
            // Answers the JS callback itself for the outcomes that make no JS call, so busy is
            // cleared.
            callback?.onReceiveValue("")

        } else {
            runPreviousStep(callback)
            flipPending = true
            handler.removeCallbacks(flipTimeoutTask)
            // A step inside the page uses the 1 s limit.
            handler.postDelayed(flipTimeoutTask, stepTimeout)
        }
    }

    private fun processNextStep(it: PageStepAction, callback: ValueCallback<String>?) {
        // Uses the count for the page being shown. With no count known, the page decides whether a
        // next step exists.
        val stepCount = stepCountMap[currentPage]
        DocsLogger.debug("KEY_DOCSVIEW", "processNextStep()", 292, mFileID, "stepCount = $stepCount,it = $it")
        if (stepCount == null) {
            runNextStep(callback)
            flipPending = true
            handler.removeCallbacks(flipTimeoutTask)
            handler.postDelayed(flipTimeoutTask, flipTimeout)
        } else {
            // Example: with 3 steps, currentStep 2 is the last one, so the next move goes to the
            // next page or settles the action.
            if (currentStep >= stepCount - 1) {
                if (currentPage == pageCount - 1) {
                    flipFail(it)
                } else {
                    if (scrollAllowed) {
                        if (dynamicPpt && stepMode == MODE_MULTI) {
                            // 多步模式下到达本页最后一步即视为完成，不自动翻页
                            flipSuccess(it)
                        } else {
                            gotoPage(currentPage + 1, callback)
                            flipPending = true
                            handler.removeCallbacks(flipTimeoutTask)
                            handler.postDelayed(flipTimeoutTask, flipTimeout)
                            return
                        }
                    } else {
                        flipFail(it)
                    }
                }
                // Same as in processPreviousStep: the outcomes that make no JS call clear busy
                // here.
                callback?.onReceiveValue("")
            } else {
                runNextStep(callback)
                flipPending = true
                handler.removeCallbacks(flipTimeoutTask)
                handler.postDelayed(flipTimeoutTask, stepTimeout)
            }
        }
    }

    /**
     * Pops the head action, which is the one just run, and reports success to its own listener and
     * to the view-wide listener.
     */
    private fun flipSuccess(action: PageStepAction) {
        DocsLogger.debug("KEY_DOCSVIEW", "flipSuccess()", 286, mFileID, "action = $action")
        actionQueue.poll()
        flipPending = false
        handler.removeCallbacks(flipTimeoutTask)
        action.listener?.onScrollComplete(true)
        scrollListener?.onScrollComplete(true)
        // Wakes the handler for the next queued action.
        postFlipMessage()
    }

    /**
     * Same as flipSuccess but reports false. Both listeners are told.
     */
    private fun flipFail(action: PageStepAction) {
        DocsLogger.error("KEY_DOCSVIEW", "flipFail()", 296, mFileID, "action = $action")
        actionQueue.poll()
        flipPending = false
        handler.removeCallbacks(flipTimeoutTask)
        action.listener?.onScrollComplete(false)
        scrollListener?.onScrollComplete(false)
        postFlipMessage()
    }

    /**
     * Runs when the page has not reported within the limit. Without this, the head action would
     * block the queue for good.
     */
    private val flipTimeoutTask = Runnable {
        if (flipPending) {
            actionQueue.poll()?.let {
                DocsLogger.error("KEY_ERROR", "timeoutRunnable()", 310, mFileID, "-------timeout------- : $it")
                it.listener?.onScrollComplete(false)
                scrollListener?.onScrollComplete(false)
            }
            flipPending = false
            // Clears busy as well, because the JS callback for the action may not have come back.
            busy = false
            postFlipMessage()
        }
    }

    /**
     * One queued navigation request. pageIndex and stepIndex are 0-based, and when no flag is set
     * the action is a goto to that page and step.
     */
    internal class PageStepAction {
        var pageIndex: Int = 0
        var stepIndex: Int = 0
        var timestamp: Long = 0
        var nextStep = false
        var prevStep = false
        var nextPage: Boolean = false
        var prevPage: Boolean = false
        var listener: IZegoDocsViewScrollCompleteListener? = null

        override fun toString(): String {
            return "PageStepAction(pageIndex=$pageIndex, stepIndex=$stepIndex, timestamp=$timestamp, " +
                    "nextStep=$nextStep, prevStep=$prevStep, nextPage=$nextPage, prevPage=$prevPage, listener=$listener)"
        }
    }

    /**
     * FIFO list in which poll and peek return null when it is empty instead of throwing.
     */
    internal class ActionQueue<T> {
        private val items = mutableListOf<T>()

        fun size() = items.size

        fun isEmpty() = items.isEmpty()

        fun add(value: T) = items.add(value)

        /**
         * Removes from the front, so each removal moves the remaining items up, which is fine for
         * the few actions usually queued.
         */
        fun poll() = if (!isEmpty()) items.removeAt(0) else null

        fun hasItems() = items.isNotEmpty()

        fun peek() = if (!isEmpty()) items[0] else null

        override fun toString() = items.toString()
    }
}
