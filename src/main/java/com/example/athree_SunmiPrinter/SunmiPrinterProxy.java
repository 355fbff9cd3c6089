/*
 * Starts the printer service binding from the application onCreate hook, before any module method
 * runs.
 */
package com.example.athree_SunmiPrinter;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class SunmiPrinterProxy implements AppHookProxy {


    @Override
    public void onCreate(Application application) {

        SunmiPrintHelper.getInstance().initSunmiPrinterService(application);

    }
}
