/*
 * On a network broadcast, forwards code 67328 to RDPConnection.notifyNetworkState, but only when a
 * network is connected and the connection singleton is in STATUS_CLOSE. All other cases do
 * nothing.
 */
package com.galsavo.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsavo.remote.utils.Utils;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//网络变化的广播
		if(Utils.hasNetworkConnected()&&RDPConnection.getInstance().getState()==RDPConnection.STATUS_CLOSE){
			RDPConnection.notifyNetworkState(67328);
		}else if(Utils.hasNetworkConnected()){
		}
	}

}
