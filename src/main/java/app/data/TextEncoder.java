/*
 * Turns a string into UTF-8 bytes through a static helper that cannot be instantiated.
 */
package app.data;

import java.nio.charset.StandardCharsets;

final class TextEncoder {

  private TextEncoder() {
  }

  static byte[] encode(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
