/*
 * Maps the app home to a bundle environment and reports that environment's conf directory as the
 * application config folder.
 */
package com.jetbrains.bundle.launcher.conf.provider;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.configs.AppConfigProviderAdapter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class BundleConfProviderImpl extends AppConfigProviderAdapter {

    @Override
    public String getAppConfigFolderPath(@NotNull AppFixedFiles appFixedFiles) {
        File serviceHome = appFixedFiles.getAppHome();
        try {
            return new BundleEnvironment(serviceHome.toPath()).getConfDir().toString();
        }
        catch (RuntimeException e) {
            // Runtime failures while building the environment or reading its conf dir become a
            // null path instead of propagating.
            return null;
        }
    }
}
