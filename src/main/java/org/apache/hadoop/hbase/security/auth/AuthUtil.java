/*
 * Chooses and sets up the web authentication filter for an HTTP server from Hadoop configuration
 * flags, and computes the matching logout path. OAuth2 is checked first and wins whenever its flag
 * is true; CAS is considered only when OAuth2 is off, and with neither flag set no provider and no
 * logout URL are produced. OAuth2 settings come from a separate configuration factory and are
 * validated before use, while CAS settings are read from the given configuration.
 */
package org.apache.hadoop.hbase.security.auth;

import io.zennenex.guardian.federation.utils.oauth2.configuration.InvalidOAuth2ConfigurationException;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2Configuration;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationFactory;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.HttpServer;
import org.apache.hadoop.hbase.security.auth.cas.CasConf;
import org.apache.hadoop.hbase.security.auth.cas.CasFilterProvider;
import org.apache.hadoop.hbase.security.auth.oauth2.OAuth2Conf;
import org.apache.hadoop.hbase.security.auth.oauth2.OAuth2FilterProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PROVIDE NECESSARY UTIL METHODS USED BY NORMAL-AUTH OR DIFFERENT AUTH PROTOCOLS
 */
public class AuthUtil {

  private static Logger logger = LoggerFactory.getLogger(AuthUtil.class);

  /**
   * Create AuthFilterProvider by configuration
   *
   * @param httpServer HttpServer used by this AuthFilterProvider
   * @param conf       configuration
   * @return AuthFilterProvider, or null if no web authentication is enabled
   * @throws IOException if the OAuth2 configuration is invalid
   */
  public static AuthFilterProvider createAuthFilterProvider(HttpServer httpServer,
                                                            Configuration conf) throws IOException {
    AuthFilterProvider provider = null;
    boolean isOAuth2Enabled =
        conf.getBoolean("hbase.security.authentication.web.oauth2.enabled", false);

    // OAuth2 takes precedence: when both flags are true only the OAuth2 provider is built and the
    // CAS keys are never read.
    if (isOAuth2Enabled) {
      logger.debug("Checking OAuth2 properties");
      // The OAuth2 settings are not taken from conf but loaded and checked by
      // getOAuth2Configuration, which is where the declared IOException can come from.
      OAuth2Conf configuration = new OAuth2Conf(getOAuth2Configuration());
      provider = new OAuth2FilterProvider(httpServer, configuration);
    } else {
      logger.debug("Checking CAS properties");
      boolean isCasEnabled =
          conf.getBoolean("hbase.security.authentication.web.cas.enabled", false);
      if (isCasEnabled) {
        String casLoginPath = conf.get("hbase.security.authentication.cas.server.loginUrl");
        String casPrefixPath = conf.get("hbase.security.authentication.cas.server.prefix");
        CasConf configuration = new CasConf(casLoginPath, casPrefixPath);
        provider = new CasFilterProvider(httpServer, configuration);
      }
    }

    return provider;
  }

  /**
   * Loads the OAuth2 configuration and checks that the essential web-client properties are
   * present, turning the library's validation exception into an IOException that keeps its message
   * and cause, so createAuthFilterProvider fails instead of building a provider on an incomplete
   * configuration.
   */
  private static OAuth2Configuration getOAuth2Configuration() throws IOException {
    try {
      OAuth2Configuration oAuth2Configuration = OAuth2ConfigurationFactory.getConf();
      oAuth2Configuration.checkEssentialConf(OAuth2Configuration.WEB_CLIENT_ESSENTIAL_PROPS);
      return oAuth2Configuration;
    } catch (InvalidOAuth2ConfigurationException e) {
      // Let's fail if something is wrong.
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Uses the same precedence as createAuthFilterProvider so the logout link matches the filter in
   * use: OAuth2 gives the fixed path /logout, CAS appends logout to the server prefix, and with
   * neither enabled the result is null.
   */
  public static String generateLogoutUrl(Configuration conf) {
    String logoutUrl = null;
    boolean isOAuth2Enabled = conf.getBoolean(
        "hbase.security.authentication.web.oauth2.enabled", false);

    boolean isCasEnabled = conf.getBoolean(
        "hbase.security.authentication.web.cas.enabled", false);

    if (isOAuth2Enabled) {
      logoutUrl = "/logout";
    } else if (isCasEnabled) {
      String casPrefix = conf.get("hbase.security.authentication.cas.server.prefix");
      // Adds a slash only when the prefix lacks one, so prefixes of /cas and /cas/ both give
      // /cas/logout.
      logoutUrl = casPrefix.endsWith("/") ? (casPrefix + "logout") :
          (casPrefix + "/logout");
    }

    return logoutUrl;
  }
}
