/*
 * STAND-IN for the cloud service's document conversion (part of the native core stand-in, see
 * ShadowZegoDocsSDK). It identifies a stored document and reads its structure with served
 * packages: images with the platform's decoders, PDF with PDFBox, pptx and xlsx with Apache POI.
 * What it finds is written beside the stored original as info.json, which loading reads.
 */
package im.zego.zegodocs.stub;

import android.graphics.BitmapFactory;
import android.net.Uri;

import im.zego.zegodocs.ZegoDocsViewCustomH5Config;
import im.zego.zegodocs.sdk.ZegoSize;
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo;
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile;
import im.zego.zegodocs.sdk.model.ZegoDocsVirtualPageInfo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class DocsConverter {

    static final int PPT = 1, XLS = 4, PDF = 8, IMG = 16, CUSTOM_H5 = 4096;

    private DocsConverter() {
    }

    static int docTypeOf(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": case "jpg": case "jpeg": case "bmp": case "gif": case "webp":
                return IMG;
            case "pdf":
                return PDF;
            case "pptx":
                return PPT;
            case "xlsx":
                return XLS;
            default:
                return 0;
        }
    }

    /** Reads the stored original and writes info.json; answers the final convert status. */
    static int convert(File original, String fileName, int docType, File folder) throws IOException, JSONException {
        if (original.length() == 0) {
            return ShadowZegoDocsSDK.EMPTY;
        }
        JSONArray subFiles = new JSONArray();
        switch (docType) {
            case IMG: {
                int[] size = imageSize(original);
                if (size == null) {
                    return ShadowZegoDocsSDK.UNREADABLE;
                }
                subFiles.put(subFile(fileName).put("pages", new JSONArray().put(page(size[0], size[1], ""))));
                break;
            }
            case PDF: {
                try (PDDocument document = Loader.loadPDF(original)) {
                    JSONArray pages = new JSONArray();
                    for (PDPage page : document.getPages()) {
                        pages.put(page(Math.round(page.getMediaBox().getWidth()), Math.round(page.getMediaBox().getHeight()), ""));
                    }
                    subFiles.put(subFile(fileName).put("pages", pages));
                } catch (InvalidPasswordException e) {
                    return ShadowZegoDocsSDK.ENCRYPTED;
                } catch (IOException e) {
                    return ShadowZegoDocsSDK.UNREADABLE;
                }
                break;
            }
            case PPT:
            case XLS: {
                if (isEncryptedOffice(original)) {
                    return ShadowZegoDocsSDK.ENCRYPTED;
                }
                try (InputStream in = new FileInputStream(original)) {
                    if (docType == PPT) {
                        readSlides(new XMLSlideShow(in), fileName, subFiles);
                    } else {
                        readSheets(new XSSFWorkbook(in), subFiles);
                    }
                } catch (Exception e) {
                    return ShadowZegoDocsSDK.UNREADABLE;
                }
                break;
            }
            default:
                return ShadowZegoDocsSDK.UNREADABLE;
        }
        JSONObject info = new JSONObject().put("docType", docType).put("fileName", fileName)
                .put("original", original.getName()).put("subFiles", subFiles);
        if (pageCount(info) == 0) {
            return ShadowZegoDocsSDK.EMPTY;
        }
        writeInfo(folder, info);
        return ShadowZegoDocsSDK.CONVERTED;
    }

    /** 0 for a zip with an index.html at its root, else the code that refuses it. */
    static int checkH5Zip(ShadowZegoDocsSDK.Source source) {
        if (source == null) {
            return ShadowZegoDocsSDK.NOT_EXIST;
        }
        try (ZipInputStream zip = new ZipInputStream(source.open())) {
            boolean any = false;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                if (entry.getName().equals("index.html")) {
                    return 0;
                }
            }
            return any ? ShadowZegoDocsSDK.NO_INDEX : ShadowZegoDocsSDK.BAD_ZIP;
        } catch (IOException e) {
            return ShadowZegoDocsSDK.BAD_ZIP;
        }
    }

    /** Unzips a custom H5 document beside its original; its pages are the ones the config gives. */
    static int convertH5(File original, String fileName, ZegoDocsViewCustomH5Config config, File folder)
            throws IOException, JSONException {
        File site = new File(folder, "h5");
        String root = site.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(original))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(site, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    return ShadowZegoDocsSDK.UNREADABLE;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    Files.copy(zip, out.toPath());
                }
            }
        }
        String[] thumbnails = config.thumbnailList == null ? new String[0] : config.thumbnailList;
        JSONArray pages = new JSONArray();
        for (int i = 0; i < config.pageCount; i++) {
            pages.put(page(config.width, config.height, "").put("thumbnail", i < thumbnails.length ? thumbnails[i] : ""));
        }
        writeInfo(folder, new JSONObject().put("docType", CUSTOM_H5).put("fileName", fileName)
                .put("original", original.getName()).put("subFiles", new JSONArray().put(subFile(fileName)
                        .put("url", Uri.fromFile(new File(site, "index.html")).toString()).put("pages", pages))));
        return ShadowZegoDocsSDK.CONVERTED;
    }

    private static void readSlides(XMLSlideShow show, String fileName, JSONArray subFiles) throws IOException, JSONException {
        try (XMLSlideShow ppt = show) {
            Dimension size = ppt.getPageSize();
            JSONArray pages = new JSONArray();
            for (XSLFSlide slide : ppt.getSlides()) {
                StringBuilder notes = new StringBuilder();
                XSLFNotes slideNotes = slide.getNotes();
                if (slideNotes != null) {
                    for (XSLFShape shape : slideNotes.getShapes()) {
                        if (shape instanceof XSLFTextShape && ((XSLFTextShape) shape).getPlaceholder() == Placeholder.BODY) {
                            notes.append(((XSLFTextShape) shape).getText());
                        }
                    }
                }
                pages.put(page(size.width, size.height, notes.toString()));
            }
            subFiles.put(subFile(fileName).put("pages", pages));
        }
    }

    /** One sub-file a sheet, one page a sheet, as large as its used columns and rows. */
    private static void readSheets(XSSFWorkbook workbook, JSONArray subFiles) throws IOException, JSONException {
        try (XSSFWorkbook book = workbook) {
            for (Sheet sheet : book) {
                int columns = 0;
                float height = 0;
                for (Row row : sheet) {
                    columns = Math.max(columns, row.getLastCellNum());
                }
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    height += (row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints()) * 96 / 72;
                }
                float width = 0;
                for (int c = 0; c < columns; c++) {
                    width += sheet.getColumnWidthInPixels(c);
                }
                subFiles.put(subFile(sheet.getSheetName()).put("pages",
                        new JSONArray().put(page(Math.max(200, Math.round(width)), Math.max(100, Math.round(height)), ""))));
            }
        }
    }

    private static boolean isEncryptedOffice(File file) throws IOException {
        if (FileMagic.valueOf(file) != FileMagic.OLE2) {
            return false;
        }
        try (POIFSFileSystem fs = new POIFSFileSystem(file, true)) {
            return fs.getRoot().hasEntry("EncryptedPackage");
        } catch (IOException e) {
            return false;
        }
    }

    /** Width and height of an image file, or null where no decoder reads it. */
    static int[] imageSize(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            }
        } catch (IOException e) {
            return null;
        }
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".webp")) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0 ? new int[]{options.outWidth, options.outHeight} : null;
    }

    static JSONObject subFile(String name) throws JSONException {
        return new JSONObject().put("name", name);
    }

    static JSONObject page(int width, int height, String notes) throws JSONException {
        return new JSONObject().put("w", width).put("h", height).put("notes", notes);
    }

    static void writeInfo(File folder, JSONObject info) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, "info.json"))) {
            out.write(info.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What the conversion found for a stored document, or null where the service has none. */
    static JSONObject readInfo(File folder) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(folder, "info.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    // ---- what loading reads, and the page images it renders ----

    static int pageCount(JSONObject info) {
        int count = 0;
        JSONArray subFiles = info.optJSONArray("subFiles");
        for (int i = 0; i < subFiles.length(); i++) {
            count += subFiles.optJSONObject(i).optJSONArray("pages").length();
        }
        return count;
    }

    /** The page with this number, counted from 1 across the sub-files. */
    static JSONObject page(JSONObject info, int number) {
        JSONArray subFiles = info.optJSONArray("subFiles");
        int first = 1;
        for (int i = 0; i < subFiles.length(); i++) {
            JSONArray pages = subFiles.optJSONObject(i).optJSONArray("pages");
            if (number < first + pages.length()) {
                return number >= first ? pages.optJSONObject(number - first) : null;
            }
            first += pages.length();
        }
        return null;
    }

    static int[] pageSize(JSONObject info, int number) {
        JSONObject page = page(info, number);
        return new int[]{page.optInt("w"), page.optInt("h")};
    }

    /** The sub-files as the load callback hands them on, with a thumbnail rendered for each page. */
    static ZegoDocsSubFile[] subFiles(File store, JSONObject info, File thumbnails) throws Exception {
        JSONArray subFiles = info.getJSONArray("subFiles");
        ZegoDocsSubFile[] result = new ZegoDocsSubFile[subFiles.length()];
        int number = 1;
        for (int i = 0; i < subFiles.length(); i++) {
            JSONObject subFile = subFiles.getJSONObject(i);
            JSONArray pages = subFile.getJSONArray("pages");
            ZegoDocsPageInfo[] infos = new ZegoDocsPageInfo[pages.length()];
            for (int p = 0; p < pages.length(); p++, number++) {
                JSONObject page = pages.getJSONObject(p);
                ZegoSize size = new ZegoSize(page.getInt("w"), page.getInt("h"));
                String thumbnail = page.optString("thumbnail", null);
                if (thumbnail == null) {
                    File file = new File(thumbnails, "thumb-" + number + ".png");
                    if (!file.isFile()) {
                        renderThumbnail(store, info, number, size, file);
                    }
                    thumbnail = Uri.fromFile(file).toString();
                }
                infos[p] = new ZegoDocsPageInfo(number, size, 0,
                        new ZegoDocsVirtualPageInfo[]{new ZegoDocsVirtualPageInfo(number, size)},
                        page.optString("notes"), thumbnail);
            }
            result[i] = new ZegoDocsSubFile(infos, subFile.getString("name"), subFile.optString("url", null));
        }
        return result;
    }

    private static void renderThumbnail(File store, JSONObject info, int number, ZegoSize size, File out) throws Exception {
        float rate = Math.min(1f, THUMBNAIL_WIDTH / (float) size.getWidth());
        if (info.getInt("docType") != IMG) {
            pageImage(store, info, number, rate, out);
            return;
        }
        BufferedImage image = ImageIO.read(new File(store, info.getString("original")));
        BufferedImage thumbnail = blank(Math.round(size.getWidth() * rate), Math.round(size.getHeight() * rate));
        if (image != null) {
            Graphics2D g = thumbnail.createGraphics();
            g.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
            g.dispose();
        }
        ImageIO.write(thumbnail, "png", out);
    }

    static final int THUMBNAIL_WIDTH = 160;

    private static BufferedImage blank(int width, int height) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return image;
    }

    /**
     * The image of a page at rate times its size: an image document's own file, else a PNG
     * rendered into out, which is reused when it is there.
     */
    static File pageImage(File store, JSONObject info, int number, float rate, File out) throws Exception {
        File original = new File(store, info.getString("original"));
        int docType = info.getInt("docType");
        if (!original.isFile() || page(info, number) == null) {
            throw new IOException("no stored page " + number);
        }
        if (docType == IMG) {
            return original;
        }
        if (out.isFile()) {
            return out;
        }
        int[] size = pageSize(info, number);
        BufferedImage image;
        if (docType == PDF) {
            try (PDDocument document = Loader.loadPDF(original)) {
                image = new PDFRenderer(document).renderImage(number - 1, rate);
            }
        } else if (docType == PPT) {
            try (InputStream in = new FileInputStream(original); XMLSlideShow show = new XMLSlideShow(in)) {
                image = blank(Math.round(size[0] * rate), Math.round(size[1] * rate));
                Graphics2D g = image.createGraphics();
                g.scale(rate, rate);
                show.getSlides().get(number - 1).draw(g);
                g.dispose();
            }
        } else {
            // drawing a spreadsheet is a renderer's work: its page is a plain white page
            image = blank(Math.round(size[0] * rate), Math.round(size[1] * rate));
        }
        out.getParentFile().mkdirs();
        ImageIO.write(image, "png", out);
        return out;
    }
}
