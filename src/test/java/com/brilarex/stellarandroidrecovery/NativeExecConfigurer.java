/*
 * Extends Robolectric's default instrumentation setup with one exclusion, android.exec.Exec, so
 * that class is loaded outside the sandbox. super runs first so that all other classes keep
 * Robolectric's normal treatment.
 */
package com.brilarex.stellarandroidrecovery;

import org.robolectric.annotation.Config;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;

/** Keeps android.exec.Exec out of Robolectric's sandbox, so its native library really runs. */
public class NativeExecConfigurer extends AndroidConfigurer {
    public NativeExecConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void withConfig(InstrumentationConfiguration.Builder builder,
            Config config) {
        super.withConfig(builder, config);
        builder.doNotAcquireClass("android.exec.Exec");
    }
}
