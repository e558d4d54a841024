/*
 * Installs itself as the process-wide default uncaught-exception handler, keeping the previous
 * one, and exposes the latest instance through get(). On a crash it builds a one-line summary and
 * the full stack trace, dumps user info, and sends all three through StatProtocol.crashReport. It
 * then finishes the map activity, clears the current activity, passes the exception to the
 * previous handler and exits the process.
 */
package com.elravo.mmandroid.net;

import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MHouseExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static MHouseExceptionHandler _instance = null;
    private static final String TAG = "MHouseExceptionHandler";

    Thread.UncaughtExceptionHandler prevHandler; // to save the previous handler of UncaughtException

    /**
     * Each construction replaces the default handler and _instance, chaining to whichever handler
     * was installed before it.
     */
    public MHouseExceptionHandler() {
        prevHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        _instance = this;
    }

    public static MHouseExceptionHandler get() {return _instance;}

    /**
     * Uses only the top stack frame, e.g. "java.lang.NullPointerException: msg in
     * com.x.Foo.bar(Foo.java)".
     */
    public String getData(Throwable ex) {
        StackTraceElement st = ex.getStackTrace()[0];
        return String.format(
                        "%s: %s in %s.%s(%s)",
                        ex.getClass().getName(),
                        ex.getMessage(),
                        st.getClassName(),
                        st.getMethodName(),
                        st.getFileName()
                );
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String data = getData(ex);
        Writer stack = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stack);
        ex.printStackTrace(printWriter);
        String info = stack.toString();
        printWriter.close();

        String save = new UserInfoDumper().dumpInfo(true, true);

        Log.i(TAG, "Sending crash info");
        Log.e(TAG, data);

        // The report is sent before the activities are torn down, and the process waits for
        // its answer (at most 10 s) before it ends.
        final CountDownLatch sent = new CountDownLatch(1);
        StatProtocol.crashReport(data, info, save, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                sent.countDown();
            }
        });
        // A timeout or an interrupt simply ends the wait, and shutdown goes on whether or not the
        // report was answered.
        try {
            sent.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        if (LiquidStorage.getMapActivity() != null)
            LiquidStorage.getMapActivity().finish();

        LiquidStorage.setCurrentActivity(null);
        this.prevHandler.uncaughtException(thread, ex); // let the OS print out the exception
        // Ends the process even if the previous handler returns.
        System.exit(0);
    }
}
