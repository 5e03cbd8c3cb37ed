/*
 * Makes an Activity translucent by calling Activity's convertToTranslucent through reflection.
 * From Lollipop on, the two-argument form is used, with the activity's own ActivityOptions read
 * through getActivityOptions. Earlier versions use the one-argument form. Both forms pass null as
 * the conversion listener.
 */
package com.zenbetro.facecapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;

import java.lang.reflect.Method;

public class ActivityTranslucency {

	public static void setTranslucent(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTranslucentWithOptions(activity);
        } else {
            setTranslucentLegacy(activity);
        }
	}
	
	public static void setTranslucentLegacy(Activity activity) {
        // Any Throwable from the lookup or the call is swallowed, so where these members are
        // missing the activity stays as it was.
        try {
            Class[] classes = Activity.class.getDeclaredClasses();
            Class translucentConversionListenerClazz = null;
            // The loop keeps the last nested class whose simple name contains the listener name;
            // its type is needed to look up the method's exact signature.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method m = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz);
            m.setAccessible(true);
            // The null listener is wrapped in an explicit array, because a bare null would be
            // taken as the whole argument array, meaning no arguments.
            m.invoke(activity, new Object[] { null });
        } catch (Throwable t) {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setTranslucentWithOptions(Activity activity) {
        try {
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Class[] classes = Activity.class.getDeclaredClasses();
            Class translucentConversionListenerClazz = null;
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method m = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            m.setAccessible(true);
            m.invoke(activity, null, options);
        } catch (Throwable t) {
        }
    }
}
