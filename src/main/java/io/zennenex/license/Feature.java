package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;

import java.util.List;

/**
 * Feature item interface.
 *
 */
public interface Feature {
    /**
     * Get the name of this feature.
     */
    @Override
    String toString();

    /**
     * Get the least edition that can use this feature.
     */
    LicEditionV2 getLeastEdition();

    /**
     * Get the edition that this feature can not use.
     */
    List<LicEditionV2> getExcludeEditions();

    /**
     * Get the component name that this feature belongs to.
     */
    String getCompName();
}
