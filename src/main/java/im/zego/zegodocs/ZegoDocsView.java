package im.zego.zegodocs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoDocsViewPage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view that displays a document; delegates to {@link ZegoDocsViewImpl}.
 */
public class ZegoDocsView extends FrameLayout {

    /**
     * Opaque white, so any area the centred content does not cover shows as white.
     */
    private static final int BACKGROUND_COLOR = 0xFFFFFFFF;

    /**
     * Assigned once in initView, which every constructor reaches, so it is never null after
     * construction.
     */
    private ZegoDocsViewImpl docsViewImpl;

    public ZegoDocsView(@NonNull Context context) {
        // Each shorter constructor chains to the three-argument one so initView runs exactly once.
        this(context, null);
    }

    public ZegoDocsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZegoDocsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Sets the background before the child view is added, so the frame is white from the
        // start.
        setBackgroundColor(BACKGROUND_COLOR);
        docsViewImpl = new ZegoDocsViewImpl(getContext());
        // WRAP_CONTENT plus CENTER gravity lets the inner view size itself and sit in the middle
        // of this frame.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // Every public method below forwards to this single child; nothing else is added to the
        // frame.
        addView(docsViewImpl, lp);
    }

    /**
     * Get the file id of the current DocsView corresponding to the file
     */
    public String getFileID() {
        return docsViewImpl.getFileID();
    }

    /**
     * Get the file type of the current DocsView display
     *
     * @return file type Refer to {@link ZegoDocsViewConstants}
     */
    public int getFileType() {
        return docsViewImpl.getFileType();
    }

    /**
     * Get the file name for the current DocsView display
     *
     * @return Corresponding file name string
     */
    public String getFileName() {
        return docsViewImpl.getFileName();
    }

    /**
     * Get the page visible to the user at the top
     *
     * @return current page
     */
    public int getCurrentPageAtTop() {
        return docsViewImpl.getCurrentPageAtTop();
    }

    /**
     * Get the current page number
     *
     * @return current page
     */
    public int getCurrentPage() {
        return docsViewImpl.getCurrentPage();
    }

    /**
     * Get current page number animation step
     *
     * @return current step
     */
    public int getCurrentStep() {
        return docsViewImpl.getCurrentStep();
    }

    /**
     * Get the total page count of the file displayed in the current DocsView
     *
     * @return The page count
     */
    public int getPageCount() {
        return docsViewImpl.getPageCount();
    }

    /**
     * Get the position percentage of the current DocsView
     *
     * @return percentage 0 start, 1.0f the end
     */
    public float getVerticalPercent() {
        return docsViewImpl.getVerticalPercent();
    }

    /**
     * Get the current visible size of the DocsView
     *
     * @return visible size
     */
    public Size getVisibleSize() {
        return docsViewImpl.getVisibleSize();
    }

    /**
     * Get the current content size of the DocsView
     *
     * @return content size
     */
    public Size getContentSize() {
        return docsViewImpl.getContentSize();
    }

    /**
     * Get the sheet name list of the file
     *
     * @return sheet names
     */
    public ArrayList<String> getSheetNameList() {
        return docsViewImpl.getSheetNameList();
    }

    /**
     * Set DocsView load estimate size
     *
     * @param width  width in px
     * @param height height in px
     */
    public void setEstimatedSize(int width, int height) {
        // Takes effect only if called before loadFile, because it sets the estimated size used
        // while loading.
        docsViewImpl.setEstimatedSize(width, height);
    }

    /**
     * Get the bound whiteboard ID
     *
     * @return whiteboard ID
     */
    public long getAssociatedWhiteboardID() {
        return docsViewImpl.getAssociatedWhiteboardID();
    }

    /**
     * Set the bound whiteboard ID
     *
     * @param whiteboardID the associated whiteboard ID
     */
    public void setAssociatedWhiteboardID(long whiteboardID) {
        docsViewImpl.setAssociatedWhiteboardID(whiteboardID);
    }

    /**
     * Set DocsView scrolling event listener
     */
    public void setDocsViewListener(IZegoDocsViewListener listener) {
        docsViewImpl.setDocsViewListener(listener);
    }

    /**
     * Clean up cache files
     */
    public void clearCache() {
        docsViewImpl.clearCache();
    }

    /**
     * Calling this method can flip the corresponding page number
     *
     * @param pageIndex The page num range is [1, pageCount]
     * @param listener  The callback method following the page turning action
     */
    public void flipPage(int pageIndex, IZegoDocsViewScrollCompleteListener listener) {
        // Page numbers are 1-based, so the valid range is 1 to getPageCount().
        docsViewImpl.flipPage(pageIndex, listener);
    }

    /**
     * Calling this method can flip the corresponding page num and step
     *
     * @param pageIndex The page num range is [1, pageCount]
     * @param listener  The callback method following the page turning action
     */
    public void flipPage(int pageIndex, int step, IZegoDocsViewScrollCompleteListener listener) {
        // Same 1-based page rule as the two-argument flipPage, with an animation step added.
        docsViewImpl.flipPage(pageIndex, step, listener);
    }

    /**
     * Get the set of thumbnail URLs corresponding to the file
     *
     * @return The thumbnail addr list
     */
    public ArrayList<String> getThumbnailUrlList() {
        return docsViewImpl.getThumbnailUrlList();
    }

    /**
     * Load a file
     *
     * @param fileID        The file id
     * @param authKey       The auth key of the file
     * @param listener      LoadFile status and result monitoring
     */
    public void loadFile(@NonNull String fileID, String authKey, @NonNull IZegoDocsViewLoadListener listener) {
        // fileID and listener must be non-null; authKey may be null.
        docsViewImpl.loadFile(fileID, authKey, listener);
    }

    /**
     * Go to the next animation step
     */
    public void nextStep(IZegoDocsViewScrollCompleteListener listener) {
        docsViewImpl.nextStep(listener);
    }

    /**
     * Get the PPT page notes of the given page
     *
     * @return The PPT page notes
     */
    public String getPPTNotes(int pageIndex) {
        return docsViewImpl.getPPTNotes(pageIndex);
    }

    /**
     * Go to the previous animation step
     */
    public void previousStep(IZegoDocsViewScrollCompleteListener listener) {
        docsViewImpl.previousStep(listener);
    }

    /**
     * Reload the currently loaded file
     *
     * @param listener The callback method after a reLoadFile operation is performed
     */
    public void reloadFile(IZegoDocsViewLoadListener listener) {
        docsViewImpl.reloadFile(listener);
    }

    /**
     * set DocsView scale
     *
     * @param scale  scale factor
     * @param pointX 0<=pointX<=DocsView frame width
     * @param pointY 0<=pointY<=DocsView frame height
     */
    public void scaleDocsView(float scale, float pointX, float pointY) {
        // pointX and pointY give the scale centre in view pixels and must fall inside the view's
        // frame.
        docsViewImpl.scaleDocsView(scale, pointX, pointY);
    }

    /**
     * Scrolling the document to the corresponding location
     *
     * @param percent  value: [0,1],  0:top, 1:bottom
     * @param listener The callback method after a scrollTo operation is performed
     */
    public void scrollTo(float percent, IZegoDocsViewScrollCompleteListener listener) {
        // percent runs from 0 (top) to 1 (bottom), matching the range returned by
        // getVerticalPercent.
        docsViewImpl.scrollTo(percent, listener);
    }

    /**
     * Set whether to support the manual sliding of documents
     * true: The document supports manual sliding
     * 　false: manual sliding of documents is not supported
     */
    public void setManualScrollEnable(boolean enable) {
        docsViewImpl.setManualScrollEnable(enable);
    }

    /**
     * Set whether to support scaling of documents
     * true: The document supports scaling
     * 　false: The document does not support scaling
     */
    public void setScaleEnable(boolean enable) {
        docsViewImpl.setScaleEnable(enable);
    }

    /**
     * Obtain whether to support scaling of documents
     *
     * @return true support zoom, false not support
     */
    public boolean isScaleEnable() {
        return docsViewImpl.isScaleEnable();
    }

    /**
     * Switch the file currently displayed by DocsView to the corresponding sheet
     */
    public void switchSheet(int sheetIndex, IZegoDocsViewLoadListener listener) {
        docsViewImpl.switchSheet(sheetIndex, listener);
    }

    /**
     * Unload the file currently displayed by DocsView
     */
    public void unloadFile() {
        docsViewImpl.unloadFile();
    }

    /**
     * Play an animation
     *
     * @param animationInfo The animation info
    */
    public void playAnimation(@NonNull String animationInfo) {
        docsViewImpl.playAnimation(animationInfo);
    }

    /**
     * Set animation playback event listener
     *
     * @param listener The listener of animation playback
     */
    public void setAnimationListener(IZegoDocsViewAnimationListener listener) {
        docsViewImpl.setAnimationListener(listener);
    }

    /**
     * Stop playback
     */
    public void stopPlay(int page) {
        // Takes the 1-based page whose playback stops.
        docsViewImpl.stopPlay(page);
    }

    /**
     * Set the current page number animation step change event listener
     */
    public void setStepChangeListener(IZegoDocsViewCurrentStepChangeListener listener) {
        docsViewImpl.setStepChangeListener(listener);
    }

    /**
     * Set DocsView visible area size change listener
     */
    public void setVisibleSizeChangedListener(IZegoDocsViewVisibleSizeChangedListener listener) {
        docsViewImpl.setVisibleSizeChangedListener(listener);
    }
    /**
     * Obtain the current content width-to-height ratio
     */
    public float getAspectRadio() {
        // Width divided by height: for example, 1920 by 1080 content gives about 1.78.
        return docsViewImpl.getAspectRadio();
    }

    /**
     * Set animation scroll complete listener
     */
    public void setScrollCompleteListener(IZegoDocsViewScrollCompleteListener listener) {
        docsViewImpl.setScrollCompleteListener(listener);
    }

    /**
     * 获取 PageNum 在 pageNumMap 中对应的 pageIndex
     *
     * @param pageNum 页码
     * @return pageIndex 页码索引
     */
    public int getPageIndex(int pageNum) {
        // Converts a page number to its index in the page map.
        return docsViewImpl.getPageIndex(pageNum);
    }

    /**
     * Get the current page info
     *
     * @return The current page info
     */
    public ZegoDocsViewPage getCurrentPageInfo() {
        return docsViewImpl.getCurrentPageInfo();
    }
    
    /**
     * Set user operation permissions
     *
     * @param auth key:value,    0:close; 1:open
     */
    public void setOperationAuth(HashMap<String, Integer> auth) {
        // Each value is 0 to turn an operation off or 1 to turn it on.
        docsViewImpl.setOperationAuth(auth);
    }
}
