/*
 * Holds one block of scan and processing settings as plain public fields with no methods: a Size,
 * a 24-byte Model, an InImage group and an OutImage group. OutImage is split further into BW,
 * Gray, Color, Edge, AdjCrop, Noise, AO and Jpeg objects. Field initializers build every nested
 * object and fixed-length array. A new NIDATA therefore has all of them in place with every number
 * zero, and only the byte tables are left null.
 */
package com.selvilia.smartimage;

public class NIDATA {
    public long Size;
    /**
     * Model is allocated at exactly 24 bytes, so writing past index 23 throws
     * ArrayIndexOutOfBoundsException. A longer value must be cut to fit, or the field reassigned.
     */
    public byte[] Model = new byte[24];
    public cInImage InImage = new cInImage();
    public cOutImage OutImage = new cOutImage();

    /**
     * cInImage is an inner class, not a static one, so an instance only exists tied to an NIDATA.
     * Outside the field initializer above it must be created as someNidata.new cInImage().
     */
    public class cInImage {
        public long Pixel;
        public long Line;
        public long BytesPerLine;
        public int XRes;
        public int YRes;
        public int x;
        public int y;
        public short ScanType;
        public int ScanTypeMaxWidth;
        public short BackgroundColor;
        public short ScanMode;
        public short ColorFilter;
        public short SamplePerPixel;
        public short BitsPerPixel;
        public int EOPGap;
        public int CurPages;
        public short[] RefSkewAngle = new short[2];
        public short[] Reserved1 = new short[2];
    }

    public class cOutImage {
        public short AutoCrop;
        public int Option;
        public short Mask;
        public short BackgroundSmooth;
        public short BlankPageDetect;
        public short BlankThreshold;
        public long RefBlankSize;
        public short HoleRemoval;
        public short EdgeCleanup;
        public int OutMode;
        public short Rotate;
        public short Despeckle;
        public short Filter;
        public long ImageWidth;
        public long ImageHeight;
        /**
         * These are inner classes of cOutImage, so each is built through its enclosing OutImage.
         * Each is non-null from the start unless a caller overwrites it.
         */
        public cBW BW = new cBW();
        public cGray Gray = new cGray();
        public cColor Color = new cColor();
        public short[] Reserved1 = new short[1];
        public cEdge Edge = new cEdge();
        public short ACThreshold;
        public short Merge2Side;
        public cAdjCrop AdjCrop = new cAdjCrop();
        public cNoise Noise = new cNoise();
        public cAO AO = new cAO();
        public cJpeg Jpeg = new cJpeg();
        public short[] Reserved = new short[32];

        public class cBW{
            public short Mode;
            public short DropThreshold;
            public short AdvDrop;
            public short BackgroundColor;
            public short DyThreshold;
            public short BWThreshold;
            public short[] HalftoneSize = new short[2];
            /**
             * Unlike the short arrays, HalftoneTable and TableM start as null, so a reader must
             * check for null or a caller must assign a table first.
             */
            public byte[] HalftoneTable = null;
            public int BytesPerLine;
            public short Compression;
            public byte[] TableM = null;
            public short BitsGTable;
            public short RDropValue;
            public short GDropValue;
            public short BDropValue;
            public short DropTolerance;
            public short[] Reserved1 = new short[3];
            public short ColorFilter;
        }

        public class cGray{
            public short Mode;
            public short DropThreshold;
            public short AdvDrop;
            public short BackgroundColor;
            public short BackgroundLevel;
            public short Compression;
            public byte[] TableM = null;
            public short BitsGTable;
            public short JPEGQuality;
            public short RDropValue;
            public short GDropValue;
            public short BDropValue;
            public short DropTolerance;
            public short[] Reserved1 = new short[11];
            public short ColorFilter;
        }

        public class cColor{
            public short Mode;
            public short[] Reserved = new short[2];
            public short BackgroundColorR;
            public short BackgroundColorG;
            public short BackgroundColorB;
            public short Compression;
            /**
             * All four Color tables also start null, and any table left unset stays null.
             */
            public byte[] TableM = null;
            public byte[] TableR = null;
            public byte[] TableG = null;
            public byte[] TableB = null;
            public short BitsGTable;
            public short JPEGQuality;
            public short IccProfile;
            public short[] Reserved1 = new short[2];
        }

        public class cEdge{
            public int Top;
            public int Left;
            public int Bottom;
            public int Right;
        }

        public class cAdjCrop {
            public short Top;
            public short Left;
            public short Bottom;
            public short Right;
        }

        public class cNoise {
            /**
             * isZeroBlack is a Java byte, so it is signed and holds -128 to 127; casting 200 into
             * it gives -56.
             */
            public byte isZeroBlack;
            public short ratio;
            public short dotsNumber;
        }

        public class cAO {
            public short AOMode;
            public int AreaTop;
            public int AreaLeft;
            public int AreaBottom;
            public int AreaRight;
        }

        public class cJpeg {
            public int JPEGDecodeLines;
            public int JPEGDecodePosY;
        }
    }

}
