/*
 * Registers the CAS single-sign-out, login, ticket-validation and request-wrapper servlet filters
 * on an HttpServer. The constructor rejects a missing or invalid CasConf and builds each filter's
 * init-parameter map once. addFilterOnDefaultPath then hands those maps to the server in a fixed
 * order, and addFilterOnMappingPath adds nothing. The prefix path feeds both the sign-out and
 * validation filters, while the login path feeds only the authentication filter.
 */
package org.apache.hadoop.hbase.security.auth.cas;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.http.HttpServer;
import org.apache.hadoop.hbase.security.auth.AuthFilterProvider;
import org.apache.yetus.audience.InterfaceAudience;
import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;

@InterfaceAudience.Private
public class CasFilterProvider implements AuthFilterProvider {

  public static final String FILTER_SLO_NAME = "CAS Single Sign Out Filter";
  public static final String FILTER_AUTH_NAME = "CAS Authentication Filter";
  public static final String FILTER_VALI_NAME = "CAS Validation Filter";
  public static final String FILTER_WRAPPER_NAME = "CAS HttpServletRequest Wrapper Filter";
  private final HttpServer httpServer;
  private final CasConf configuration;
  private Map<String, String> sloParams;
  private Map<String, String> casAuthParams;
  private Map<String, String> casValiParams;

  public CasFilterProvider(HttpServer httpServer, CasConf configuration) {
    // Throws when configuration is null or either path is blank; httpServer is not checked, so a
    // null server only fails once filters are added.
    if(configuration == null || !configuration.isValid()){
      throw new IllegalArgumentException("Properties for CAS configuration " +
          "cannot be null or blank");
    }

    this.httpServer = httpServer;
    this.configuration = configuration;
    initParams();
  }

  private void initParams() {
    sloParams = new HashMap<>();
    sloParams.put("casServerUrlPrefix", configuration.getCasPrefixPath());

    casAuthParams = new HashMap<>();
    casAuthParams.put("casServerLoginUrl", configuration.getCasLoginPath());
    casAuthParams.put("encodeServiceUrl", "false");
    casAuthParams.put("acceptAnyProxy", "true");
    // A request such as "/static/app.css" matches "\.css$", so the CAS authentication filter lets
    // it through without a login redirect.
    casAuthParams.put("ignorePattern", "\\.js$|\\.css$" +
        "|\\.png$|\\.jpg$|\\.jpeg$|\\.bmp$|\\.ico$");

    casValiParams = new HashMap<>();
    casValiParams.put("casServerUrlPrefix", configuration.getCasPrefixPath());
    // useSession keeps the validated assertion in the HTTP session, so later requests need no
    // fresh ticket validation.
    casValiParams.put("useSession", "true");
    casValiParams.put("encodeServiceUrl", "false");
    casValiParams.put("acceptAnyProxy", "true");
  }

  /**
   * Filters on the same path run in mapping order under the servlet spec, so reordering these
   * calls changes which filter sees a request first; the wrapper sits last to expose the validated
   * user on the request.
   */
  @Override
  public void addFilterOnDefaultPath() {
    // Apache's HttpServer maps a filter onto "*.html", "*.jsp" and every servlet added later.
    httpServer.addFilter(FILTER_SLO_NAME,
        SingleSignOutFilter.class.getName(),
        sloParams);

    httpServer.addFilter(FILTER_AUTH_NAME,
        AuthenticationFilter.class.getName(),
        casAuthParams);

    httpServer.addFilter(FILTER_VALI_NAME,
        Cas30ProxyReceivingTicketValidationFilter.class.getName(),
        casValiParams);

    httpServer.addFilter(FILTER_WRAPPER_NAME,
        HttpServletRequestWrapperFilter.class.getName(),
        new HashMap<String, String>());
  }

  @Override
  public void addFilterOnMappingPath() {
    // Nothing left to map: Apache's HttpServer maps each filter added on the default path onto
    // every servlet path added afterwards and onto the server's own path specs.
  }

  /**
   * Each getter returns the map built in initParams itself, not a copy.
   */
  public Map<String, String> getSloParams() {
    return sloParams;
  }

  public Map<String, String> getCasAuthParams() {
    return casAuthParams;
  }

  public Map<String, String> getCasValiParams() {
    return casValiParams;
  }
}
