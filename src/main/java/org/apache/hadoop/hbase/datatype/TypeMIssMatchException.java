package org.apache.hadoop.hbase.datatype;

import java.io.IOException;

/**
 * the data type not match
 */
public class TypeMIssMatchException extends IOException {
  /**
   * creates an {@code TypeMIssMatchException} with {@code null} as its error detail message.
   */
  public TypeMIssMatchException() {
    super();
  }

  /**
   * Constructs an {@code TypeMIssMatchException} with the specified detail message.
   *
   * @param message - The detail message
   */
  public TypeMIssMatchException(String message) {
    super(message);
  }

  /**
   * DataTypeUtil's string transforms catch this type and return null instead of rethrowing it.
   */
  public TypeMIssMatchException(String message, Throwable cause) {
    super(message, cause);
  }

  public TypeMIssMatchException(Throwable cause) {
    super(cause);
  }
}
