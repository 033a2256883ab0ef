/*
 * Holds one component's license record and answers edition, type and feature-availability queries
 * against it, treating a missing record as no edition, no type and no features. Subclasses add
 * component-specific checks on top of the shared record.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;

/**
 * Common license
 *
 */
public abstract class CommonLicense<T extends Feature> implements License<T> {
    protected final CompLicInfoV2 compLic;

    public CommonLicense(CompLicInfoV2 compLic) {
        this.compLic = compLic;
    }

    /**
     * Get the edition that the lic server returned.
     */
    @Override
    public synchronized LicEditionV2 getEdition() {
        return compLic == null ? null : compLic.getLicEdition();
    }

    /**
     * Get the license type
     */
    public synchronized LicTypeV2 getLicType() {
        return compLic == null ? null : compLic.getLicType();
    }

    @Override
    public synchronized boolean isAvailableOf(T feature) {
        if (compLic == null) {
            return false;
        }

        LicEditionV2 edition = compLic.getLicEdition();
        // Relies on the declaration order of the edition enum: an edition declared before the
        // feature's least edition fails, so a license declared below STANDARD is refused
        // HYPERBASE_TRANSACTION.
        if (edition.ordinal() < feature.getLeastEdition().ordinal()) {
            return false;
        }

        return !feature.getExcludeEditions().contains(edition);
    }
}
