package io.zennenex.guardian.federation.utils.oauth2.configuration;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the single sign-on library's OAuth2 configuration (the maker's library is not
 * served): a map of property values, which the stand-in factory never fills.
 */
public class OAuth2Configuration {
  public static final OAuth2ConfigurationProp[] WEB_CLIENT_ESSENTIAL_PROPS = {
      OAuth2ConfigurationProp.SERVER_BASE_URLS, OAuth2ConfigurationProp.SERVER_ENDPOINT_AUTHCODE,
      OAuth2ConfigurationProp.SERVER_ENDPOINT_TOKEN,
      OAuth2ConfigurationProp.SERVER_ENDPOINT_VALIDATION, OAuth2ConfigurationProp.CLIENT_ID,
      OAuth2ConfigurationProp.CLIENT_SECRET };

  private final Map<OAuth2ConfigurationProp, Object> values =
      new EnumMap<>(OAuth2ConfigurationProp.class);

  public Object get(OAuth2ConfigurationProp prop) {
    return values.get(prop);
  }

  public void checkEssentialConf(OAuth2ConfigurationProp[] props)
      throws InvalidOAuth2ConfigurationException {
    for (OAuth2ConfigurationProp prop : props) {
      if (values.get(prop) == null) {
        throw new InvalidOAuth2ConfigurationException("OAuth2 property " + prop + " is not set");
      }
    }
  }
}
