/*
 * Lists the known installation kinds; getInstallationType matches names exactly and
 * case-sensitively, returning null for null or unknown input instead of throwing.
 */
package com.jetbrains.bundle;

public enum BundleInstallationType {
    MSI, ZIP, DOCKER, JAR;

    public static BundleInstallationType getInstallationType(String type) {
        if (type == null) {
            return null;
        }
        for (BundleInstallationType enumType : BundleInstallationType.values()) {
            if (enumType.name().equals(type)) {
                return enumType;
            }
        }
        return null;
    }
}
