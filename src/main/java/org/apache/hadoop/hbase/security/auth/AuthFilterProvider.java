package org.apache.hadoop.hbase.security.auth;

/**
 * Implementations add an authentication filter on either the default or a mapping path.
 */
public interface AuthFilterProvider {
  /**
   * Add authentication filter with default path.
   */
  public void addFilterOnDefaultPath();

  /**
   * Add authentication filter with mapping path.
   */
  public void addFilterOnMappingPath();

}
