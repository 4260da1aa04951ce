/*
 * Speaks a length-prefixed binary protocol over one TCP socket held in static fields, so every
 * instance shares it. login picks the server address (in version 1 by polling MainActivity's
 * native cloud return code), opens the socket through initSocket, sends command 266 and parses the
 * reply into VerifyParams. The later calls reuse that socket and reopen it through initSocket when
 * it is missing: app list 262, icons, heartbeat 0xc2, logoff 268, code request 276, code check 277
 * and logout. Frames built here start with a 4-byte length covering the rest, then a 2-byte
 * command. Call login first: heartbeat and logoffuser send the sysusr it fills, and drawIcon reads
 * the appList that getAppList stores.
 */
package com.galsavo.remote.utils.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galsavo.remote.MainActivity;
import com.galsavo.remote.constans.ConstantValue;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.newdata.presenter.GlobalCacheData;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.ReceiveDataUtils;
import com.galsavo.remote.utils.SendDataUtils;
import com.galsavo.remote.utils.reqest.DirectReqUtils;
import com.galsavo.remote.verify.IconMgr;
import com.galsavo.remote.verify.bean.NewAppList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewVerifyUtil extends BaseVerifyUtil {
    /**
     * Posted by login to the caller's Handler once the socket is ready, just before the login
     * request is sent.
     */
    public static final int CONNECT_INIT_SUCCESS = 13553421;
    /**
     * Static, so all instances and the static closeSocket share one connection; every method below
     * reads and replaces these three fields instead of holding its own streams.
     */
    static Socket socket;
    static InputStream is;
    static OutputStream os;
    /**
     * Set by stopLoginLoop to end login's polling of the cloud return code early; login clears it
     * at the start of each version-1 attempt.
     */
    private boolean stopLoginLoop;
    public NewVerifyUtil(){
    }

    public NewVerifyUtil(String ip, int port) {
        super(ip, port);
    }

/**
 * Closes both streams and then the socket, swallowing close errors, and always clears socket; is
 * and os stay assigned here, while closeSocket also sets them to null.
 */
public void disConnect(){
    if(socket!=null){
        try {
            if(is!=null)
                is.close();
            if(os!=null)
                os.close();
            socket.close();
            LogUtil.e("des","disConnect close");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    socket = null;
}

    @Override
    public int connect(String ip, int port) {
        setIp(ip);
        setPort(port);
        try {

            LogUtil.e("fantacy", "gateway(2), ip:" + IP + ", port:" + port);
            socket = new Socket(IP, port);
            is = socket.getInputStream();
            os = socket.getOutputStream();

            if(socket!=null){
                return ConnConstantValue.CONNECT_SUCCESS;
            }else{
                return ConnConstantValue.CONNECT_FAILED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ConnConstantValue.CONNECT_FAILED;
        }
    }

    /**
     * Keeps the current socket if it exists and reports itself connected; otherwise it opens a new
     * one and sends the opening handshake chosen by MainActivity.mRetCode. Errors are only logged,
     * so callers test socket and its streams afterwards to learn whether it worked.
     */
    private void initSocket() {
        if (socket != null && socket.isConnected()) {
            return;
        }

        try {
            // In version 1 the target comes from mSvrIp and mSvrPort, which login sets from the
            // cloud result, overriding whatever setIp or connect stored.
            if ( 1 == MainActivity.mVersion )
            {
                IP = MainActivity.mSvrIp;
                port = MainActivity.mSvrPort;
            }

            LogUtil.e("fantacy", "fantacy|gateway(3), ip:" + IP + ", port:" + port + " localport : ");
            
            socket = new Socket(IP, port);
            // Reads block at most 10 seconds and then throw SocketTimeoutException, an IOException
            // that the calling methods catch; linger makes close wait up to 1000 seconds for
            // unsent data.
            socket.setSoTimeout(10000);
            socket.setSoLinger(true, 1000);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            if ( is == null || os == null)
            {
                LogUtil.e("des","initSocket close");
                socket.close();
                socket = null;
                return;
            }
            if ( socket != null ) {
                // Return code 1 means a direct server: the client sends the four ASCII bytes KTP1
                // and reads a 4-byte status that is only logged.
                if ( 1 == MainActivity.mRetCode ) {
                    if ( os != null )
                        os.write("KTP1".getBytes(), 0, 4);
                    if ( os != null )
                        os.flush();
                    byte[] buf = new byte[4];
                    int bytercvd = 0;
                    int datalen = 4;
                    int byterecved = 0;
                    // Loops because read may return fewer bytes than asked; end of stream stops it
                    // with a partly filled buffer, which is still converted.
                    while ( byterecved < datalen ){
                        bytercvd = is.read(buf, byterecved, datalen - byterecved);
                        if ( -1 == bytercvd )
                            break;
                        byterecved += bytercvd;
                    }
                    int status = ReceiveDataUtils.bytesToInt(buf, 0);
                    LogUtil.e("fantacy", "fantacy|gateway(3), status:" + status);
                } else if ( 2 == MainActivity.mRetCode ) {
                    // length, ip length, ip, cs port
                    byte[] buf = new byte[128];
                    // Return code 2 means a local relay, and the frame names the loopback address
                    // and mCsPort. With the 9-character address the header value is 9 + 4 + 2 =
                    // 15, and 9 + 8 + 2 = 19 bytes are sent: 4 length, 4 address length, 9
                    // address, 2 port.
                    int iplen = "127.0.0.1".length();
                    byte[] csportBytes = SendDataUtils.dataToBytes((short)MainActivity.mCsPort, Short.class);
                    byte[] iplenBytes = SendDataUtils.dataToBytes(iplen, Integer.class);
                    byte[] lenBytes = SendDataUtils.dataToBytes(iplen + 4 + 2, Integer.class);

                    SendDataUtils.writeByteArray(buf, 0, lenBytes);
                    SendDataUtils.writeByteArray(buf, 4, iplenBytes);
                    SendDataUtils.writeByteArray(buf, 8, "127.0.0.1".getBytes());
                    SendDataUtils.writeByteArray(buf, iplen + 8, csportBytes);

                    if ( os != null )
                        os.write(buf, 0, iplen + 8 + 2);
                    if ( os != null )
                        os.flush();
                    LogUtil.e("fantacy", "fantacy|cloud mode, iplen:" + iplen + ", csport:" + MainActivity.mCsPort);
                }
            } else {
                LogUtil.e("fantacy", "fantacy|gateway(3), socket == null.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("fantacy", "fantacy|initSocket exception. " + e.getLocalizedMessage());
        }
    }

    /**
     * Closes only the socket, which by the Socket contract also closes its streams, and ignores
     * errors; nulling all three fields makes the next method that checks them call initSocket.
     */
    public static void closeSocket() {
        if(socket!=null){
            LogUtil.e("des","localCloseSocket close");
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        is = null;
        os = null;
        socket = null;
    }
    
    /**
     * Runs cat on the wlan0 sysfs address file and returns its first line trimmed; returns null
     * when the command prints nothing or reading fails.
     */
    String getMac() {
        String macSerial = null;
        String line = "";
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            for (; null != line;) {
                line = input.readLine();
                if (line != null) {
                    macSerial = line.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }


    /**
     * 用户注销
     */
    @Override
    public void logoffuser() {
        // Unlike the other senders, this one also reconnects when a stream is null. The request is
        // 30 bytes: length 26, command 268 at offset 4, subcommand 0 at 6, and sysusr in a
        // zero-padded 20-byte GBK field at 10.
        try {
            if (socket == null || !socket.isConnected() || is == null || os == null) {
        		LogUtil.e("fantacy", "fantacy|logoffuser, disconnected, to reconnect.");
                initSocket();
                if (socket == null || !socket.isConnected()) {
                    return;
                }
            }

            byte[] buf = new byte[1024];
            byte[] sysusr = new byte[20];
            byte[] datalen = SendDataUtils.dataToBytes(16 + 10, Integer.class);
            byte[] mastltcmd = SendDataUtils.dataToBytes((short)268, Short.class);
            byte[] sublcmd = SendDataUtils.dataToBytes(0, Integer.class);

            SendDataUtils.writeByteArray(buf, 0, datalen);
            SendDataUtils.writeByteArray(buf, 4, mastltcmd);
            SendDataUtils.writeByteArray(buf, 6, sublcmd);

            byte[] sysusrBytes = VerifyParams.sysusr.getBytes("GBK");
            Arrays.fill(sysusr,(byte)0);
            // Copies at most 20 bytes; a shorter name keeps the trailing zeros from the fill, so
            // the field width never changes.
            System.arraycopy(sysusrBytes, 0, sysusr, 0, sysusrBytes.length > sysusr.length ? sysusr.length : sysusrBytes.length);
            SendDataUtils.writeByteArray(buf, 10, sysusr);

            if ( os != null )
                os.write(buf, 0, 4 + 16 + 10);
            if( os != null )
                os.flush();

            int byterecved = 0;
            int bytercvd = 0;
            int datalen2 = 4;
            // Reads the 4-byte reply length; a read of 0 is only logged and the loop tries again,
            // while end of stream ends the call without a result.
            while (byterecved < datalen2) {
                bytercvd = is.read(buf, byterecved, datalen2 - byterecved);
                if(bytercvd<=0) {
                    LogUtil.e("fantacy", "fantacy|logoffuser, is.read fail, bytercved:" + bytercvd);
                }
                if (-1 == bytercvd) {
                    return;
                }
                byterecved += bytercvd;
            }
            int bytecount = ReceiveDataUtils.bytesToInt(buf, 0);
            // Bounds the reply to the 1024-byte buffer it is read into, so a negative or oversized
            // length from the server cannot index past it.
            if (bytecount < 0 || bytecount > buf.length) {
                LogUtil.e("fantacy", "fantacy|logoffuser, invalid reply length:" + bytecount);
                return;
            }
            byterecved = 0;
            while (byterecved < bytecount) {
                bytercvd = is.read(buf, byterecved, bytecount- byterecved);
                if(bytercvd<=0) {
                    LogUtil.e("fantacy", "fantacy|logoffuser, is.read fail, bytercved:" + bytercvd);
                }
                if (-1 == bytercvd) {
                    return;
                }
                byterecved += bytercvd;
            }

            byte[] res = Arrays.copyOf(buf, bytecount);
            int mastlcmd = ReceiveDataUtils.bytesToShort(res, 0);

            // Command 269 is logged as the server's reply; any other value is ignored, and the
            // method returns nothing either way.
            if ( 269 == mastlcmd )
            {
                LogUtil.e("fantacy", "fantacy|logoffuser, reply from server.");
            }
        } catch (IOException e) {
            LogUtil.e("fantacy", "fantacy|logoffuser, unexpected exception.");
        }
    }

    @Override
    public void heartbeat() {
        // Sends a frame and reads nothing back: length 6 + n, command 0xc2, a 4-byte n and the n
        // GBK bytes of sysusr. For a 6-byte name that is a length of 12 and 16 bytes written.
        // Reconnects first only when socket is missing or not connected.
        try {
            if (socket == null || !socket.isConnected()) {
        		LogUtil.e("fantacy", "fantacy|heartbeat, disconnected, to reconnect.");
                initSocket();
                if (socket == null || !socket.isConnected()) {
                    return;
                }
            }

            byte[] buf = new byte[1024];
            byte[] sysusr = VerifyParams.sysusr.getBytes("GBK");
    	    byte[] budatalen = SendDataUtils.dataToBytes(6 + sysusr.length, Integer.class);
    	    byte[] mastcmd = SendDataUtils.dataToBytes((short)0xc2, Short.class);
    	    byte[] usrlen = SendDataUtils.dataToBytes(sysusr.length, Integer.class);

    	    SendDataUtils.writeByteArray(buf, 0, budatalen);
    	    SendDataUtils.writeByteArray(buf, 4, mastcmd);
    	    SendDataUtils.writeByteArray(buf, 6, usrlen);
    	    SendDataUtils.writeByteArray(buf, 10, sysusr);

    	    if( os == null )  return;
    	    if ( os != null )
                os.write(buf, 0, 4 + 6 + sysusr.length);
    	    if( os != null )
                os.flush();
        } catch (IOException e) {
        	LogUtil.e("fantacy", "fantacy|heartbeat, unexpected exception.");
        }
    }
    
    @Override
    public int login(String usr, String pwd) {
        // Same as the three-argument login without a Handler, so no CONNECT_INIT_SUCCESS message
        // is posted.
        return login(usr, pwd, null);
    }

    /**
     * True only while login's version-1 polling loop runs; cleared on each exit from that loop.
     */
    private boolean mLoginLoopStarted = false;

    public boolean isLoginLoopStarted() {
        return mLoginLoopStarted;
    }

    public void stopLoginLoop() {
        stopLoginLoop = true;
    }

    @Override
    public int login(String usr, final String pwd, final Handler handler) {
        // The trimmed name also serves as the cloud id struniquecld; usr must not be null.
        usr = usr.trim();

        byte[] usrBt = new byte[20];
        byte[] pwdBt = new byte[20];
        byte[] buf = new byte[1024];
        byte[] lncdstr = new byte[20];

        int byteread = 0;
        int bytercvd = 0;
        String struniquecld = usr;
        String struniqueclt = SettingInfo.getInstance().getcltuniqueid();

        LogUtil.e("fantacy","login, usr:" + usr);
        // Version 1 starts the cloud connection natively and then waits for its result. The start
        // is repeated when no result is pending (0), when the last code is above 2, or when the
        // cloud id changed since the previous login.
        if ( 1 == MainActivity.mVersion ) {
            LogUtil.e("fantacy", "fantacy|struniquecld:" + struniquecld + ", struniqueclt:" + struniqueclt);
            if ( 0 == MainActivity.mRetCode ||
                    (2 < MainActivity.mRetCode) ||
                    !struniquecld.equals(MainActivity.mStrUniqueCld) ) {
                MainActivity.mRetCode = 0;
                MainActivity.neuron_start_cloud(struniquecld, struniqueclt, SettingInfo.getInstance().getconnmode(), SettingInfo.getInstance().getcltinternetip());                
            }

            // Remembers the id, so a later login with the same id and a code of 1 or 2 skips
            // restarting the cloud connection.
            if (!MainActivity.mStrUniqueCld.equals(struniquecld)) {
                MainActivity.mStrUniqueCld = struniquecld;
            }

            stopLoginLoop = false;
            mLoginLoopStarted = true;

            int count = 0;
            while (count < 120 && !stopLoginLoop) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (stopLoginLoop)
                    break;

                LogUtil.e("fantacy", "fantacy|localport:" + MainActivity.mLocalPort
                        + ", desserver:" + MainActivity.mDesServer
                        + ", desport:" + MainActivity.mDesPort
                        + ", retcode:" + MainActivity.mRetCode);

                if (MainActivity.mRetCode == 0) {
                    count++;
                    continue;
                } else if (1 == MainActivity.mRetCode) {
                    IP = MainActivity.mDesServer;
                    port = MainActivity.mDesPort;
                    MainActivity.mSvrIp = IP;
                    MainActivity.mSvrPort = port;
                    break;
                } else if (2 == MainActivity.mRetCode) {

                    IP = "127.0.0.1";
                    port = MainActivity.mLocalPort;
                    MainActivity.mSvrIp = IP;
                    MainActivity.mSvrPort = port;
                    break;
                }
                else
                {
                    mLoginLoopStarted = false;
                    return MainActivity.mRetCode;
                }
            }
            mLoginLoopStarted = false;
            // Reached after a break or a timeout; a stop request, or a code still 0, means no
            // address was chosen.
            if (stopLoginLoop || 0 == MainActivity.mRetCode)
                return ConnConstantValue.CONNECT_FAILED;
        }
        else if ( MainActivity.mVersion == 0 )
        {
            // Version 0 skips polling: the native start gets empty values, IP and port stay as set
            // by setIp, and code 1 makes initSocket send the KTP1 handshake.
            MainActivity.neuron_start_cloud("", "", -1, "");
            MainActivity.mRetCode = 1;
        }

        // The body length excludes the 4-byte header: 2 command + 4 subcommand + 20 user + 20
        // password + 20 zero field + 4 id length = 70, plus the id. For a 10-character ASCII id,
        // cmdlen is 80 and 84 bytes are written.
        int cmdlen = struniqueclt.length() + 70;
        
        try {
            SendDataUtils.writeByteArray(buf, 0, SendDataUtils.dataToBytes(cmdlen, Integer.class));
            SendDataUtils.writeByteArray(buf, 4, SendDataUtils.dataToBytes((short)266, Short.class));
            SendDataUtils.writeByteArray(buf, 6, SendDataUtils.dataToBytes(0, Integer.class));

            byte[] usrRealBt = usr.getBytes("GBK");
            byte[] pwdRealBt = pwd.getBytes("GBK");
            byte[] struniqueclterBt = struniqueclt.getBytes("GBK");
            Arrays.fill(usrBt,(byte)0);
            Arrays.fill(pwdBt,(byte)0);
            Arrays.fill(lncdstr,(byte)0);
            
            // User and password go into fixed 20-byte zero-padded GBK fields at offsets 10 and 30,
            // cut to 20 bytes when longer; offset 50 holds 20 zero bytes.
            System.arraycopy(usrRealBt, 0, usrBt, 0, usrRealBt.length > usrBt.length ? usrBt.length : usrRealBt.length);
            SendDataUtils.writeByteArray(buf, 10, usrBt);

            System.arraycopy(pwdRealBt, 0, pwdBt, 0, pwdRealBt.length > pwdBt.length ? pwdBt.length : pwdRealBt.length);
            SendDataUtils.writeByteArray(buf, 30, pwdBt);
            
            SendDataUtils.writeByteArray(buf, 50, lncdstr);
            SendDataUtils.writeByteArray(buf, 70, SendDataUtils.dataToBytes(struniqueclterBt.length, Integer.class));
            SendDataUtils.writeByteArray(buf, 74, struniqueclterBt);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        
        if ( 1 == MainActivity.mVersion )
        {
            IP = MainActivity.mSvrIp;
            port = MainActivity.mSvrPort;
        }
        LogUtil.e("des",IP+","+port);
        
        // Tests isClosed because Socket.isConnected stays true once a socket has connected, even
        // after it is closed.
        if ( socket == null || true == socket.isClosed() ) {
            initSocket();
            LogUtil.e("des","initSocket-----------------------");
            if (socket == null || !socket.isConnected() || os == null || is == null) {
                return ConnConstantValue.CONNECT_FAILED;
            }
        }
        // Notifies the caller on a separate thread, so the message may arrive before or after the
        // request below is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(CONNECT_INIT_SUCCESS);
                }
            }
        }).start();
        try {
        	mFirstLogin=true;
            int retry = 0;
            // A write failure does not end the login, and the reply is still read. A refused
            // connection or broken pipe also resets mRetCode to 0, so the next version-1 login
            // restarts the cloud connection.
            try{
                if (os != null)
                    os.write(buf, 0, 4 + cmdlen);
                if (os != null)
                    os.flush();
            }catch (Exception e){
                e.printStackTrace();
                String msg=e.getLocalizedMessage().toLowerCase();
                LogUtil.e("des",msg);
                if(msg.contains("connection refused")||msg.contains("broken pipe")){
                    MainActivity.mRetCode=0;
                    LogUtil.e("des","---------------远程未完全关闭-------------------");
                }
            }

            byte[] buf2 = new byte[buf.length];

            byteread = 0;
            bytercvd = 0;
            retry = 0;
            // Reads the 4-byte reply length. End of stream is tolerated once, after a 500 ms
            // pause, and a second one stops with what has arrived; a read of 0 is only logged and
            // tried again.
            while (byteread < 4) {
                bytercvd = is.read(buf2, byteread, 4 - byteread);
                if (bytercvd <= 0) {
                    LogUtil.e("fantacy", "fantacy|gateway, login, is.read fail, bytercved:" + bytercvd);
                }
                if (-1 == bytercvd) {
                    if(retry == 0){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        retry = 1;
                        continue;
                    } else
                        break;
                }
                byteread += bytercvd;
            }

            int bytecount = ReceiveDataUtils.bytesToInt(buf2, 0);
            LogUtil.e("fantacy", "fantacy|gateway -> login, bytecount:" + bytecount);
            // Limits the body to buf2's 1024 bytes; any length outside 0 to 1024 fails the login.
            if (bytecount < 0 || bytecount > buf2.length) {
                return ConnConstantValue.LOGIN_FAILED;
            }

            // The body is read under the same rule, with its own single retry on end of stream.
            byteread = 0;
            retry = 0;
            while (byteread < bytecount) {
                bytercvd = is.read(buf2, byteread, bytecount - byteread);
                if (bytercvd <= 0) {
                    LogUtil.e("fantacy", "fantacy|gateway, login, is.read fail, bytercved:" + bytercvd);
                }
                if (-1 == bytercvd) {
                    if(retry == 0){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        retry = 1;
                        continue;
                    } else
                        break;
                }
                byteread += bytercvd;
            }

            // Trims to the advertised length; if end of stream cut the body short, the unread tail
            // stays zero. An empty body fails, because byte 6 holds the status.
            byte[] res = Arrays.copyOf(buf2, bytecount);
            if ( 0 == res.length )
            {
                return ConnConstantValue.LOGIN_FAILED;
            }

            // Byte 6 is the login status, stored with 3 mapped to 0, yet the method returns the
            // raw byte, so a caller still sees 3. Status 0 or 3 means the body carries the session
            // fields parsed below; a body under 7 bytes throws and ends as LOGIN_FAILED.
            VerifyParams.LOGIN_JO_STATUS = res[6];
            if (VerifyParams.LOGIN_JO_STATUS == 3) {
                VerifyParams.LOGIN_JO_STATUS = 0;
            }
            if (res[6] == 3 ||res[6] == 0 ) {
                // Fields follow from offset 7, each string as a 4-byte length and then that many
                // UTF-8 bytes, with lenpos advancing by 4 plus the length. Example: a startAppPath
                // of length 5 puts the csserver length at 7 + 4 + 5 = 16.
                int lenpos = 7;
                int len = ReceiveDataUtils.bytesToInt(res, lenpos);
                VerifyParams.startAppPath = new String(res, lenpos + 4, len, "utf-8");

                lenpos = lenpos + 4 + len;
                len = ReceiveDataUtils.bytesToInt(res, lenpos);
                VerifyParams.csserver = new String(res, lenpos + 4, len, "utf-8");

                lenpos = lenpos + 4 + len;
                // csport is a bare 4-byte integer, so lenpos moves by 4 only.
                VerifyParams.csport = ReceiveDataUtils.bytesToInt(res, lenpos);

                lenpos = lenpos + 4;
                len = ReceiveDataUtils.bytesToInt(res, lenpos);
                VerifyParams.appserver = new String(res, lenpos + 4, len, "utf-8");

                lenpos = lenpos + 4 + len;
                len = ReceiveDataUtils.bytesToInt(res, lenpos);
                VerifyParams.smscode = new String(res, lenpos + 4, len, "utf-8");

                // Errors while reading the domain length or text are caught here, so the later
                // fields are still parsed from the advanced offset.
                try {
                    lenpos = lenpos + 4 + len;
                    len = ReceiveDataUtils.bytesToInt(res, lenpos);
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    VerifyParams.domain = new String(res, lenpos + 4, len, "utf-8");
                }catch (Exception ex){

                }

                lenpos = lenpos + 4 + len;
                len = ReceiveDataUtils.bytesToInt(res, lenpos);
                VerifyParams.sysusr = new String(res, lenpos + 4, len, "utf-8");

                lenpos = lenpos + 4 + len;
                len = ReceiveDataUtils.bytesToInt(res, lenpos);
                VerifyParams.syspwd = new String(res, lenpos + 4, len, "utf-8");

                lenpos = lenpos + 4 + len;
                // The two ports are 2-byte values read as shorts and end the record.
                VerifyParams.ktpport = ReceiveDataUtils.bytesToShort(res, lenpos);

                lenpos = lenpos + 2;
                VerifyParams.epport = ReceiveDataUtils.bytesToShort(res, lenpos);
                
                // kiscldusr stays empty unless a public item with a non-empty key is selected;
                // then it joins sysusr, the item's name and its produserid.
                VerifyParams.kiscldusr = "";
                if(GlobalCacheData.mPubSelectItemData!=null && !GlobalCacheData.mPubSelectItemData.key.isEmpty()){
                    VerifyParams.kiscldusr = VerifyParams.sysusr +"(" + GlobalCacheData.mPubSelectItemData.name + ")***" + GlobalCacheData.mPubSelectItemData.produserid;
                }

                LogUtil.e("fantacy", "fantacy|gateway -> login, csserver:" + VerifyParams.csserver + ", csport:" + VerifyParams.csport + ", appserver:" + VerifyParams.appserver
                        + ", smscode:" + VerifyParams.smscode + ", domain:" + VerifyParams.domain);
                LogUtil.e("fantacy", "fantacy|sysusr:" + VerifyParams.sysusr + ", ktpport:" + VerifyParams.ktpport + ", epport:" + VerifyParams.epport);
            }
            // Returns the status byte widened to int; any exception above, including one from a
            // short body, yields LOGIN_FAILED.
            return res[6];
        } catch (Exception e) {
            e.printStackTrace();
            return ConnConstantValue.LOGIN_FAILED;
        }
    }

    /**
     * Static flag set true by each login before the request is written; nothing in this class
     * clears it.
     */
    static boolean mFirstLogin = false;
    @Override
    public <T> List<T> getAppList(Class<T> clazz) {
        // Sends command 262 with the username length and text packed by SendDataUtils, then reads
        // a length-prefixed reply. The parsed reply is cached in VerifyParams.appList for
        // drawIcon. Returns null on reconnect failure, end of stream or an IOException.
        if (socket == null || !socket.isConnected()) {
    		LogUtil.e("fantacy", "fantacy|getAppList - initSocket.");
            initSocket();
            if (socket == null || !socket.isConnected()) {
                return null;
            }
        }
        List<String[]> list = new ArrayList<String[]>();
        list.add(SendDataUtils.pacString(new String[] { "Integer", "" + VerifyParams.getInstance().username.length() }
                ));
        list.add(SendDataUtils.pacString(new String[] { "String", VerifyParams.getInstance().username }
                ));

        byte[] buffer = SendDataUtils.ParseSendData(list, (short) 262);
        byte[] buf2 = new byte[4];
    	
        try {
            if ( os != null )
                os.write(buffer);
            if ( os != null )
                os.flush();

            int byteread = 0;
            int bytercvd = 0;
            int datalen = 4;
            while ( byteread < datalen ) {
                // A null stream ends the loop early, leaving the buffer partly filled.
                if ( is == null ) break;
                bytercvd = is.read(buf2, byteread, datalen - byteread);
                if ( bytercvd <= 0 ) {
                    LogUtil.e("fantacy", "gateway, getAppList, is.read fail, bytercved:" + bytercvd);
                }
                if ( -1 == bytercvd )
                    return null;
                byteread += bytercvd;
            }
            int bytecount = ReceiveDataUtils.bytesToInt(buf2, 0);
            // Rejects lengths whose +4 below would overflow int; unlike login there is no 1024
            // cap, so the array size follows the server's value.
            if (bytecount < 0 || bytecount > Integer.MAX_VALUE - 4) {
                LogUtil.e("fantacy", "gateway, getAppList, invalid reply length:" + bytecount);
                return null;
            }

            // keep the 4-byte length header in front of the body
            byte[] buf = Arrays.copyOf(buf2, bytecount + 4);
            // Body bytes land after the header at offset 4, so ParseReceiveData receives the whole
            // frame.
            byteread = 0;
            bytercvd = 0;
            while ( byteread < bytecount ) {
                if ( is == null ) break;
                bytercvd = is.read(buf, byteread + 4, bytecount - byteread);
                if ( bytercvd <= 0 ) {
                    LogUtil.e("fantacy", "gateway, getAppList, is.read fail, bytercved:" + bytercvd);
                }
                if ( -1 == bytercvd )
                    return null;
                byteread += bytercvd;
            }
            // Copies the parsed list into a new list of Object stored in VerifyParams, and casts
            // it back to List<T> for the caller.
            VerifyParams.appList = new ArrayList<Object>(ReceiveDataUtils.ParseReceiveData(buf, clazz, ConstantValue.PROTOCOL_263));
            return (List<T>) VerifyParams.appList;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void drawIcon(Context context) {

        // Requests over the shared streams each icon not yet held, for the apps from the last
        // getAppList. appList must be set and hold NewAppList items, or the loop below fails.
        if (socket == null || !socket.isConnected()) {
    		LogUtil.e("fantacy", "fantacy|drawIcon - initSocket.");
            initSocket();
            if (socket == null || !socket.isConnected()) {
                return;
            }
        }

        // A set, so several apps sharing one icon path cause a single request.
        Set<String> ids = new HashSet<String>();

        for (NewAppList app : (List<NewAppList>) (List) VerifyParams.appList) {
            String iconId = app.getAppIconPath();

            ids.add(iconId);
        }
        IconMgr iconMgr = IconMgr.getInstance(ids, context);

        for (String id : ids) {
            // A true entry in iconInfoMap skips that id, so only missing icons are requested.
            if (iconMgr.iconInfoMap.get(id))
                continue;
            iconMgr.writeIcon(id, os, is);
        }
        // Sets bit 0x10000 in ConnectStatus to record that icon loading ran, leaving the other
        // bits unchanged.
        VerifyParams.ConnectStatus |=0x10000;
    }

    @Override
    public Socket createTunnel() {
        // Returns the shared socket itself, which may be null when no connection is open; traffic
        // the caller sends on it shares the stream with this class's frames.
        return socket;
    }

    @Override
    public boolean logout(String user) {
        // Writes the logout frame built by DirectReqUtils for user and reads no reply. True means
        // the write succeeded, or that os was null, since that case skips the write.
        try {
            if (socket == null || !socket.isConnected()) {
        		LogUtil.e("fantacy", "fantacy|logout - initSocket.");
                initSocket();
                if (socket == null || !socket.isConnected()) {
                    return false;
                }
            }

            if ( os != null ) {
                os.write(DirectReqUtils.getLogoutData(user));
                os.flush();
            }
            Log.e("LOGOUT JANEOS...", "ok");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int requestCode() {
        // Sends command 276 with the username and reads no reply; 0 only means the frame was
        // written, and -1 that no socket could be opened.
        if (socket == null || !socket.isConnected()) {
    		LogUtil.e("fantacy", "fantacy|requestCode - initSocket.");
            initSocket();
            if (socket == null || !socket.isConnected()) {
                return -1;
            }
        }

        List<String[]> list = new ArrayList<String[]>();

        list.add(SendDataUtils.pacString(new String[] { "Integer", "" + VerifyParams.getInstance().username.length() }
                ));
        list.add(SendDataUtils.pacString(new String[] { "String", VerifyParams.getInstance().username }
                ));
        byte[] buffer = SendDataUtils.ParseSendData(list, (short) 276);

        try {
            if ( os != null ) {
                os.write(buffer);
                os.flush();
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return ConnConstantValue.REQUESTCODE_FAILED;
        }
    }


    @Override
    public int submitCheckCode(String code) {
        // Sends command 277 with the username and the code, each as a length followed by the text.
        if (socket == null || !socket.isConnected()) {
    		LogUtil.e("fantacy", "fantacy|submitCheckCode - initSocket.");
            initSocket();
            if (socket == null || !socket.isConnected()) {
                return -1;
            }
        }

        int result = 0;
        List<String[]> list = new ArrayList<String[]>();
        list.add(SendDataUtils.pacString(new String[] { "Integer", "" + VerifyParams.getInstance().username.length() }
                ));
        list.add(SendDataUtils.pacString(new String[] { "String", VerifyParams.getInstance().username }
                ));

        list.add(SendDataUtils.pacString(new String[] { "Integer", "" + code.length() }));
        list.add(SendDataUtils.pacString(new String[] { "String", code }));

        byte[] buffer = SendDataUtils.ParseSendData(list, (short) 277);
        byte[] buf2 = new byte[20];

        try {
            if ( os != null ) {
                os.write(buffer);
                os.flush();
            }
            // A single read of up to 20 bytes. Success needs at least 11 bytes and a zero at index
            // 10; a short read, end of stream (-1) or a null stream fails as CODE_CHECK_FAILED.
            if ( is != null )
                result = is.read(buf2);
            if (result < 11 || buf2[10] != 0) {
                result = ConnConstantValue.CODE_CHECK_FAILED;
            } else
                result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            result = ConnConstantValue.CODE_CHECK_FAILED;
        }
        return result;
    }

    @Override
    public int reconnect() {
        // Replaces the connection with a plain socket to the current IP and port, skipping
        // initSocket's timeout and handshake, and sends a logout for the stored username. It then
        // logs in again with the stored credentials; the socket is now open, so login reuses it
        // instead of calling initSocket. Connection errors are only printed, and login still runs.
        String username = SettingInfo.getInstance().getUsername();
        try {
            LogUtil.e("fantacy", "gateway(4), ip:" + IP + ", port:" + port);
            closeSocket();
            socket = new Socket(IP, port);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            // Same stream as os; the logout frame is written without a flush.
            OutputStream localOutputStream = socket.getOutputStream();
            localOutputStream.write(DirectReqUtils.getLogoutData(username));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return login(SettingInfo.getInstance().getUsername(), SettingInfo.getInstance().getPassword());
    }
}
