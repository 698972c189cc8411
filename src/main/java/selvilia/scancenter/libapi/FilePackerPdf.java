/*
 * Declares JNI entry points of a native PDF writer whose library, filepackerpdf, loads when the
 * class initialises; the calls pair start and end at file and page level, with data written
 * between.
 */
package selvilia.scancenter.libapi;

public class FilePackerPdf {

    final public int FPL_PDF_TYPE_NORMAL = 0;
    final public int FPL_PDF_TYPE_PDFA1A = 1;
    final public int FPL_PDF_TYPE_PDFA1B = 2;

    public native int PDFStartFile( String strFileName, String strTitle, String strAuthor, int nType, int nLevel, int nQuality, int nLanguage);

    public native int PDFStartPage( int nColorType, int nPageWidth, int nPageHeight, int nXRes, int nYRes, int nCompress);

    public native int PDFWriteData( byte[] data, int length);

    public native int PDFEndPage();

    public native int PDFEndFile();

    static {
        System.loadLibrary("filepackerpdf");
    }

}
