package app.data;

/**
 * Блок, полезная нагрузка которого — закодированная пустая строка.
 */
final class EmptyPayloadBlock extends DataBlock {

  EmptyPayloadBlock(byte[] rawBytes) {
    super(rawBytes);
  }

  @Override
  protected final byte[] emptyPayload() {
    return TextEncoder.encode("");
  }
}
