/*
 * Wraps an OAuth2Configuration and reads typed values from it by property key: endpoint paths,
 * client credentials and a combined base-URL string. Each value is fetched with conf.get and cast
 * to String, or to String[] for the URL lists, so a value stored under another type fails with
 * ClassCastException.
 */
package org.apache.hadoop.hbase.security.auth.oauth2;

import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2Configuration;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp;

public class OAuth2Conf {

  private final OAuth2Configuration conf;

  public OAuth2Conf(OAuth2Configuration conf) {
    this.conf = conf;
  }

  /**
   * Check if oauth2 configs are valid.
   * @return true if OAuth2 configuration is valid
   */
  public boolean isValid() {
    // Always true, so a caller's validity check only guards against a null OAuth2Conf.
    return true;
  }

  public String getBaseUrls(boolean useExternalFirst){
    String[] externalBaseUrls =
        (String[])conf.get(OAuth2ConfigurationProp.SERVER_EXTERNAL_BASE_URLS);
    String[] baseUrls =
        (String[])conf.get(OAuth2ConfigurationProp.SERVER_BASE_URLS);

    // A null or empty external list falls back to the internal list; for example, with external {}
    // the result is combineUrls(baseUrls).
    if (useExternalFirst) {
      return (externalBaseUrls == null || externalBaseUrls.length == 0 ?
           Utils.combineUrls(baseUrls) : Utils.combineUrls(externalBaseUrls));
    }
    // Without the flag, external URLs are ignored even when they are set.
    return Utils.combineUrls(baseUrls);
  }
  public String getLogoutEndpoint(){
    return (String)conf.get(OAuth2ConfigurationProp.SERVER_ENDPOINT_LOGOUT);
  }

  public String getAuthorizationEndpoint(){
    return (String)conf.get(OAuth2ConfigurationProp.SERVER_ENDPOINT_AUTHCODE);
  }

  public String getTokenEndpoint(){
    return (String)conf.get(OAuth2ConfigurationProp.SERVER_ENDPOINT_TOKEN);
  }

  public String getUserInfoEndpoint(){
    return (String)conf.get(OAuth2ConfigurationProp.SERVER_ENDPOINT_VALIDATION);
  }

  public String getClientId(){
    return (String)conf.get(OAuth2ConfigurationProp.CLIENT_ID);
  }

  public String getClientSecret(){
    return (String)conf.get(OAuth2ConfigurationProp.CLIENT_SECRET);
  }
}
