// Stand-in for Capacitor's Plugin: the base of a plug-in, loaded by the bridge with its context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    Context context;

    public Context getContext() {
        return context;
    }
}
