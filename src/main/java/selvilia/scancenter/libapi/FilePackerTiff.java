/*
 * Declares JNI entry points of the native filepackertiff library, loaded when the class
 * initialises: a TIFF-prefixed set for writing and a DTIFF-prefixed set for reading, each with
 * file and page start and end calls. Four int fields hold image properties, all -1 at
 * construction; nothing in this class's Java code assigns them.
 */
package selvilia.scancenter.libapi;

public class FilePackerTiff {

    public native int TIFFStartFile( String filename);

    public native int TIFFSetInfo( byte[] buffer);
    public native int TIFFStartPage( int width, int height, int colorType, int compression);
    public native int TIFFWriteData( byte[] buffer, int length);
    public native int TIFFEndPage();
    public native int TIFFEndFile();

    public native int DTIFFStartFile( String filename);
    public native int DTIFFStartPage();
    public native int DTIFFReadData( byte[] buffer, int length);
    public native int DTIFFEndPage();
    public native int DTIFFEndFile();

    /**
     * Each getter returns its field unchanged, -1 meaning unset; the check never alters the
     * result.
     */
    public int getImageWidth() {
        int value = -1;
        if (ImageWidth != -1) value = ImageWidth;
        return value;
    }
    public int getImageHeight() {
        int value = -1;
        if (ImageHeight != -1) value = ImageHeight;
        return value;
    }
    public int getColorType() {
        int value = -1;
        if (ColorType != -1) value = ColorType;
        return value;
    }
    public int getPhotoMetric() {
        int value = -1;
        if (Photometric != -1) value = Photometric;
        return value;
    }

    private int ImageWidth = -1;
    private int ImageHeight = -1;
    private int ColorType = -1;
    private int Photometric = -1;

    static {
        System.loadLibrary("filepackertiff");
    }

}
