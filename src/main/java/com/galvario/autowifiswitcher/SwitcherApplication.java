/*
 * Declares an Application subclass with no members, keeping every default behavior.
 */
package com.galvario.autowifiswitcher;

import android.app.Application;

public class SwitcherApplication extends Application {
}
