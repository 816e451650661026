// What Glide's annotation processor adds for MyAppGlideModule, written out: Glide looks this class up by name to use
// the app's module, and its request managers are the app's AppRequestManager (the processor's other output, kept in
// utilities/; running the processor again would generate a second copy of it).
package com.bumptech.glide;

import android.content.Context;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.mirivia.ekismid.utilities.AppRequestManager;
import com.mirivia.ekismid.utilities.MyAppGlideModule;
import java.util.Collections;
import java.util.Set;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    public GeneratedAppGlideModuleImpl(Context context) {}

    @Override
    public void applyOptions(Context context, GlideBuilder builder) { appGlideModule.applyOptions(context, builder); }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) { appGlideModule.registerComponents(context, glide, registry); }

    @Override
    public boolean isManifestParsingEnabled() { return appGlideModule.isManifestParsingEnabled(); }

    @Override
    Set<Class<?>> getExcludedModuleClasses() { return Collections.emptySet(); }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() { return AppRequestManager::new; }
}
