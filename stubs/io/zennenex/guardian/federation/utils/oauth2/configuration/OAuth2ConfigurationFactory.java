package io.zennenex.guardian.federation.utils.oauth2.configuration;

/**
 * Stand-in for the single sign-on library's configuration source (the maker's library is not
 * served). It has no configuration source, so turning OAuth2 on fails with this error.
 */
public class OAuth2ConfigurationFactory {
  public static OAuth2Configuration getConf() throws InvalidOAuth2ConfigurationException {
    throw new InvalidOAuth2ConfigurationException("OAuth2 is not available: no OAuth2 "
        + "configuration source (the single sign-on library is a stand-in)");
  }
}
