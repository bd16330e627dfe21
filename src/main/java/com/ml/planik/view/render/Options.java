/*
 * Holds one global, mutable rendering switch that starts out enabled.
 */
package com.ml.planik.view.render;

public class Options {
    public static boolean enabled = true;
}
