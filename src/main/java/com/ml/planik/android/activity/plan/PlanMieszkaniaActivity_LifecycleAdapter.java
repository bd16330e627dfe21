/*
 * Forwards lifecycle events to a PlanMieszkaniaActivity: on ON_RESUME it calls onEnterForeground,
 * after the logger approves the call when one is given, and it returns at once on the catch-all
 * (onAny) pass.
 */
package com.ml.planik.android.activity.plan;

public class PlanMieszkaniaActivity_LifecycleAdapter
        implements android.arch.lifecycle.GeneratedAdapter {

    final  PlanMieszkaniaActivity mReceiver;

    PlanMieszkaniaActivity_LifecycleAdapter(PlanMieszkaniaActivity receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(android.arch.lifecycle.LifecycleOwner owner, android.arch.lifecycle.Lifecycle.Event event, boolean onAny, android.arch.lifecycle.MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == android.arch.lifecycle.Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("onEnterForeground", 1)) {
                mReceiver.onEnterForeground();
                return;
            }
        }
    }
}
