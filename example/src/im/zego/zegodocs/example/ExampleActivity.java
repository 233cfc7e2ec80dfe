/*
 * Drives one document through the library as a chain of callbacks: init, then upload, then load,
 * then a flip to page 2, each step started only from the success callback of the one before. Every
 * step writes a line to logcat and to the public log list. The public done flag turns true at
 * whichever point the chain ends, whether by failure or after the flip, so a runner can poll it.
 * The document path and the H5 page count come from Intent extras.
 */
package im.zego.zegodocs.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import im.zego.zegodocs.ZegoDocsView;
import im.zego.zegodocs.ZegoDocsViewConfig;
import im.zego.zegodocs.ZegoDocsViewConstants;
import im.zego.zegodocs.ZegoDocsViewCustomH5Config;
import im.zego.zegodocs.ZegoDocsViewManager;
import im.zego.zegodocs.IZegoDocsViewUploadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app does with the library: init the manager, show a ZegoDocsView, upload the document
 * it is given, load the converted file and flip to page 2. Each result is logged.
 */
public class ExampleActivity extends Activity {

    /**
     * Intent extra with the document path; a path ending in ".zip" is uploaded as custom H5, any
     * other as a normal file.
     */
    public static final String EXTRA_FILE = "docs.file";
    /** Pages of a custom H5 zip, which the app tells the service (the example's own has 3). */
    public static final String EXTRA_H5_PAGES = "docs.h5pages";
    private static final String TAG = "ZegoDocsExample";

    /**
     * Public so a runner can print it after the Activity finishes its chain; lines are kept in
     * call order.
     */
    public final List<String> log = new ArrayList<>();
    /**
     * Set on a failed init, a failed upload, a failed load or after the flip answers, and never
     * reset.
     */
    public boolean done;
    private ZegoDocsView docsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        docsView = new ZegoDocsView(this);
        setContentView(docsView);

        ZegoDocsViewConfig config = new ZegoDocsViewConfig();
        config.setAppID(1234567890L);
        config.setAppSign("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        // The upload starts only from this callback, so it never runs before init has succeeded.
        ZegoDocsViewManager.getInstance().init(getApplication(), config, errorCode -> {
            log("onInit " + errorCode);
            if (errorCode == ZegoDocsViewConstants.ZegoDocsViewSuccess) {
                upload(getIntent().getStringExtra(EXTRA_FILE));
            } else {
                done = true;
            }
        });
    }

    private void upload(String path) {
        // Called many times per upload: a non-success code ends the chain, the upload state only
        // reports progress, and any other successful state is taken as the end of conversion,
        // whose message carries the file id to load.
        IZegoDocsViewUploadListener listener = (state, errorCode, message) -> {
            if (errorCode != ZegoDocsViewConstants.ZegoDocsViewSuccess) {
                log("upload failed, state " + state + ", error " + errorCode);
                done = true;
            } else if (state == ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload) {
                log("upload " + message.get(ZegoDocsViewConstants.UPLOAD_PERCENT));
            } else {
                String fileId = (String) message.get(ZegoDocsViewConstants.UPLOAD_FILEID);
                log("converted, file id " + fileId);
                load(fileId);
            }
        };
        if (path.endsWith(".zip")) {
            ZegoDocsViewCustomH5Config h5 = new ZegoDocsViewCustomH5Config();
            h5.width = 960;
            h5.height = 540;
            // The page count defaults to 3 when the Intent has no such extra.
            h5.pageCount = getIntent().getIntExtra(EXTRA_H5_PAGES, 3);
            ZegoDocsViewManager.getInstance().uploadH5File(path, h5, listener);
        } else {
            ZegoDocsViewManager.getInstance().uploadFile(path,
                    ZegoDocsViewConstants.ZegoDocsViewRenderTypeVectorAndIMG, listener);
        }
    }

    private void load(String fileId) {
        // On a failed load the return skips the flip, so flipPage only runs on a loaded file.
        docsView.loadFile(fileId, "", errorCode -> {
            log("onLoadFile " + errorCode);
            if (errorCode != ZegoDocsViewConstants.ZegoDocsViewSuccess) {
                done = true;
                return;
            }
            log("file " + docsView.getFileName() + ", page count " + docsView.getPageCount());
            // done is set whatever the flip answers, and the log shows the page the view reports
            // afterwards.
            docsView.flipPage(2, success -> {
                log("flipPage 2 " + success + ", current page " + docsView.getCurrentPage());
                done = true;
            });
        });
    }

    /**
     * Also runs on the library's callbacks, so the list is only read once done is set.
     */
    private void log(String line) {
        Log.i(TAG, line);
        log.add(line);
    }
}
