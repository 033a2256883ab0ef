package org.apache.hadoop.hyperbase.fulltextindex.exception;

/**
 * The configuration names no Elasticsearch cluster to connect to.
 */
public class ConfMissingException extends Exception {
  public ConfMissingException(String message) {
    super(message);
  }
}
