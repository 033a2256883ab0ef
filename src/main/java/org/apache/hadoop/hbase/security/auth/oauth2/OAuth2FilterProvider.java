/*
 * Registers six OAuth2 servlet filters on an HttpServer from one OAuth2Conf. The constructor
 * rejects a null configuration and fills four init-parameter maps in initParams.
 * addFilterOnDefaultPath then registers the access-token, single-logout, redirection,
 * auth-processing and wrapper filters through addFilter, and binds the sign-out filter separately
 * to "/logout" on the web-app context, logging the single-logout and sign-out registrations.
 * addFilterOnMappingPath adds nothing, so each filter keeps the mapping it got in
 * addFilterOnDefaultPath.
 */
package org.apache.hadoop.hbase.security.auth.oauth2;

import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2AccessTokenAuthFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2AuthProcessingFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2RedirectionFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2RequestWrapperFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2SignOutFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2SingleLogoutFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.http.HttpServer;
import org.apache.hadoop.hbase.security.auth.AuthFilterProvider;

public class OAuth2FilterProvider implements AuthFilterProvider {
  private static final Log LOG = LogFactory.getLog(OAuth2FilterProvider.class);

  public static final String FILTER_ACCESS_TOKEN_FILTER_NAME = "OAuth2 Access Token Filter";
  public static final String FILTER_SINGLE_LOGOUT_FILTER_NAME = "OAuth2 Single Logout Filter";
  public static final String FILTER_LOGOUT_NAME = "OAuth2 Sign Out Filter";
  public static final String FILTER_REDIRECT_NAME = "OAuth2 Redirection Filter";
  public static final String FILTER_AUTH_NAME = "OAuth2 Auth Processing Filter";
  public static final String FILTER_WRAPPER_NAME = "OAuth2 HttpServletRequest Wrapper Filter";
  private final HttpServer httpServer;
  private OAuth2Conf configuration;
  private Map<String, String> accessTokenParam;
  private Map<String, String> signOutParams;
  private Map<String, String> redirectionParams;
  private Map<String, String> authParams;

  public OAuth2FilterProvider(HttpServer httpServer, OAuth2Conf configuration) {
    // OAuth2Conf.isValid always returns true, so only a null configuration throws here.
    if(configuration == null || !configuration.isValid()){
      throw new IllegalArgumentException("Properties for OAuth2 configuration " +
          "cannot be null or blank");
    }

    this.httpServer = httpServer;
    this.configuration = configuration;
    initParams();
  }

  /**
   * The calls run in a fixed order; since filters on the same path run in mapping order under the
   * servlet spec, moving a call changes which filter sees a request first.
   */
  @Override
  public void addFilterOnDefaultPath() {
    // Apache's HttpServer maps a filter onto "*.html", "*.jsp" and every servlet added later.
    httpServer.addFilter(FILTER_ACCESS_TOKEN_FILTER_NAME,
        OAuth2AccessTokenAuthFilter.class.getName(),
        accessTokenParam);

    // This filter receives no init parameters; Collections.emptyMap() is immutable, unlike the
    // HashMap given to the wrapper below.
    httpServer.addFilter(FILTER_SINGLE_LOGOUT_FILTER_NAME,
        OAuth2SingleLogoutFilter.class.getName(),
        Collections.<String,String>emptyMap());
    LOG.info("Added filter '" + FILTER_SINGLE_LOGOUT_FILTER_NAME
        + "' (class=" + OAuth2SingleLogoutFilter.class.getName() + ") to context "
        + httpServer.getWebAppContext().getDisplayName());

    // the sign-out filter is bound to /logout only
    HttpServer.defineFilter(httpServer.getWebAppContext(), FILTER_LOGOUT_NAME,
        OAuth2SignOutFilter.class.getName(), signOutParams, new String[]{"/logout"});
    LOG.info("Added filter '" + FILTER_LOGOUT_NAME
            + "' (class=" + OAuth2SignOutFilter.class.getName() + ") to context "
            + httpServer.getWebAppContext().getDisplayName());

    httpServer.addFilter(FILTER_REDIRECT_NAME,
        OAuth2RedirectionFilter.class.getName(),
        redirectionParams);

    httpServer.addFilter(FILTER_AUTH_NAME,
        OAuth2AuthProcessingFilter.class.getName(),
        authParams);

    httpServer.addFilter(FILTER_WRAPPER_NAME,
        OAuth2RequestWrapperFilter.class.getName(),
        new HashMap<String, String>());

  }

  @Override
  public void addFilterOnMappingPath() {
    // Nothing left to map: Apache's HttpServer maps each filter added on the default path onto
    // every servlet path added afterwards and onto the server's own path specs; the sign-out
    // filter keeps its own path spec.
  }

  /**
   * Must run after configuration is assigned, as the constructor does; each value is read once, so
   * the maps hold the strings returned at construction time.
   */
  private void initParams(){
    accessTokenParam = new HashMap<>();
    // accessTokenParam and authParams use only the internal base URLs, while signOutParams and
    // redirectionParams take the external ones whenever that list is non-empty.
    accessTokenParam.put("baseUrls",configuration.getBaseUrls(false));
    accessTokenParam.put("userInfoEndpoint",configuration.getUserInfoEndpoint());
    accessTokenParam.put("clientId",configuration.getClientId());
    accessTokenParam.put("clientSecret",configuration.getClientSecret());
    accessTokenParam.put("useSession", "false");

    signOutParams = new HashMap<>();
    signOutParams.put("baseUrls",configuration.getBaseUrls(true));
    signOutParams.put("clientId",configuration.getClientId());
    signOutParams.put("logoutEndpoint",configuration.getLogoutEndpoint());
    signOutParams.put("allowGetMethod","true");

    redirectionParams = new HashMap<>();
    redirectionParams.put("baseUrls",configuration.getBaseUrls(true));
    redirectionParams.put("authorizationEndpoint",configuration.getAuthorizationEndpoint());
    redirectionParams.put("clientId",configuration.getClientId());
    // A URL such as "/img/logo.png" matches "\.png$"; the alternation covers script, style and
    // five image endings.
    redirectionParams.put("ignorePattern", "\\.js$|\\.css$" +
        "|\\.png$|\\.jpg$|\\.jpeg$|\\.bmp$|\\.ico$");

    authParams = new HashMap<>();
    authParams.put("baseUrls",configuration.getBaseUrls(false));
    authParams.put("tokenEndpoint",configuration.getTokenEndpoint());
    authParams.put("userInfoEndpoint",configuration.getUserInfoEndpoint());
    authParams.put("clientId",configuration.getClientId());
    authParams.put("clientSecret",configuration.getClientSecret());
  }

  /**
   * Each getter returns the map built in initParams itself, not a copy.
   */
  public Map<String, String> getAccessTokenParam() {
    return accessTokenParam;
  }

  public Map<String, String> getSignOutParams() {
    return signOutParams;
  }

  public Map<String, String> getRedirectionParams() {
    return redirectionParams;
  }

  public Map<String, String> getAuthParams() {
    return authParams;
  }
}
