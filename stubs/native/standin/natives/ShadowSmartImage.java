/*
 * Stand-in for the native library SmartImage (com.selvilia.smartimage.SmartImage), written from
 * its caller in this project (com.selvilia.netdeliver.DoSmartImage) and doing the work in Java.
 * DeskewCrop cuts the document out of the scan: the background colour is the one given in
 * nidata.OutImage.Color, or else the median of the border pixels; the document is the bounding box
 * of the rows and columns that hold enough pixels differing from it. It crops and does not
 * deskew. Codes are SmartImage's: Success (0), the ERR_ and SS_ values.
 */
package standin.natives;

import com.selvilia.smartimage.NIDATA;
import com.selvilia.smartimage.SmartImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

@Implements(value = SmartImage.class, isInAndroidSdk = false)
public class ShadowSmartImage {

    /** How far (0..255, on any sample) a pixel must be from the background to count. */
    private static final int THRESHOLD = 40;

    @RealObject
    private SmartImage realObject;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long InitializeLib(String szPath) {
        return realObject.Success;
    }

    @Implementation
    protected long TerminateLib() {
        return realObject.Success;
    }

    @Implementation
    protected long FreeMemory(ByteBuffer pSrc) {
        return realObject.Success;
    }

    /** Reads pSrc as nidata.InImage describes it; sets pDes and OutImage.ImageWidth/Height. */
    @Implementation
    protected long DeskewCrop() {
        NIDATA.cInImage in = realObject.nidata.InImage;
        ByteBuffer src = realObject.pSrc;
        int w = (int) in.Pixel, h = (int) in.Line, stride = (int) in.BytesPerLine;
        int spp = in.SamplePerPixel;
        if (src == null || w <= 0 || h <= 0 || spp <= 0 || stride < w * spp
                || src.capacity() < (long) stride * (h - 1) + w * spp)
            return realObject.ERR_ILLEGALINPUTBUFFER;
        if (realObject.nidata.OutImage.AutoCrop != realObject.AUTOCROP)
            return realObject.ERR_NOTSUPPORT;

        NIDATA.cOutImage.cColor given = realObject.nidata.OutImage.Color;
        int[] bg = new int[spp];
        if (spp == 3 && given.BackgroundColorR >= 0 && given.BackgroundColorG >= 0
                && given.BackgroundColorB >= 0) {
            bg[0] = given.BackgroundColorR;
            bg[1] = given.BackgroundColorG;
            bg[2] = given.BackgroundColorB;
        } else {
            for (int c = 0; c < spp; c++) {
                int[] hist = new int[256];
                int count = 0;
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x += (y == 0 || y == h - 1) ? 1 : Math.max(w - 1, 1)) {
                        hist[src.get(y * stride + x * spp + c) & 0xFF]++;
                        count++;
                    }
                for (int sum = 0; sum * 2 < count; bg[c]++)
                    sum += hist[bg[c]];
                bg[c]--;
            }
        }

        int[] rowHits = new int[h], colHits = new int[w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < spp; c++)
                    if (Math.abs((src.get(y * stride + x * spp + c) & 0xFF) - bg[c]) > THRESHOLD) {
                        rowHits[y]++;
                        colHits[x]++;
                        break;
                    }
        // a row or column belongs to the document when more than 1% of it differs (not noise)
        int top = first(rowHits, w / 100), bottom = last(rowHits, w / 100);
        int left = first(colHits, h / 100), right = last(colHits, h / 100);
        if (top < 0 || left < 0)
            return realObject.SS_FAILTOCROP;

        int outW = right - left + 1, outH = bottom - top + 1;
        ByteBuffer des = ByteBuffer.allocateDirect(outW * outH * spp);
        byte[] line = new byte[outW * spp];
        for (int y = top; y <= bottom; y++) {
            for (int i = 0; i < line.length; i++)
                line[i] = src.get(y * stride + left * spp + i);
            des.put(line);
        }
        des.rewind();
        realObject.nidata.OutImage.ImageWidth = outW;
        realObject.nidata.OutImage.ImageHeight = outH;
        realObject.pDes = des;
        return realObject.Success;
    }

    private static int first(int[] hits, int noise) {
        for (int i = 0; i < hits.length; i++)
            if (hits[i] > noise)
                return i;
        return -1;
    }

    private static int last(int[] hits, int noise) {
        for (int i = hits.length - 1; i >= 0; i--)
            if (hits[i] > noise)
                return i;
        return -1;
    }
}
