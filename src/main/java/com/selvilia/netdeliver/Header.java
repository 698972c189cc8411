package com.selvilia.netdeliver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The 64-byte little-endian header in front of each payload of the scanner's job stream:
 * data length (0, 4 bytes), data offset (4, 4), version (8, 2), scanner status (10, 4),
 * job status (14, 1), page number (15, 1), source type (16, 4), error message (20, 44, ASCII,
 * NUL-padded).
 */
public class Header {

    private static final int HEADER_LENGTH = 64;
    private static final int SOURCE_TYPE_OFFSET = 16;
    private static final int ERROR_MESSAGE_LENGTH = 44;

    private int dataLength;
    private int dataOffset;
    private int version;
    private byte[] scannerStatus = new byte[4];
    private int jobStatus;
    private int pageNo;
    private byte[] sourceType = new byte[4];
    private String errorMessage = "";

    public int getHeaderLength() {
        return HEADER_LENGTH;
    }

    public void setDataLength(byte[] buf, int offset) {
        dataLength = ByteBuffer.wrap(buf, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public int getDataLengthInt() {
        return dataLength;
    }

    public void setDataOffset(byte[] buf, int offset) {
        dataOffset = ByteBuffer.wrap(buf, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public void setVersion(byte[] buf, int offset) {
        version = ByteBuffer.wrap(buf, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
    }

    public void setScannerStatus(byte[] buf, int offset) {
        scannerStatus = new byte[4];
        System.arraycopy(buf, offset, scannerStatus, 0, 4);
    }

    /**
     * The four status bytes as received (little-endian).
     */
    public byte[] getScannerStatus() {
        return scannerStatus;
    }

    /**
     * "0x" and eight lower-case hex digits, e.g. "0xe3070002".
     */
    public String getScannerStatusString() {
        int status = ByteBuffer.wrap(scannerStatus).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return String.format("0x%08x", status);
    }

    public void setJobStatus(byte status) {
        jobStatus = status & 0xFF;
    }

    public int getJobStatus() {
        return jobStatus;
    }

    public void setPageNo(byte page) {
        pageNo = page & 0xFF;
    }

    /**
     * Takes the source type from its place in a whole header.
     */
    public void setSourceType(byte[] buf) {
        sourceType = new byte[4];
        System.arraycopy(buf, SOURCE_TYPE_OFFSET, sourceType, 0, 4);
    }

    public byte[] getSourceType() {
        return sourceType;
    }

    public void setErrorMessage(byte[] buf, int offset) {
        int end = offset;
        while (end < offset + ERROR_MESSAGE_LENGTH && end < buf.length && buf[end] != 0) {
            end++;
        }
        errorMessage = new String(buf, offset, end - offset, StandardCharsets.US_ASCII);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
