/*
 * Receives a broadcast and forwards its intent to I_S_G_M as a wakeful service, keeping the device
 * awake while that service starts. It then sets RESULT_OK as the broadcast's result code.
 */
package com.tortato.eyemails;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class G_M_B_R  extends  WakefulBroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                I_S_G_M.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);

    }
}
