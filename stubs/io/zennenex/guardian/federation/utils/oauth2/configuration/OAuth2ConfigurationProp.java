package io.zennenex.guardian.federation.utils.oauth2.configuration;

/**
 * Stand-in for the single sign-on library's OAuth2 property names (the maker's library is not
 * served). Only the names the project reads.
 */
public enum OAuth2ConfigurationProp {
  SERVER_BASE_URLS,
  SERVER_EXTERNAL_BASE_URLS,
  SERVER_ENDPOINT_AUTHCODE,
  SERVER_ENDPOINT_TOKEN,
  SERVER_ENDPOINT_VALIDATION,
  SERVER_ENDPOINT_LOGOUT,
  CLIENT_ID,
  CLIENT_SECRET
}
