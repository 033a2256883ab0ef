package dnw.srvlic.info.v2;

/**
 * Stand-in for the licence server client's answer (the maker's library is not served). The
 * stand-in answer carries only its refusal: it never holds a licence.
 */
public class LicInfoWithErrorCodeV2 {
  private final String error;

  public LicInfoWithErrorCodeV2(String error) {
    this.error = error;
  }

  public LicInfoV2 getLicenseInfo() {
    return null;
  }

  @Override
  public String toString() {
    return "[error: " + error + "]";
  }
}
