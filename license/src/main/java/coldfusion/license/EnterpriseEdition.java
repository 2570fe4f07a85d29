/*
 * Edition that wraps one License: validity, the secured flag and the platform label follow that
 * license, the price depends on its IBM flag and platform name, and every remaining capability
 * query returns a constant.
 */
package coldfusion.license;

import coldfusion.util.RB;

final class EnterpriseEdition extends LicenseEdition {
    /**
     * Must be set before any query, because isValid, isSecured and getPrice dereference it without
     * a null check.
     */
    License license = null;

    EnterpriseEdition(License license) {
        this.license = license;
    }

    @Override
    boolean isValid() {
        return license.isValid();
    }

    @Override
    int getEditionId() {
        return 13;
    }

    @Override
    String getEditionName() {
        return RB.getString(this, "License.Edition-p");
    }

    @Override
    boolean isSecured() {
        return license.isSecured();
    }

    @Override
    String getPlatformLabel() {
        if (isValid())
            return RB.getString(this, "License.Platform.Multi");
        return "";
    }

    @Override
    String getDescription() {
        return "";
    }

    @Override
    long getPrice() {
        // The platform name is read only when the IBM flag is set; the flag set with a name other
        // than "ibm" gives 67500, and every other combination gives 125000.
        return ((license.isIbmPlatform()) && (!license.getPlatformName().equals("ibm")) ? 67500L : 125000L);
    }

    @Override
    boolean supportsAudit() {
        return false;
    }

    @Override
    boolean supportsSsl() {
        return false;
    }

    @Override
    boolean supportsRemoting() {
        return false;
    }

    @Override
    int getUserLimit() {
        return 2;
    }

    @Override
    boolean isUnlimited() {
        return false;
    }

    @Override
    boolean isCluster() {
        return false;
    }

    @Override
    boolean isSandboxed() {
        return false;
    }

    @Override
    boolean isDeveloper() {
        return false;
    }

    @Override
    boolean isExpired() {
        return false;
    }

    @Override
    boolean isTrialOnly() {
        return false;
    }

    @Override
    boolean needsAuth() {
        return false;
    }
}
