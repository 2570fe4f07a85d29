/*
 * Describes the license edition with code 13 as a view over a wrapped License, whose validity
 * decides multi-platform status and whose secured flag decides activity. Unlike the standard and
 * multi-server editions, it allows two instances, is not perpetual, allows remote and offline use,
 * and prices itself from the license's platform.
 */
package coldfusion.license;

import coldfusion.util.RB;

final class ProcessorEdition extends LicenseEdition {

    License license = null;

    ProcessorEdition() {
        license = new License(0, 0, 0, false);
    }

    ProcessorEdition(License license) {
        this.license = license;
    }
    @Override
    boolean isMultiPlatform() {
            return license.isValid();
    }

    @Override
    int getEditionCode() {
            return 13;
    }

    @Override
    String getEditionName() {
        return RB.getString(this,
                                "License.Edition-e");
    }


    @Override
    boolean isActive() {
            return license.isSecured();
    }

    @Override
    String getPlatformName() {
            if (isMultiPlatform())
                return RB.getString(this, "License.Platform.Multi");
            return "";
    }

    @Override
    String getSuffix() {
            return "";
    }

    @Override
    long getPrice() {

        // Returns half price when the license reports an IBM platform whose platform name is not
        // exactly "ibm"; equals is case-sensitive, so a name of "IBM" also gets 125000, while
        // "ibm" pays 250000.
        if (license.isIbmPlatform() &&
            !license.getPlatformName().equals("ibm")) {
            return 125000L;
        }

        return 250000L;
    }


    @Override
    boolean allowsTrial() {
            return true;
    }

    @Override
    boolean allowsUpgrade() {
            return true;
    }


    @Override
    int getMaxInstances() {
            // Two instances, against one for the standard and multi-server editions.
            return 2;
    }

    @Override
    boolean isPerpetual() {
            return false;
    }

    @Override
    boolean allowsMultiInstance() {
            return true;
    }

    @Override
    boolean allowsRemote() {
        return true;
    }
    
    @Override
    boolean allowsOffline() {
        return true;
    }
    
    @Override
    boolean isUnlimited() {
        return true;
    }
}
