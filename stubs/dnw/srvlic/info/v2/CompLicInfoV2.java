package dnw.srvlic.info.v2;

/**
 * Stand-in for the licence server client's per-component licence entry (the maker's library is
 * not served). Only the members the project calls; the stand-in client never hands one out.
 */
public interface CompLicInfoV2 {
  /** Components a licence can cover. */
  enum CompTypeV2 { HYPERBASE }

  /** Editions, ranked by declaration order from the smallest to the fullest. */
  enum LicEditionV2 { APACHE, FREE, STANDARD, PROFESSIONAL, ENTERPRISE }

  /** Licence types. */
  enum LicTypeV2 { EVALUATION, COMMERCIAL }

  CompTypeV2 getCompType();

  LicTypeV2 getLicType();

  LicEditionV2 getLicEdition();

  int getCompSize();
}
