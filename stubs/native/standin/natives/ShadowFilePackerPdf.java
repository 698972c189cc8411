/*
 * Stand-in for the native library filepackerpdf (selvilia.scancenter.libapi.FilePackerPdf),
 * written from its callers in this project and doing the work in Java with OpenPDF. It writes one
 * PDF page per PDFStartPage / PDFWriteData / PDFEndPage sequence: JPEG file bytes (gray or colour
 * types) become a DCT image, raw 1-bit rows (BW type, 1 = white as the app's BW TIFFs store them)
 * become a CCITT G4 image. Every call returns 0 when it worked and -1 when it did not.
 */
package standin.natives;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Jpeg;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.codec.CCITTG4Encoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import selvilia.scancenter.libapi.FilePackerPdf;

@Implements(value = FilePackerPdf.class, isInAndroidSdk = false)
public class ShadowFilePackerPdf {

    private static final int COLORTYPE_BW = 0; // 1 gray, 2 colour: both come as JPEG bytes

    private Document document;
    private int colorType, width, height, xRes, yRes;
    private ByteArrayOutputStream data;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Called as (path, title, author, time-zone hours, time-zone minutes, PDF type, 0). The time
     * zone is the default one, which OpenPDF stamps anyway; only type 0 (normal) is asked for.
     */
    @Implementation
    protected int PDFStartFile(String strFileName, String strTitle, String strAuthor, int nType,
            int nLevel, int nQuality, int nLanguage) {
        try {
            Document doc = new Document();
            PdfWriter.getInstance(doc, new FileOutputStream(strFileName));
            doc.setMargins(0, 0, 0, 0);
            doc.addTitle(strTitle);
            doc.addAuthor(strAuthor);
            document = doc;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int PDFStartPage(int nColorType, int nPageWidth, int nPageHeight, int nXRes, int nYRes,
            int nCompress) {
        colorType = nColorType;
        width = nPageWidth;
        height = nPageHeight;
        xRes = nXRes;
        yRes = nYRes;
        data = new ByteArrayOutputStream();
        return document == null || width <= 0 || height <= 0 || xRes <= 0 || yRes <= 0 ? -1 : 0;
    }

    @Implementation
    protected int PDFWriteData(byte[] buffer, int length) {
        if (data == null)
            return -1;
        data.write(buffer, 0, length);
        return 0;
    }

    @Implementation
    protected int PDFEndPage() {
        if (document == null || data == null)
            return -1;
        try {
            byte[] bytes = data.toByteArray();
            data = null;
            Image image;
            if (colorType == COLORTYPE_BW) {
                // CCITT codes 1 bits as black: flip the rows, whose 1 bits are white
                for (int i = 0; i < bytes.length; i++)
                    bytes[i] = (byte) ~bytes[i];
                image = Image.getInstance(width, height, false, Image.CCITTG4, 0,
                        CCITTG4Encoder.compress(bytes, width, height));
            } else {
                image = new Jpeg(bytes);
            }
            float w = width * 72f / xRes, h = height * 72f / yRes;
            image.scaleAbsolute(w, h);
            image.setAbsolutePosition(0, 0);
            document.setPageSize(new Rectangle(w, h));
            if (document.isOpen())
                document.newPage();
            else
                document.open();
            document.add(image);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int PDFEndFile() {
        if (document == null)
            return -1;
        try {
            document.close();
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            document = null;
        }
    }
}
