package org.apache.hadoop.hbase.datatype;

import java.io.IOException;

/**
 * Thrown when the size of a varchar value overflows.
 */
public class VarcharSizeOverflowException extends IOException {
  /**
   * creates an {@code VarcharSizeOverflowException} with {@code null} as its error detail message.
   */
  public VarcharSizeOverflowException() {
    super();
  }

  /**
   * Constructs an {@code VarcharSizeOverflowException} with the specified detail message.
   *
   * @param message - The detail message
   */
  public VarcharSizeOverflowException(String message) {
    super(message);
  }

  /**
   * As an IOException, this can pass through any method declaring IOException without wrapping.
   */
  public VarcharSizeOverflowException(String message, Throwable cause) {
    super(message, cause);
  }

  public VarcharSizeOverflowException(Throwable cause) {
    super(cause);
  }
}
