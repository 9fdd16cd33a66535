/*
 * Builds the whole BMP in instance fields and then appends it to one named storage entry. write
 * records the name and target, and encode runs the steps in a fixed order. convertPixels runs
 * first because it sets width, height, imageSize and fileSize, which the two header writers read.
 * Each step catches and prints its own exceptions, so a failed append in one header does not stop
 * the later parts from being appended. Fields keep their values between calls, and each call to
 * write overwrites them.
 */
package unnamed;

/**
 * Writes an uncompressed 24-bit BMP through Storage.append in three parts: file header,
 * info header, then pixels.
 */
public final class BmpWriter {
  private byte[] signature;
  private int fileSize;
  private int reserved1;
  private int reserved2;
  private int dataOffset;
  private int infoHeaderSize;
  private int width;
  private int height;
  private int planes;
  private int bitsPerPixel;
  private int compression;
  private int imageSize;
  private int xPixelsPerMeter;
  private int yPixelsPerMeter;
  private int colorsUsed;
  private int colorsImportant;
  private byte[] pixelData;
  private String fileName;
  private Storage writer;

  public BmpWriter() {
    // Two-byte signature that writeFileHeader appends before any other byte.
    this.signature = new byte[] {
      66, 77};
    this.fileSize = 0;
    this.reserved1 = 0;
    this.reserved2 = 0;
    // Pixel data starts after both headers: the file header appends 2+4+2+2+4 = 14 bytes and the
    // info header appends 9*4+2*2 = 40 bytes.
    this.dataOffset = 54;
    this.infoHeaderSize = 40;
    this.width = 0;
    this.height = 0;
    this.planes = 1;
    this.bitsPerPixel = 24;
    this.compression = 0;
    // This starting value is never written out, because encode calls convertPixels, which replaces
    // it, before either header is appended.
    this.imageSize = 196608;
    this.xPixelsPerMeter = 0;
    this.yPixelsPerMeter = 0;
    this.colorsUsed = 0;
    this.colorsImportant = 0;
    this.fileName = "";
    this.writer = null;
  }

  /**
   * Failures are printed and not rethrown, so the caller gets no sign that the output is
   * incomplete.
   */
  public final void write(String name, byte[] pixels,
                          int imageWidth, int imageHeight, Storage
                          target) {
    try {
      this.fileName = name;
      this.writer = target;
      this.encode(pixels, imageWidth, imageHeight);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void encode(byte[] pixels, int imageWidth, int imageHeight) {
    try {
      this.convertPixels(pixels, imageWidth, imageHeight);
      this.writeFileHeader();
      this.writeInfoHeader();
      this.writePixels();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  // flips the rows bottom-up and pads them with zeros to a multiple of 4 bytes
  private final boolean convertPixels(byte[] pixels, int imageWidth, int imageHeight) {
    // Input is packed top-down at 3 bytes per pixel and needs at least width*height*3 bytes. A
    // width of 5 gives 15 pixel bytes in a 16-byte output row.
    int rowLength = imageWidth * 3;
    // Rounds up to the next multiple of 4: rowLength 15 gives (15+3)/4*4 = 16.
    int paddedRowLength = (rowLength + 3) / 4 * 4;
    byte[] result = new byte[paddedRowLength * imageHeight];
    for (int row = 0; row < imageHeight; row++) {
      int sourceOffset = row * rowLength;
      // Source row 0 lands in the last output row: with height 2 and paddedRowLength 16, its
      // offset is (2-0-1)*16 = 16.
      int targetOffset = (imageHeight - row - 1) * paddedRowLength;
      for (int i = 0; i < rowLength; i++) {
        result[targetOffset + i] = pixels[sourceOffset + i];
      }
      // imageWidth % 4 equals the number of pad bytes for 3-byte pixels: width 6 gives 18 bytes in
      // a 20-byte row, and 6 % 4 = 2. The new array is already zero-filled.
      for (int k = 0; k < imageWidth % 4; k++) {
        result[targetOffset + paddedRowLength - 1 - k] = 0;
      }
    }
    this.pixelData = result;
    // For width 5 and height 2: 16 * 2 = 32. fileSize adds the 54 header bytes.
    this.imageSize = paddedRowLength * imageHeight;
    this.fileSize = this.imageSize + 14 + 40;
    this.width = imageWidth;
    this.height = imageHeight;
    return true;
  }

  private final void writePixels() {
    try {
      this.writer.append(this.fileName, this.pixelData);
    }
    catch (java.lang.Exception e) {
      e.printStackTrace();
    }
  }

  private final void writeFileHeader() {
    try {
      // Appended in field order. Each append adds to the same fileName entry, so the order of
      // these calls is the byte layout.
      this.writer.append(this.fileName, this.signature);
      this.writer.append(this.fileName, toLeInt(this.fileSize));
      this.writer.append(this.fileName, toLeShort(this.reserved1));
      this.writer.append(this.fileName, toLeShort(this.reserved2));
      this.writer.append(this.fileName, toLeInt(this.dataOffset));
    }
    catch (java.lang.Exception e) {
      e.printStackTrace();
    }
  }

  private final void writeInfoHeader() {
    try {
      this.writer.append(this.fileName, toLeInt(this.infoHeaderSize));
      this.writer.append(this.fileName, toLeInt(this.width));
      // A positive height matches the bottom-up row order that convertPixels produced.
      this.writer.append(this.fileName, toLeInt(this.height));
      this.writer.append(this.fileName, toLeShort(this.planes));
      this.writer.append(this.fileName, toLeShort(this.bitsPerPixel));
      this.writer.append(this.fileName, toLeInt(this.compression));
      this.writer.append(this.fileName, toLeInt(this.imageSize));
      this.writer.append(this.fileName, toLeInt(this.xPixelsPerMeter));
      this.writer.append(this.fileName, toLeInt(this.yPixelsPerMeter));
      this.writer.append(this.fileName, toLeInt(this.colorsUsed));
      this.writer.append(this.fileName, toLeInt(this.colorsImportant));
    }
    catch (java.lang.Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Little-endian: 300 becomes {44, 1}. Bits above 16 are dropped.
   */
  private static byte[] toLeShort(int value) {
    byte[] result = new byte[2];
    result[0] = (byte) (value & 255);
    result[1] = (byte) (value >> 8 & 255);
    return result;
  }

  /**
   * Least significant byte first: 54 becomes {54, 0, 0, 0}.
   */
  private static byte[] toLeInt(int value) {
    byte[] result = new byte[4];
    result[0] = (byte) (value & 255);
    result[1] = (byte) (value >> 8 & 255);
    result[2] = (byte) (value >> 16 & 255);
    result[3] = (byte) (value >> 24 & 255);
    return result;
  }

}
