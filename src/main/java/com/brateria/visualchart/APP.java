/*
 * Publishes the application object through the static appContext on creation, so code without a
 * Context, such as SpUtils, can reach it.
 */
package com.brateria.visualchart;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Handler;
import android.widget.Toast;

public class APP extends Application {

    /**
     * Built at class load with no Looper argument, so it binds to the Looper of the thread that
     * loads the class.
     */
    public static final Handler mainHandler = new Handler();
    public static Application appContext;

    @SuppressLint("ShowToast")
    @Override
    public void onCreate() {
        super.onCreate();
        APP.appContext = this;
        Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

}
