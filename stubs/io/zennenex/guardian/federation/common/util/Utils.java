package io.zennenex.guardian.federation.common.util;

/**
 * Stand-in for the single sign-on library's helpers (the maker's library is not served).
 */
public class Utils {
  /** Joins several base URLs into the comma-separated form the filters take. */
  public static String combineUrls(String[] urls) {
    return urls == null ? null : String.join(",", urls);
  }
}
