package dnw.srvlic.info.v2;

import java.util.Map;

/**
 * Stand-in for the licence server client's licence info (the maker's library is not served).
 * Only the members the project calls; the stand-in client never hands one out.
 */
public interface LicInfoV2 {
  Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> getCompMap();

  boolean isCompExpiredCurrent(CompLicInfoV2.CompTypeV2 compType);
}
