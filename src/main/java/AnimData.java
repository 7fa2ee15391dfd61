/**
 * Holds one animation bank read from a pak entry: 6-byte sprite records, 4-byte part records,
 * 5-byte frame records, and prefix-sum offset tables that split parts into part sets and frames
 * into animations. load reads the five sections in that order from GameCanvas.dataStream, each
 * after a little-endian 16-bit count. index names the loaded entry, or is -1 when none is loaded,
 * and release resets every field.
 */
public final class AnimData {

    public int index = -1;

    public short spriteCount;
    public byte[] spriteData = null;

    public short partCount;
    public byte[] partData = null;

    public short partSetCount;
    public short[] partSetOffsets = null;

    public short frameCount;
    public byte[] frameData = null;

    public short animCount;
    public short[] animOffsets = null;

    /**
     * Free all anim data (set to null).
     */
    public final void release() {
        index = -1;
        spriteCount = -1;
        spriteData = null;

        partCount = -1;
        partData = null;

        partSetCount = -1;
        partSetOffsets = null;

        frameCount = -1;
        frameData = null;

        animCount = -1;
        animOffsets = null;
        // Requested after the arrays are dropped so their memory can be reclaimed.
        System.gc();
    }

    public final boolean load(String pakPath, int entryIndex) {
        int bytesRead = 0;

        // When pakPath is the same string reference as the "/BASIC_ANIM.pak" literal, the stream
        // is neither opened here nor closed in finally, so it must already be positioned at this
        // bank.
        if (pakPath != "/BASIC_ANIM.pak") {
            GameCanvas.openPak(pakPath, entryIndex);
        }
        // The tables are overwritten as they are read, so the bank is marked empty until the load
        // completes.
        index = -1;

        try {
            // Low byte first: bytes 0x10, 0x01 give 272 sprites and a 1632-byte table.
            spriteCount = (short) (GameCanvas.dataStream.read() | ( GameCanvas.dataStream.read() << 8));
            spriteData = new byte[(spriteCount & 0xFFFF) * 6];
            bytesRead = GameCanvas.dataStream.read(spriteData, 0, (spriteCount & 0xFFFF) * 6);
            // A short read fails the load; index stays -1.
            if (bytesRead != (spriteCount & 0xFFFF) * 6) {
                return false;
            }

            partCount = (short) (GameCanvas.dataStream.read() | ( GameCanvas.dataStream.read() << 8));
            partData = new byte[(partCount & 0xFFFF) * 4];
            bytesRead = GameCanvas.dataStream.read(partData, 0, (partCount & 0xFFFF) * 4);
            if (bytesRead != (partCount & 0xFFFF) * 4) {
                return false;
            }



            partSetCount = (short) (GameCanvas.dataStream.read() | ( GameCanvas.dataStream.read() << 8));
            // One extra slot: entry i is the sum of the first i size bytes, so set n spans parts
            // offsets[n] up to offsets[n+1]; sizes 3, 2 give 0, 3, 5.
            partSetOffsets = new short[(partSetCount & 0xFFFF) + 1];
            partSetOffsets[0] = 0;
            for (int i = 1; i < (partSetCount & 0xFFFF) + 1; i++) {
                partSetOffsets[i] = (short) ((partSetOffsets[i - 1] & 0xFFFF) + (GameCanvas.dataStream.read() & 0xFF));
            }

            frameCount = (short) (GameCanvas.dataStream.read() | ( GameCanvas.dataStream.read() << 8));
            frameData = new byte[(frameCount & 0xFFFF) * 5];
            bytesRead = GameCanvas.dataStream.read(frameData, 0, (frameCount & 0xFFFF) * 5);
            if (bytesRead != (frameCount & 0xFFFF) * 5) {
                return false;
            }

            animCount = (short) ((GameCanvas.dataStream.read() & 0xFF) | ( (GameCanvas.dataStream.read() & 0xFF) << 8));
            animOffsets = new short[(animCount & 0xFFFF) + 1];
            animOffsets[0] = 0;
            for (int i = 1; i < (animCount & 0xFFFF) + 1; i++) {
                animOffsets[i] = (short) ((animOffsets[i - 1] & 0xFFFF) + (GameCanvas.dataStream.read() & 0xFF));
            }

            index = entryIndex;
            return true;
        } catch (Exception ex) {
            // Any exception from the stream returns false with index still -1.
            return false;
        } finally {
            if (pakPath != "/BASIC_ANIM.pak") {
                GameCanvas.closeInput();
            }
        }

    }

}
