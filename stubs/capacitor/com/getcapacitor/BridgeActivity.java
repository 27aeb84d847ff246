// Stand-in for Capacitor's BridgeActivity: the web page's host. It has no WebView; a caller hands a
// plug-in method its call through callPluginMethod, as the web page would.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final Map<String, Plugin> plugins = new HashMap<>();

    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(pluginClass.getSimpleName(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Returns what the method resolved, or null when it resolved nothing
    public JSObject callPluginMethod(String pluginName, String methodName, JSObject options) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName + " is no @PluginMethod");
        }
        PluginCall call = new PluginCall(options);
        method.invoke(plugin, call);
        return call.result;
    }
}
