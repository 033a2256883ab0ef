/*
 * Lists the Hyperbase features as enum constants. Each pairs a display name with the lowest
 * edition that unlocks it and with optional editions that are refused anyway, and
 * CommonLicense.isAvailableOf reads these two values to decide availability.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum HyperbaseFeature implements Feature {
    HYPERBASE_BASIC("Hyperbase Basic", LicEditionV2.APACHE),

    HYPERBASE_SQL_BASIC("Hyperbase SQL", LicEditionV2.FREE),

    HYPERBASE_SECONDARYINDEX("Hyperbase Secondaryindex", LicEditionV2.FREE),

    HYPERBASE_TRANSACTION("Hyperbase Distributed Transaction", LicEditionV2.STANDARD),

    HYPERBASE_FULLTEXT("Hyperbase Fulltext", LicEditionV2.PROFESSIONAL),

    HYPERBASE_JSON("Hyperbase Json", LicEditionV2.PROFESSIONAL),

    HYPERBASE_BLOB("Hyperbase Blob", LicEditionV2.ENTERPRISE),

    HYPERBASE_GRAPH("Hyperbase Graph", LicEditionV2.ENTERPRISE);

    private String name;
    private LicEditionV2 leastEdition;
    /**
     * The initial list is always replaced in the constructor; with no excluded editions passed, as
     * for every constant here, it becomes an empty fixed-size list from Arrays.asList.
     */
    private List<LicEditionV2> excludeEditions = new ArrayList<LicEditionV2>();

    HyperbaseFeature(String name, LicEditionV2 leastEdition, LicEditionV2... excludeEditions) {
        this.name = name;
        this.leastEdition = leastEdition;
        this.excludeEditions = Arrays.asList(excludeEditions);
    }

    @Override
    public LicEditionV2 getLeastEdition() {
        return leastEdition;
    }

    @Override
    public List<LicEditionV2> getExcludeEditions() {
        return excludeEditions;
    }

    @Override
    public String getCompName() {
        // Every constant reports the same component name.
        return CompLicInfoV2.CompTypeV2.HYPERBASE.name();
    }

    @Override
    public String toString() {
        return name;
    }
}
