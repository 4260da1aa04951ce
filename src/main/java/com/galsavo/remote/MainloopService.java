/*
 * Runs the RDP connection on a background thread started from onStartCommand, using the address,
 * ports, paths and credentials held in GlobalParams and VerifyParams. rdpProcess returns a
 * disconnect reason, and the service then stops itself. For reason 3 it sends a message to
 * MainActivity or AppChoserActivity, depending on which screen LoginActivity.CURRENTACTIVITY
 * names. VerifyParams.isServiceExists is true from start until onDestroy.
 */
package com.galsavo.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galsavo.remote.constans.Constans;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.VerifyParams;

/**
 * 主要负责RDP的连接(main loop)
 */
public class MainloopService extends Service implements Constans{
	private static final String TAG="MainloopService";
	/**
	 * Reason code returned by rdpProcess once the connection ends.
	 */
	private int reasonDisconnect=0;
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the thread starts and cleared in onDestroy, so other code can tell that a
        // session service is alive.
        VerifyParams.isServiceExists=true;
		Thread rdpThread=new Thread(new Runnable(){
        	@Override
			public void run() {
        		String RDPIP = VerifyParams.getInstance().RDPIP;
        		String MapIndex = VerifyParams.getInstance().MapId;
        		// This call returns only when the session ends. With mVersion 1, the credentials
        		// come from VerifyParams; otherwise the ConnConstantValue constants are used.
        		reasonDisconnect=RDPConnection.rdpProcess(GlobalParams.LoginIP, VerifyParams.ktpport, 
        				MainActivity.mVersion==1?VerifyParams.sysusr:ConnConstantValue.RDP_USER, MainActivity.mVersion==1?
        						VerifyParams.syspwd:ConnConstantValue.RDP_PSW, VerifyParams.domain, 
        				VerifyParams.startAppPath, VerifyParams.kiscldusr, VerifyParams.csserver, 
        				VerifyParams.epport, VerifyParams.appserver);
        		// Stopping here triggers onDestroy, which clears isServiceExists before the
        		// handlers below are notified.
        		MainloopService.this.stopSelf();
        		if(reasonDisconnect==3){
        			//当从AppChoserActivity或者MainActivity进入到RDP时，才设置idle_timeout
        			Message msg;
        			// For "2", MainActivity gets what=3, but only if its handler exists. For "1",
        			// AppChoserActivity gets DISCONNECT_DIALOG.
        			if(LoginActivity.CURRENTACTIVITY.equals("2")){
        				LogUtil.e("des", "MainLoopService 调用 MainActivity.RDPConnecthandler 传递 IDLE_TIMEOUT");
        				if(MainActivity.RDPConnecthandler!=null){
        					msg=MainActivity.RDPConnecthandler.obtainMessage();
        					msg.what=3;
        					MainActivity.RDPConnecthandler.sendMessage(msg);
        				}
        		
        			}else if(LoginActivity.CURRENTACTIVITY.equals("1")){
        				msg=AppChoserActivity.appChoserHandler.obtainMessage();
        				msg.what=AppChoserActivity.DISCONNECT_DIALOG;
        				AppChoserActivity.appChoserHandler.sendMessage(msg);
        			}
        		}
        		Log.v(TAG,"finish main loop");
        	}
        });
        rdpThread.start();
        // The return value is whatever Service's default gives.
        return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public IBinder onBind(Intent arg0) {
       return null;
   }

    @Override
    public void onDestroy() {
        Log.e("JNIMsg-Service","Service is destroied");
        VerifyParams.isServiceExists=false;
        super.onDestroy();
    }
}
