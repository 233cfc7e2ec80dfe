/*
 * Builds the files the tests upload and records what upload and cache listeners hear. PDF, pptx
 * and xlsx files are written with PDFBox and POI, zips with java.util.zip, and PNGs with ImageIO;
 * the example custom H5 document is zipped from the project tree. idle runs the main looper's due
 * tasks, and Events keeps every callback's state, code and message in call order.
 */
package im.zego.zegodocs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Documents the tests make, and the listener records they read. */
final class TestDocs {

    /**
     * Runs only the tasks already due, without moving the looper's clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PDF with one page of each given width and height, in points. */
    static File pdf(File file, int... sizes) throws IOException {
        try (PDDocument document = new PDDocument()) {
            // Sizes come in pairs; an odd count throws on the missing height.
            for (int i = 0; i < sizes.length; i += 2) {
                document.addPage(new PDPage(new PDRectangle(sizes[i], sizes[i + 1])));
            }
            document.save(file);
        }
        return file;
    }

    /** A pptx with one slide for each note. */
    static File pptx(File file, String... notes) throws IOException {
        try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(file)) {
            for (String note : notes) {
                XSLFSlide slide = show.createSlide();
                // The note goes into the body placeholder of the slide's notes page; other
                // placeholders are left alone.
                for (XSLFTextShape shape : show.getNotesSlide(slide).getPlaceholders()) {
                    if (shape.getPlaceholder() == Placeholder.BODY) {
                        shape.setText(note);
                    }
                }
            }
            show.write(out);
        }
        return file;
    }

    static File xlsx(File file, String... sheets) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (String sheet : sheets) {
                // Each sheet holds its own name in cell A1, so every sheet has content.
                book.createSheet(sheet).createRow(0).createCell(0).setCellValue(sheet);
            }
            book.write(out);
        }
        return file;
    }

    /** A zip of the given files, each stored under its name at the root. */
    static File zip(File file, File... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (File entry : entries) {
                // Only the file name is kept, so folders are dropped and two files with the same
                // name cannot go into one zip.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(Files.readAllBytes(entry.toPath()));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** The example custom H5 document, zipped: three pages of 2, 3 and 1 steps. */
    static File exampleH5(File file) throws IOException {
        // The path is relative, so the tests must run from the project root.
        return zip(file, new File("example/custom-h5/index.html"));
    }

    static ZegoDocsViewCustomH5Config h5Config(int width, int height, int pageCount, String... thumbnails) {
        ZegoDocsViewCustomH5Config config = new ZegoDocsViewCustomH5Config();
        config.width = width;
        config.height = height;
        config.pageCount = pageCount;
        // With no thumbnails given this is an empty array, not null.
        config.thumbnailList = thumbnails;
        return config;
    }

    static File png(File file, int width, int height) throws IOException {
        // The image is all black, in RGB with no alpha.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** What an upload or cache listener heard: state, code and a copy of the message. */
    static final class Events implements IZegoDocsViewUploadListener, IZegoDocsViewCacheListener {
        /**
         * codes and messages grow together, so index i of each comes from the same call.
         */
        final List<int[]> codes = new ArrayList<>();
        final List<HashMap<String, Object>> messages = new ArrayList<>();

        @Override
        public void onUpload(int state, int errorCode, HashMap<String, Object> extendMessage) {
            codes.add(new int[]{state, errorCode});
            // A copy keeps the message as it was at the call even if the caller reuses its map; a
            // null message throws here.
            messages.add(new HashMap<>(extendMessage));
        }

        @Override
        public void onCache(int state, int errorCode, HashMap<String, Object> extendMessage) {
            // Cache events go into the same lists as uploads, so a test tells them apart only by
            // what it called.
            onUpload(state, errorCode, extendMessage);
        }

        int[] last() {
            // Throws when nothing has been heard yet.
            return codes.get(codes.size() - 1);
        }

        Object lastValue(String key) {
            return messages.get(messages.size() - 1).get(key);
        }
    }
}
