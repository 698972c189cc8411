/*
 * Stand-in for the native library filepackertiffavi (selvilia.scancenter.libapi.FilePackerTiffAvi),
 * written from its callers in this project and doing the work in Java. It wraps CCITT data that
 * are already coded (compression 0x100 | 5 G3 1-D, 6 G3 2-D, 7 G4) into a 1-bit TIFF with the
 * matching Compression and T4Options/T6Options tags, min-is-white, each TIFFWriteData call one
 * strip. Calls return 0 when they worked and -1 when they did not.
 */
package standin.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selvilia.scancenter.libapi.FilePackerTiffAvi;

@Implements(value = FilePackerTiffAvi.class, isInAndroidSdk = false)
public class ShadowFilePackerTiffAvi {

    private static final int COLORTYPE_BW = 0;
    private static final int COMPRESS_CODED = 0x100, COMPRESS_G31D = 5, COMPRESS_G32D = 6,
            COMPRESS_G42D = 7;

    private String outPath;
    private List<ShadowFilePackerTiff.Page> pages;
    private ShadowFilePackerTiff.Page page;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Called as (path, title, 7); the file is there from now on. */
    @Implementation
    protected int TIFFStartFile(String strFileName, String strTitle, int nType) {
        try {
            if (!new File(strFileName).createNewFile() && !new File(strFileName).isFile())
                return -1;
        } catch (IOException e) {
            return -1;
        }
        outPath = strFileName;
        pages = new ArrayList<>();
        return 0;
    }

    /**
     * The T4/T6 options follow from the compression code, so the PDF K given through
     * TIFFSetExtensionPara is not needed.
     */
    @Implementation
    protected int TIFFStartPage(int nColorType, int nPageWidth, int nPageHeight, int nXRes, int nYRes,
            int nCompress) {
        if (pages == null || nColorType != COLORTYPE_BW)
            return -1;
        if (nCompress == (COMPRESS_CODED | COMPRESS_G31D) || nCompress == (COMPRESS_CODED | COMPRESS_G32D)) {
            page = new ShadowFilePackerTiff.Page(nPageWidth, nPageHeight, 3, 0);
            page.optionTag = 292;
            page.option = nCompress == (COMPRESS_CODED | COMPRESS_G32D) ? 1 : 0;
        } else if (nCompress == (COMPRESS_CODED | COMPRESS_G42D)) {
            page = new ShadowFilePackerTiff.Page(nPageWidth, nPageHeight, 4, 0);
            page.optionTag = 293;
        } else {
            return -1;
        }
        page.xRes = nXRes;
        page.yRes = nYRes;
        return 0;
    }

    /** The first nLen bytes of pData make one strip. */
    @Implementation
    protected int TIFFWriteData(byte[] pData, int nLen, int nMode) {
        if (page == null)
            return -1;
        page.strips.add(Arrays.copyOf(pData, nLen));
        return 0;
    }

    @Implementation
    protected int TIFFEndPage(int nMode) {
        if (page == null)
            return -1;
        if (page.strips.isEmpty())
            page.strips.add(new byte[0]);
        pages.add(page);
        page = null;
        return 0;
    }

    @Implementation
    protected int TIFFEndFile() {
        if (pages == null)
            return -1;
        try {
            ShadowFilePackerTiff.writeTiff(outPath, pages);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            pages = null;
        }
    }

    /** Called as (292, PDF K); nothing else needs it. */
    @Implementation
    protected int TIFFSetExtensionPara(int nPara, int nParaValue) {
        return 0;
    }
}
