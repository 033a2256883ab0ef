package org.apache.hadoop.hyperbase.datatype;

import java.io.IOException;

/**
 * A value or a type name that does not fit a Hyperbase data type.
 */
public class TypeException extends IOException {
  public TypeException(String message) {
    super(message);
  }

  public TypeException(Throwable cause) {
    super(cause);
  }
}
