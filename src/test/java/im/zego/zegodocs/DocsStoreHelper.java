package im.zego.zegodocs;

import java.io.File;

/** Reaches into the stand-in service's store, as a service that lost a document would be. */
final class DocsStoreHelper {
    static void deleteStore(ZegoDocsViewConfig config, String fileId) {
        delete(new File(config.getDataFolder(), "store/" + fileId));
    }

    private static void delete(File file) {
        // listFiles() is null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete() does not remove a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
