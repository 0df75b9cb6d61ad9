/*
 * Holds raw bytes for subclasses, each of which supplies its own empty payload.
 */
package app.data;

abstract class DataBlock {

  protected final byte[] rawBytes;

  DataBlock(byte[] rawBytes) {
    this.rawBytes = rawBytes;
  }

  protected abstract byte[] emptyPayload();
}
