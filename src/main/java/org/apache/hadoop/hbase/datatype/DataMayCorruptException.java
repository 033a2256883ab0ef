package org.apache.hadoop.hbase.datatype;

import java.io.IOException;

/**
 * The actually bytes may be corrupt, and the decoded value is not result as expected.
 */
public class DataMayCorruptException extends IOException {
  /**
   * creates an {@code DataMayCorruptException} with {@code null} as its error detail message.
   */
  public DataMayCorruptException() {
    super();
  }

  /**
   * Constructs an {@code DataMayCorruptException} with the specified detail message.
   *
   * @param message - The detail message
   */
  public DataMayCorruptException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause. DataTypeUtil's string transforms catch this type
   * and return null instead of rethrowing it.
   */
  public DataMayCorruptException(String message, Throwable cause) {
    super(message, cause);
  }

  public DataMayCorruptException(Throwable cause) {
    super(cause);
  }
}
