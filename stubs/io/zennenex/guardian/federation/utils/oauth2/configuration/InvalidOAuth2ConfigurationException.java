package io.zennenex.guardian.federation.utils.oauth2.configuration;

/**
 * Stand-in for the single sign-on library's configuration error (the maker's library is not
 * served).
 */
public class InvalidOAuth2ConfigurationException extends Exception {
  public InvalidOAuth2ConfigurationException(String message) {
    super(message);
  }
}
