/*
 * Base for API handlers that holds the request intent and the owning activity; the activity calls
 * run at start and openProject or exportProject from activity results.
 */
package com.ml.planik.android.activity.api;

import android.content.Intent;

/**
 * Base for API request handlers.
 */
abstract class BaseHandler {

    public final ApiActivity activity;
    protected Intent intent;

    protected BaseHandler(Intent intent, ApiActivity activity) {
        this.intent = intent;
        this.activity = activity;
    }

    abstract void run();

    void openProject(long id) {

    }

    abstract void exportProject(Intent intent);
}
