package com.beltatia.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Native bridge the web app calls to push the user's active-day set + best
// streak into native storage, then force an immediate widget refresh.
@CapacitorPlugin(name = "BeltatiaWidget")
public class BeltatiaWidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        JSArray activeJs = call.getArray("active");
        int best = call.getInt("best", 0);
        // A missing "active" array is stored as "[]", so compute() parses an empty set instead of
        // failing.
        String activeJson = activeJs != null ? activeJs.toString() : "[]";
        StreakStore.save(getContext(), activeJson, best);
        StreakWidgetProvider.refreshAll(getContext());
        // The reply is recomputed from storage, so "best" can exceed the pushed value.
        StreakStore.Streak s = StreakStore.compute(getContext());
        JSObject out = new JSObject();
        out.put("count", s.count);
        out.put("best", s.best);
        call.resolve(out);
    }
}
