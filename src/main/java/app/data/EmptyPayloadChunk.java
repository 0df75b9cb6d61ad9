package app.data;

/**
 * Чанк, полезная нагрузка которого — закодированная пустая строка.
 */
final class EmptyPayloadChunk extends DataBlock {

  EmptyPayloadChunk(byte[] rawBytes) {
    super(rawBytes);
  }

  @Override
  protected final byte[] emptyPayload() {
    return TextEncoder.encode("");
  }
}
