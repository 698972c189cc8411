/*
 * Declares JNI entry points of the native filepackertiffavi library, loaded when the class
 * initialises, for writing TIFF files page by page with mode and extension-parameter arguments.
 */
package selvilia.scancenter.libapi;

public class FilePackerTiffAvi {

    public native int TIFFStartFile( String strFileName, String strTitle, int nType);

    public native int TIFFStartPage( int nColorType, int nPageWidth, int nPageHeight, int nXRes, int nYRes, int nCompress);

    public native int TIFFWriteData( byte[] pData, int nLen, int nMode);

    public native int TIFFEndPage( int nMode);

    public native int TIFFEndFile();

    public native int TIFFSetExtensionPara( int nPara, int nParaValue);

    static {
        System.loadLibrary("filepackertiffavi");
    }

}
