package emc.captiva.mobile.sdk;

/**
 * Native image encoding and decoding helpers.
 */
class FileHelper {
    private native static long decodeJpg(byte[] jpgBytes);
    native static byte[] encodeJpg(RawImage src, int quality, int xDpi, int yDpi);
    private native static long decodeTif(byte[] tifBytes);
    native static byte[] encodeTif(RawImage src, int compressionMode, int xDpi, int yDpi);
    private native static long decodePng(byte[] pngBytes);
    native static byte[] encodePng(RawImage src, int xDpi, int yDpi);

    /**
     * Utility function for deserializing an encoded image.
     * @param encodedBytes The encoded image.
     * @return The decoded image.
     */
    static RawImage decode(byte[] encodedBytes) {
        // Rejected before indexing, because byte 0 is read below.
        if (encodedBytes == null || encodedBytes.length <= 0) {
            throw new IllegalArgumentException("encodedBytes");
        }

        // Detect the format from the first byte of the file signature:
        switch (encodedBytes[0]) {
            case 0x49: // TIF-II
            case 0x4d: // TIF-MM
                return new RawImage(decodeTif(encodedBytes));
            // The cast is needed because Java bytes are signed. Without it, 0xff is the int 255
            // and never equals a byte value.
            case (byte)0xff: // JPG
                return new RawImage(decodeJpg(encodedBytes));
            case (byte)0x89: // PNG
                return new RawImage(decodePng(encodedBytes));
            default:
                throw new IllegalArgumentException("encodedBytes");
        }
    }
}
