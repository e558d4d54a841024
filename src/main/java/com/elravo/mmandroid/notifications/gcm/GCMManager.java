/*
 * Registers the app with GCM through GCMRegistrar and unregisters it again, behind one lazily
 * created shared instance. init checks the device and manifest, then registers only when no
 * registration id is stored. onDestroy unregisters and releases the registrar only when it reports
 * a registration. A null context makes both calls do nothing.
 */
package com.elravo.mmandroid.notifications.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMManager {

    // Singleton
    private static GCMManager instance = null;
    public static GCMManager getInstance()
    {
        if( instance == null)
            instance = new GCMManager();
        return instance;
    }
    private GCMManager()
    {

    }

    public void init(Context context)
    {
        if( context != null )
        {
            // NOTIFIER INIT
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            // An empty id means no registration is stored yet, so a new one is requested;
            // otherwise the stored id is only logged.
            String regId = GCMRegistrar.getRegistrationId(context);
            if (regId.equals("")) {
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                Log.v( "gcm", "GCMManager|init() registered" );
            } else {
                Log.v( "gcm", "GCMManager|init() Already registered & regId = "+regId );
            }
        }
    }

    public void onDestroy(Context context) {
        if( context != null )
        {
            // NOTIFIER ONDESTROY
            if (GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.unregister(context);
                GCMRegistrar.onDestroy(context);
                Log.v( "gcm", "GCMManager|onDestroy() Destroy GCM ok" );
            }else
            {
                Log.v( "gcm", "GCMManager|onDestroy() Destroy GCM bad" );
            }
        }
    }
}
