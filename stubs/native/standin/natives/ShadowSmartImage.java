/*
 * Stand-in for the native library SmartImage (com.selvilia.smartimage.SmartImage), written from
 * its caller in this project (com.selvilia.netdeliver.DoSmartImage) and doing the work in Java.
 * DeskewCrop straightens the document and cuts it out of the scan: the background colour is the one
 * given in nidata.OutImage.Color, or else the median of the border pixels; the document is the box
 * of the rows and columns that hold enough pixels differing from it. The skew is the angle (within
 * 15 degrees either way) at which the document's edges fall most sharply into turned rows and
 * columns; the page is turned back by it as it is cut out. Codes are SmartImage's: Success (0),
 * the ERR_ and SS_ values.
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
    /** The largest skew looked for, in degrees either way. */
    private static final double MAX_SKEW = 15;
    /** The most rows or columns of an edge's blur (between document and background) left out. */
    private static final int FRINGE = 2;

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

        boolean[] doc = new boolean[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < spp; c++)
                    if (Math.abs((src.get(y * stride + x * spp + c) & 0xFF) - bg[c]) > THRESHOLD) {
                        doc[y * w + x] = true;
                        break;
                    }
        // the skew: every degree, then finer around the best, where the document's edges (and lines)
        // fall into the fewest turned rows and columns
        double skew = 0, sharpest = sharpness(doc, w, h, 0);
        for (double step = 1, reach = MAX_SKEW; step > 0.005; reach = step, step /= 5) {
            double centre = skew;
            for (int i = (int) -Math.round(reach / step); i <= Math.round(reach / step); i++) {
                double sharp = sharpness(doc, w, h, centre + i * step);
                if (sharp > sharpest) {
                    sharpest = sharp;
                    skew = centre + i * step;
                }
            }
        }

        // the document: rows and columns of which more than 1% differs (not noise), less up to
        // FRINGE of them at each edge where three quarters or fewer do
        int[] box = box(doc, w, h, skew, w / 100, h / 100);
        if (box == null)
            return realObject.SS_FAILTOCROP;
        int[] inner = box(doc, w, h, skew, (box[2] - box[0] + 1) * 3 / 4, (box[3] - box[1] + 1) * 3 / 4);
        for (int k = 0; inner != null && k < 4; k++)
            box[k] += Math.max(-FRINGE, Math.min(FRINGE, inner[k] - box[k]));
        // output pixel (i, j) is at (left + i, top + j) along the turned rows and columns
        double cos = Math.cos(Math.toRadians(skew)), sin = Math.sin(Math.toRadians(skew));
        int outW = box[2] - box[0] + 1, outH = box[3] - box[1] + 1;
        ByteBuffer des = ByteBuffer.allocateDirect(outW * outH * spp);
        byte[] line = new byte[outW * spp];
        for (int j = 0; j < outH; j++) {
            for (int i = 0; i < outW; i++) {
                double u = box[0] + i, v = box[1] + j;
                for (int c = 0; c < spp; c++)
                    line[i * spp + c] = (byte) sample(src, w, h, stride, spp, bg[c], u * cos - v * sin, u * sin + v * cos, c);
            }
            des.put(line);
        }
        des.rewind();
        realObject.nidata.OutImage.ImageWidth = outW;
        realObject.nidata.OutImage.ImageHeight = outH;
        realObject.pDes = des;
        return realObject.Success;
    }

    /**
     * The document's box {left, top, right, bottom} along rows and columns turned by degrees: u = x
     * cos + y sin across, v = -x sin + y cos down. A row or column belongs to the document when more
     * than rowNoise or colNoise of its pixels differ; null when none does.
     */
    private static int[] box(boolean[] doc, int w, int h, double degrees, int rowNoise, int colNoise) {
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        int off = (int) Math.ceil(Math.hypot(w, h)) + 1;
        int[] rowHits = new int[2 * off + 1], colHits = new int[2 * off + 1];
        for (int y = 0; y < h; y++) {
            double u = y * sin + off + 0.5, v = y * cos + off + 0.5; // bins centred on whole u, v
            for (int x = 0; x < w; x++, u += cos, v -= sin)
                if (doc[y * w + x]) {
                    colHits[(int) u]++;
                    rowHits[(int) v]++;
                }
        }
        int top = first(rowHits, rowNoise), bottom = last(rowHits, rowNoise);
        int left = first(colHits, colNoise), right = last(colHits, colNoise);
        if (top < 0 || left < 0)
            return null;
        return new int[] {left - off, top - off, right - off, bottom - off};
    }

    /**
     * How sharply the differing pixels fall into rows and columns turned by degrees: the sum of the
     * squared steps between neighbouring rows' (and columns') counts, each pixel shared between the
     * two rows it lies between.
     */
    private static double sharpness(boolean[] doc, int w, int h, double degrees) {
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        int off = (int) Math.ceil(Math.hypot(w, h)) + 1;
        double[] rowHits = new double[2 * off + 2], colHits = new double[2 * off + 2];
        for (int y = 0; y < h; y++) {
            double u = y * sin + off, v = y * cos + off;
            for (int x = 0; x < w; x++, u += cos, v -= sin)
                if (doc[y * w + x]) {
                    int across = (int) u, down = (int) v;
                    colHits[across] += 1 - (u - across);
                    colHits[across + 1] += u - across;
                    rowHits[down] += 1 - (v - down);
                    rowHits[down + 1] += v - down;
                }
        }
        double sum = 0;
        for (int k = 1; k < rowHits.length; k++)
            sum += (rowHits[k] - rowHits[k - 1]) * (rowHits[k] - rowHits[k - 1]) + (colHits[k] - colHits[k - 1]) * (colHits[k] - colHits[k - 1]);
        return sum;
    }

    /** Sample c at (x, y), between the four pixels around it; outside the scan it is background. */
    private static int sample(ByteBuffer src, int w, int h, int stride, int spp, int bg, double x, double y, int c) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0, sum = 0;
        for (int dy = 0; dy < 2; dy++)
            for (int dx = 0; dx < 2; dx++) {
                double weight = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy);
                int px = x0 + dx, py = y0 + dy;
                if (weight > 0)
                    sum += weight * (px < 0 || py < 0 || px >= w || py >= h ? bg : src.get(py * stride + px * spp + c) & 0xFF);
            }
        return (int) Math.round(sum);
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
