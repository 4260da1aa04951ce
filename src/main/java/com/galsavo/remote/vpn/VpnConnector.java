/*
 * Logs in to the VPN gateway, fetches its remote-app list and icons over HTTPS through one
 * SSLUtils, and opens a TLS tunnel with an HTTP CONNECT request. logonVPN must succeed first. It
 * stores the session cookie that the GET calls send and the session id that the tunnel request
 * puts in its Cookie header. Each method catches its own exceptions and returns null, false or an
 * empty result instead of throwing.
 */
package com.galsavo.remote.vpn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.bean.VPNAppList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class VpnConnector
{
    SSLUtils util = new SSLUtils();

    /**
     * Returns a TLS socket already tunnelled to the first app's address, or null if the gateway
     * does not answer 200 or anything throws. Both the argument list and VerifyParams.appList must
     * be non-empty.
     */
    public Socket createTunnelConnection(List<VPNAppList> appList)
    {
        Log.e("JNIMsg", "create_tunnel_connection");
        try
        {// use SSL
            SSLContext sslContext = SSLContext.getInstance("SSL");

            // Null managers select the platform defaults, so the gateway certificate is checked
            // against the system trust store.
            sslContext.init(null, null, null);

            SocketFactory sf = sslContext.getSocketFactory();
            SSLSocket socket = (SSLSocket)sf.createSocket(GlobalParams.LoginIP,ConnConstantValue.VPN_PORT);
            SSLParameters sslParameters = socket.getSSLParameters();
            // Set before the first write, which starts the handshake, so the host name check
            // against LoginIP applies to it.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParameters);
            System.out.println("Connected to " + GlobalParams.LoginIP + ":" + ConnConstantValue.VPN_PORT + " !");
            InputStream iStream = socket.getInputStream();
            OutputStream oStream = socket.getOutputStream();
            final String LoginIP = GlobalParams.LoginIP;
            final String MapID = appList.get(0).getMapid();
            // VerifyParams receives the map id and address from its own stored list, while the
            // CONNECT request uses the ones passed in.
            final String storedMapID = ((VPNAppList) VerifyParams.appList.get(0)).getMapid();
            VerifyParams.getInstance().MapId = storedMapID;
            final String SessionID = VerifyParams.getInstance().sessionId;
            final String RDPIP = appList.get(0).getAddr();
            final String storedRDPIP = ((VPNAppList) VerifyParams.appList.get(0)).getAddr();
            VerifyParams.getInstance().RDPIP = storedRDPIP;
            Log.e("JNIMsg","current thread="+Thread.currentThread().getId()+";set RDPIP="+storedRDPIP+";mapid="+storedMapID);
            // Example with address h, port p, map m and session s: 'CONNECT h:p HTTP/1.1', a Host
            // line with LoginIP, 'Cookie: MapID=m;SESSIONID=s', then a blank line ending the
            // header.
            final String tunnel = String.format("CONNECT %s:%d HTTP/1.1\r\nHost: %s\r\nAccept: */*\r\nCookie: MapID=%s;SESSIONID=%s\r\n\r\n", RDPIP, ConnConstantValue.VPN_PORT, LoginIP, MapID, SessionID);
            if (oStream != null)
                oStream.write(tunnel.getBytes());
            byte[] buf = new byte[1024];
            // A single read of at most 1024 bytes, so the status line has to arrive within it.
            if (iStream != null)
                iStream.read(buf);
            String reply = new String(buf, "utf-8");
            System.out.println(reply);
            // Example: 'HTTP/1.1 200 Connection established' is cut before the phrase to 'HTTP/1.1
            // 200 ', then after 'HTTP/1.1' to ' 200 ', which trims to '200'. A reply without
            // 'HTTP/1.1' throws and lands in the catch, which returns null.
            String status = reply.split("Connection established")[0].split("HTTP/1.1")[1].trim();
            boolean connection_established = status.equals("200");
            if(connection_established)
            {
                return socket;
            }
            return null;
        }catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public boolean logonVPN(String webUrl,String userName,String password)
    {
        try
        {
            // String.valueOf turns a null user name or password into the text 'null' before
            // encoding.
            String content = String.format("terminal=mobile&username=%s&password=%s",
                    URLEncoder.encode(String.valueOf(userName), "UTF-8"),
                    URLEncoder.encode(String.valueOf(password), "UTF-8"));
            boolean result = false;
            final String response = util.askWebservice(new URL(webUrl), "POST", content, 1);
            if(response== null)
            {
                return  false;
            }
            // Success means only that the exact attribute code="0x00000000" appears somewhere in
            // the reply.
            result = response.contains("code=\"0x00000000\"");
            if (!result)
            {
                // Example: a reply containing msg="locked"/> stores 'locked' after the prefix. A
                // reply with no msg attribute throws here, and the method returns false.
                ConnConstantValue.CONN_ERROR_CODE_128="VPN错误："+ response.split("msg=\"")[1].split("\"/>")[0];
            }
            System.out.println(""+result);
            return result;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public Bitmap getBitmap(String LoginIp,String icon_name) {
        String url = String.format("https://%s:%d/ssl/user/common/icon/%s", LoginIp, ConnConstantValue.VPN_PORT, icon_name);
        Bitmap img = null;
        try {
            byte[] bytes = util.askWebserviceForBytes(new URL(url), "GET");
            // decodeByteArray returns null for bytes it cannot decode, including the empty array
            // that a non-200 reply yields.
            img = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return img;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Returns the raw icon bytes: an empty array on a non-200 reply, or null if the request
     * throws.
     */
    public byte[] getBitmapBytes(String LoginIp,String icon_name) {
        String url = String.format("https://%s:%d/ssl/user/common/icon/%s",LoginIp,ConnConstantValue.VPN_PORT,icon_name);
        byte[] bytes = null;
        try {
            bytes = util.askWebserviceForBytes(new URL(url), "GET");
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public List<VPNAppList> getAppList(String LoginIp)
    {
        List<VPNAppList> appLists= new ArrayList<>();
        String url = String.format("https://%s:%d/ssl/user/portal/remote.xml", LoginIp,ConnConstantValue.VPN_PORT);
        try {
            byte[] bytes = util.askWebserviceForBytes(new URL(url), "GET");
            String content = new String(bytes, "utf-8");
            XMLAttrParser xmlParser = new XMLAttrParser();
            String attrInfo = "REMOTE_RESOURCE";
            // Any failure leaves the empty list created above.
            appLists = xmlParser.AttrFromParseXML(content, attrInfo, VPNAppList.class);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return appLists;
    }
}
