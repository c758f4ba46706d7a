/*
 * Runs every test class in a Robolectric sandbox built from the default class-loader configuration
 * plus two changes. Classes under org.apache.http are loaded from the test classpath. A per-method
 * entry makes each method's configuration unequal to every other method's.
 */
package com.pelralia.silvercrestsws;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Host configuration: the app bundles Apache HttpClient 4.5 (as Android's useLibrary does), so the sandbox leaves
 * org.apache.http to those jars instead of android-all's partial copies. Each test method gets a sandbox of its own, so
 * the app's static state starts fresh for each test as it does in a new app process.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The '#' name cannot belong to a real class, so that entry changes no loading. It only
        // makes this configuration distinct, so no two methods share a sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())   // a key of its own
                .build();
    }
}
