// Stand-in for com.google.android.gms.vision.text.TextRecognizer (Google Mobile Vision), which no
// registry serves. It hands the frame's bitmap to Tesseract (Debian's libtesseract5 and English
// data from tesseract-ocr-eng) through tess4j's JNA mapping and returns the text blocks Tesseract
// finds, with their bounding boxes. isOperational() tells whether Tesseract could be loaded.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.util.LoadLibs;

public class TextRecognizer {
    private static final String LIBRARY = "libtesseract.so.5";
    private static final String LANGUAGE = "eng";

    private TessAPI api;
    private ITessAPI.TessBaseAPI handle;

    private TextRecognizer() {
        try {
            File data = findTessdata();
            if (data == null) return;
            // tess4j bundles Tesseract only for Windows; point JNA at the system's library first.
            File library = findLibrary();
            if (library != null) {
                String path = System.getProperty("jna.library.path");
                System.setProperty("jna.library.path", library.getParent()
                        + (path == null || path.isEmpty() ? "" : File.pathSeparator + path));
            }
            TessAPI loaded = LoadLibs.getTessAPIInstance();
            ITessAPI.TessBaseAPI created = loaded.TessBaseAPICreate();
            if (loaded.TessBaseAPIInit3(created, data.getPath(), LANGUAGE) != 0) {
                loaded.TessBaseAPIDelete(created);
                return;
            }
            api = loaded;
            handle = created;
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            // no Tesseract on this machine: not operational
        }
    }

    /** True once Tesseract is loaded with its English data. */
    public synchronized boolean isOperational() {
        return handle != null;
    }

    /** The text blocks in the frame, keyed 0, 1, 2 ... in reading order. */
    public synchronized SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (handle == null || bitmap == null) return blocks;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
        for (int pixel : pixels) {
            rgb.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
        }
        rgb.flip();
        api.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3);
        if (api.TessBaseAPIRecognize(handle, null) != 0) return blocks;
        ITessAPI.TessResultIterator it = api.TessBaseAPIGetIterator(handle);
        if (it == null) return blocks;
        int level = ITessAPI.TessPageIteratorLevel.RIL_BLOCK;
        ITessAPI.TessPageIterator page = api.TessResultIteratorGetPageIterator(it);
        IntBuffer left = IntBuffer.allocate(1);
        IntBuffer top = IntBuffer.allocate(1);
        IntBuffer right = IntBuffer.allocate(1);
        IntBuffer bottom = IntBuffer.allocate(1);
        do {
            Pointer text = api.TessResultIteratorGetUTF8Text(it, level);
            if (text == null) continue;
            String value = text.getString(0, "UTF-8").trim();
            api.TessDeleteText(text);
            api.TessPageIteratorBoundingBox(page, level, left, top, right, bottom);
            blocks.put(blocks.size(), new TextBlock(value, new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0))));
        } while (api.TessPageIteratorNext(page, level) != 0);
        api.TessResultIteratorDelete(it);
        api.TessBaseAPIClear(handle);
        return blocks;
    }

    public synchronized void release() {
        if (handle != null) {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
            handle = null;
        }
    }

    /** Debian's library, in the multiarch folder of this machine (x86_64, aarch64, ...). */
    private static File findLibrary() {
        File[] dirs = new File("/usr/lib").listFiles();
        if (dirs == null) return null;
        for (File dir : dirs) {
            File library = new File(dir, LIBRARY);
            if (library.isFile()) return library;
        }
        return null;
    }

    /** TESSDATA_PREFIX if set, else Debian's /usr/share/tesseract-ocr/<version>/tessdata. */
    private static File findTessdata() {
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null && new File(prefix, LANGUAGE + ".traineddata").isFile()) return new File(prefix);
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions == null) return null;
        for (File version : versions) {
            File data = new File(version, "tessdata");
            if (new File(data, LANGUAGE + ".traineddata").isFile()) return data;
        }
        return null;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
