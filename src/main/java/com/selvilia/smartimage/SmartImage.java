/*
 * Connects Java to the SmartImage native library. It carries an NIDATA settings block, reserved
 * arrays, source, destination and reserved ByteBuffers, a Status value, and named option, error
 * and status constants. The processing calls are instance native methods, and most take no
 * arguments. Through JNI each call still receives the object it is called on, which is how the
 * native side can reach these public fields.
 */
package com.selvilia.smartimage;

import java.nio.ByteBuffer;

public class SmartImage {

    /**
     * One NIDATA is built with each SmartImage, so every nested settings object exists before the
     * first native call.
     */
    public NIDATA nidata = new NIDATA();
    public long[] lReserved = new long[5];
    public double[] dReserved = new double[5];
    /**
     * The three ByteBuffer fields start null, and nothing in this class allocates them.
     */
    public ByteBuffer pSrc;
    public ByteBuffer pDes;
    public ByteBuffer pReserved;
    public long Status;

    // option flags
    public final long AUTOCOLORDETECT  = 0x8000;
    /**
     * These constants are instance fields, not static ones, so they are read through a SmartImage
     * object. Values repeat across groups: BWIMAGE, AUTOCROP, SIMPLEX, MERGE2SIDE and
     * BGPMODEREMOVEHATCH are all 0x0001, so a number alone does not tell which constant it came
     * from.
     */
    public final long BWIMAGE            = 0x0001;        //black and white
    public final long GRAYIMAGE           = 0x0002;
    public final long COLORIMAGE        = 0x0004;
    public final long MULTIPLECROP      = 0x0080;
    public final long SINGLECROPOFDUPLEX = 0x0040;
    public final long SINGLEFULLCROP        = 0x0020;
    public final long NOCARRIERSHEET    = 0x0010;
    public final long USEA4SHEET        = 0x0008;
    public final long AUTOCROP          = 0x0001;
    /**
     * FLATBED is 0, so it can only be tested by equality; a bitwise AND against it is always 0.
     */
    public final long FLATBED           = 0x0000;
    public final long SIMPLEX = 0x0001;
    public final long DUPLEX = 0x0002;
    public final long SIMPLEXREAR  = 0x0003;
    public final long MERGE2SIDE  = 0x0001;
    public final long MERGEROTATE90  = 0x0002;
    public final long MERGEROTATE270  = 0x0004;
    /**
     * MERGEROTATE180 is 0x0006, the OR of MERGEROTATE90 (0x0002) and MERGEROTATE270 (0x0004). So
     * (v & MERGEROTATE90) != 0 is also true for the 180 value, and only an exact comparison tells
     * them apart.
     */
    public final long MERGEROTATE180 = 0x0006;
    public final long MERGEVERTICAL = 0x0080;
    public final long BGPDOCTYPETEXT = 0x0010;
    public final long BGPDOCTYPEPHOTO = 0x0020;
    public final long BGPDOCTYPEMIXED = 0x0030;
    public final long BGPMODEREMOVAL = 0x0040;
    /**
     * BGPMODEREMOVALALL 0x00C0 contains the BGPMODEREMOVAL bit 0x0040, and BGPMODEPADWITHBG 0x00C2
     * is 0x00C0 plus 0x0002. BGPDOCTYPEMIXED 0x0030 is likewise TEXT 0x0010 OR PHOTO 0x0020.
     */
    public final long BGPMODEREMOVALALL = 0x00C0;
    public final long BGPMODEPADWITHBG = 0x00C2;
    public final long BGPMODEREMOVEHATCH = 0x0001;

    // define error code
    public final long Success = 0;                                            /// Function complete successfully.
    /**
     * The error codes run from -4000 to -4007 and the status codes below from -1001 to -1035. The
     * two groups never share a value, and neither meets Success (0).
     */
    public final long ERR_UNKNOW = -4000;                                     /// Unknown error
    public final long ERR_LOWMEMORY = -4001;                                  /// Not enough memory!(memory alloc error)
    public final long ERR_NOTSUPPORT = -4002;                                 /// Not Supported.
    public final long ERR_BADVALUE = -4003;                                   /// Bad value.
    public final long ERR_EXCEPTION = -4004;
    public final long ERR_FAILURE = -4005;                                    /// Unknown failure
    public final long ERR_OUTOFDATENUMBER = -4006;                            /// out of date number
    public final long ERR_ILLEGALINPUTBUFFER       = -4007;                      /// NULL pointer
    

    // status codes
    public final long SS_MONODETECT = -1001;
    public final long SS_COLORDETECT = -1002;
    public final long SS_BLANKPAGE = -1003;
    public final long SS_COLORONLY = -1004;
    public final long SS_GRAYONLY = -1005;
    public final long SS_BWUNSUPPORTED = -1006;
    public final long SS_ILLEGALDATA = -1007;
    public final long SS_BITSUNSUPPORTED = -1008;
    public final long SS_DATAMISMATCH = -1009;
    public final long SS_ANGLEFAILURE = -1010;
    public final long SS_ACCESSVIOLATION = -1011;
    public final long SS_LOWMEMORY = -1012;
    public final long SS_ILLEGALPOINTER = -1013;
    public final long SS_FUNCTIONUNSPPORTED = -1014;
    public final long SS_FAILURE = -1015;
    public final long SS_FAILTOCROP = -1016;
    public final long SS_FAILTODESKEW = -1017;
    public final long SS_ILLEGALINPUTBUFFER = -1018;
    public final long SS_CW0 = -1019;
    public final long SS_CW90 = -1020;
    public final long SS_CW180 = -1021;
    public final long SS_CW270 = -1022;
    public final long SS_TOOSMALLINPUTBUFFER = -1023;
    public final long SS_UNPROCESSED = -1024;
    public final long SS_PATCH01 = -1025;
    public final long SS_PATCH02 = -1026;
    public final long SS_PATCH03 = -1027;
    public final long SS_PATCH04 = -1028;
    public final long SS_PATCH05 = -1029;
    public final long SS_PATCH06 = -1030;
    public final long SS_PATCH07 = -1031;
    public final long SS_PATCH08 = -1032;
    public final long SS_PATCH09 = -1033;
    public final long SS_PATCH10 = -1034;
    public final long SS_JPEGLOWMEMORY = -1035;

    static { System.loadLibrary( "SmartImage" ); }
    /**
     * The static block just above loads the SmartImage library when this class is first
     * initialized. If the library cannot be found, UnsatisfiedLinkError is thrown at that point,
     * before any native method can run.
     */
    public native long IdentifyProductSetting(String szModelName, String szPath);
    public native long InitializeLib(String szPath);
    public native long TerminateLib();
    public native long SetDebugMode(long lMode, String szPath);
    public native long AutoOrientation();
    public native long BackgroundProcess();

    public native long DeskewCrop();

    public native long DeskewCropCont();


    public native long SwitchBackground();
    public native long BlankPageDetection();
    public native long PatchCode();
    public native long MultiStream();

    public native long AutoColorDetection();
    public native long DoFilter();
    public native long EdgeCleanup();

    public native long DoDespeckle();
    public native long AutoResolution();
    public native long Merge2Side();
    public native long GetDeskewCropContImage();
    public native long JpegDecoder();

    public native long PunchHoleRemoval();

    public native long AdvColorDrop();
    public native long lThreshold();

    public native long JpegEncoder();
    public native long GrayQuality();
    public native long GetMultipleImage();

    /**
     * FreeMemory is the only method here that takes a ByteBuffer argument.
     */
    public native long FreeMemory(java.nio.ByteBuffer pSrc);




}
