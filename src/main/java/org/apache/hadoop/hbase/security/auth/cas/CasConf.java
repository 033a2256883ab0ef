package org.apache.hadoop.hbase.security.auth.cas;

import org.apache.commons.lang.StringUtils;

public class CasConf {

  private String casLoginPath;
  private String casPrefixPath;

  public CasConf(String casLoginPath, String casPrefixPath) {
    this.casLoginPath = casLoginPath;
    this.casPrefixPath = casPrefixPath;
  }

  /**
   * Check if cas configs are valid.
   * @return true if CAS configuration is valid
   */
  public boolean isValid() {
    return StringUtils.isNotBlank(casLoginPath)
        && StringUtils.isNotBlank(casPrefixPath);
  }

  public String getCasLoginPath() {
    return casLoginPath;
  }

  public String getCasPrefixPath() {
    return casPrefixPath;
  }
}
