package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;

/**
 * Common interface for license.
 *
 */
public interface License<T extends Feature> {
    /**
     * Get the edition that the lic server returned.
     */
    LicEditionV2 getEdition();


    /**
     * Check whether the feature is available in this license.
     */
    boolean isAvailableOf(T feature);
}
