package org.apache.hadoop.hyperbase.fulltextindex.exception;

/**
 * An Elasticsearch index that should exist does not.
 */
public class IndicesNotExistsException extends Exception {
  public IndicesNotExistsException(String message) {
    super(message);
  }
}
