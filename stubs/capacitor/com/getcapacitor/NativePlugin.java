// Stand-in for Capacitor's NativePlugin annotation: marks a class as a plug-in of the bridge.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NativePlugin {
}
