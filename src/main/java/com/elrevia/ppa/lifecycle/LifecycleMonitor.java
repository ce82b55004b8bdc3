/*
 * Static activity and touch hooks whose bodies are all empty, so the call from
 * PhysiologyApplication.onCreate and any other calls have no effect.
 */
package com.elrevia.ppa.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

public class LifecycleMonitor {

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void attachApplication(Application app) {
    }

    public static void dispatchActivityTouch(Activity activity, MotionEvent ev) {
    }

}
