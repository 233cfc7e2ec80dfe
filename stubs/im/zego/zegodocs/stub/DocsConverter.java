/*
 * STAND-IN for the cloud service's document conversion (part of the native core stand-in, see
 * ShadowZegoDocsSDK). It identifies a stored document and reads its structure with served
 * packages: images with the platform's decoders, PDF with PDFBox, pptx and xlsx with Apache POI.
 * What it finds is written beside the stored original as info.json, which loading reads.
 */
package im.zego.zegodocs.stub;

import android.graphics.BitmapFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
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

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;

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
        int pageCount = 0;
        for (int i = 0; i < subFiles.length(); i++) {
            pageCount += subFiles.getJSONObject(i).getJSONArray("pages").length();
        }
        if (pageCount == 0) {
            return ShadowZegoDocsSDK.EMPTY;
        }
        writeInfo(folder, new JSONObject().put("docType", docType).put("fileName", fileName)
                .put("original", original.getName()).put("subFiles", subFiles));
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
}
