// Stand-in for the native half of android.graphics.pdf.PdfDocument, which Robolectric lacks (startPage fails).
// A Robolectric shadow: each page's Canvas draws into a white bitmap at 300 dpi, and writeTo writes a real PDF of
// those pages through PDFBox. The platform's Java half (page checks, finishPage, getPages, close) runs as it is.
// Listed in src/test/resources/robolectric.properties, so it serves every test and the README's start.
package com.lanlenix.optihuella.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Print resolution of the page bitmaps. */
    private static final float DPI = 300f;

    @RealObject private PdfDocument real;
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1L;   // any non-zero handle: the Java half reads 0 as "closed"
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        ReflectionHelpers.callInstanceMethod(real, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(real, "throwIfCurrentPageNotFinished");
        float k = DPI / 72f;
        Bitmap bmp = Bitmap.createBitmap(Math.round(info.getPageWidth() * k),
                Math.round(info.getPageHeight() * k), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setHasAlpha(false);   // paper: an opaque page
        Canvas canvas = new Canvas(bmp);
        canvas.scale(k, k);   // the page draws in points, as on the PDF canvas
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        infos.add(info);
        bitmaps.add(bmp);
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < bitmaps.size(); i++) {
                float w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight();
                PDPage page = new PDPage(new PDRectangle(w, h));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // Each page is a raster image here, unlike the platform, whose PDF keeps drawn
                    // text and shapes as vectors.
                    cs.drawImage(LosslessFactory.createFromImage(doc, bitmaps.get(i)), 0f, 0f, w, h);
                }
            }
            doc.save(pdf);   // PDFBox closes the stream it saves to; the caller's stays open
        }
        out.write(pdf.toByteArray());
    }

    @Implementation
    protected void nativeClose(long document) {
        for (Bitmap b : bitmaps) b.recycle();
        bitmaps.clear();
        infos.clear();
    }
}
