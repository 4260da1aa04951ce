/*
 * Opens a TCP connection to a verification server and sends one request chosen by m_mode: logon,
 * password change or logout. A background VerifyThread then reassembles reply frames that begin
 * with 0x55 0xAA and a little-endian length, and passes each complete frame to processData.
 * processData posts the frame to a Handler, which dispatches on byte 8 (the type) and either
 * stores server data in shared fields, requests the next icon, or reports the outcome through
 * RDPConnection.notifyConnectState. Outgoing payloads go through sendData, which splits them into
 * frames with 9-byte headers and writes them on a separate thread. The singleton keeps the socket
 * and program list in static fields, so the setters must run before Process starts a session.
 */
package com.galsavo.remote.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsavo.remote.App;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class VerifyServer {
	/**
	 * Runs one session: Logon connects and sends the request, then the loop buffers socket bytes
	 * and cuts complete frames out of them until m_DoProcess turns false or the stream ends.
	 */
	class VerifyThread implements Runnable
	{

		@Override
		public void run() {
			
			System.out.println("IP: " + m_ip + " PORT: " + m_port);
			LogUtil.e(TAG, "Runnable 中的 m_mode =" + m_mode);
			if (Logon()) {
				// Reset here because a handler from an earlier session may have left it false,
				// which would end this loop before any reply is read.
				m_DoProcess = true;
				byte[] syncFlag = new byte[] { (byte) 0x55, (byte) 0xaa };
				InputStream input = null;
				try {
					input = m_connect.getInputStream();
				} catch(SocketException e) {
					RDPConnection.notifyConnectState(RDPConnection.SERVER1_FAILURE);
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// cache holds bytes not yet cut into frames; index is how many are valid, and each
				// read appends at index into the remaining free space.
				byte cache[] = new byte[65536];
				int packetLen = 0;
				int index = 0;
				int read = 0;
				int cacheLeaveLen = 0;
				while (m_DoProcess) {
					cacheLeaveLen = 65536 - index;
					try {
						read = input.read(cache, index, cacheLeaveLen);
					} catch (SocketException e) {
						if (e.getMessage().equals("Connection reset by peer")) {
							RDPConnection.notifyConnectState(RDPConnection.SERVER1_FAILURE);
						}
						e.printStackTrace();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}

					if (-1 == read)
						break;

					index += read;

					packetLen = 0;

					boolean oneFrame = false;
					int i = 0;

					// Nine bytes is the smallest possible frame, the header alone, so nothing can
					// be parsed yet.
					if (index < 9)
						continue;

					// Repeats so that several frames arriving in one read are all handled before
					// the next read.
					while (true) {
						// only the first sync marker with a valid frame length is considered
						for (i = 0; i <= index - 9; i++) {
							if (cache[i] == syncFlag[0]
									&& cache[i + 1] == syncFlag[1]) {

								// The length field sits right after the marker; readShort is
								// big-endian, so reverseBytes yields the little-endian value, e.g.
								// bytes 0x30 0x00 give 0x3000 reversed to 48.
								packetLen = 0;
								ByteArrayInputStream byteInput = new ByteArrayInputStream(
										cache, i + 2, 2);
								DataInputStream dataInput = new DataInputStream(
										byteInput);
								try {
									short v = dataInput.readShort();
									packetLen = Short.reverseBytes(v);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								try {
									dataInput.close();
								} catch (IOException e) {
									e.printStackTrace();
								}

								// A length under the header size cannot be a real frame, so the
								// scan moves on to the next marker.
								if (packetLen < 9) {
									continue;
								}

								// The frame counts only if all of it is buffered: with i=3,
								// packetLen=48 and index=40 the scan stops and waits for more
								// bytes, keeping everything from offset 0.
								if (i + packetLen <= index) {
									oneFrame = true;
								}
								break;
							}
						}
						if (oneFrame) {
							oneFrame = false;
							byte[] frame = new byte[packetLen];

							System.arraycopy(cache, i, frame, 0, packetLen);
							try {
								processData(frame);
							} catch (IOException e1) {
								e1.printStackTrace();
							}

							// consumed also covers any stray bytes before the marker: with i=3 and
							// packetLen=20, 23 bytes are dropped and the remainder is shifted to
							// the front of cache.
							int consumed = i + packetLen;
							lastConsumed = (short) consumed;
							index -= consumed;
							System.arraycopy(cache, consumed, cache, 0, index);
							// Another full header may already be buffered, so the scan restarts
							// without waiting for a read.
							if (index >= 9) {
								continue;
							}
						}
						break;
					}
				}
				// The socket is released however the loop ended, and m_connect is cleared so
				// sendData refuses to write afterwards.
				try {
					if(null != m_connect) {
						m_connect.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_connect = null;
			} else {

				Log.w(TAG, "logon false!!!");
				RDPConnection.notifyConnectState(RDPConnection.SERVER1_CANNT_CONNECT);
			}
			System.out.println("--------------------  run Over ");
		}
		/**
		 * Byte count removed by the most recent frame, cast to short.
		 */
		short lastConsumed;

	}

	/**
	 * Type codes carried in byte 8 of each frame, both in replies and in the type byte that
	 * sendData writes.
	 */
	static final int TYPE_LOGON = 0;
	static final int TYPE_SERVER_INFO = 1;
	static final int TYPE_ICON = 2;
	static final int TYPE_APP_LIST = 3;
	static final int TYPE_MODIFY_PASSWORD = 4;
	static final int TYPE_LOGOUT = 5;

	private static final String TAG = "VerifyServer";
	private static final boolean DBG = true;
	
	/**
	 * Connection target and credentials; the setters fill them in and the send methods encode
	 * them.
	 */
	private String m_ip = "";
	private int m_port = 1288;
	private String m_name = "";
	private String m_password = "";
	private String m_newPassw = "";
	// 认证用户信息扩展
	private String m_mac = "";
	private String m_DynPasswd = "";
	private String m_TelTicket = "";

	private int m_RdpPort = 1288;
	private String m_startApp = "";
	private String m_strDomain = "";

	/**
	 * Written by the handler and read by VerifyThread's loop; setting it false ends the session
	 * after the current read returns.
	 */
	private boolean m_DoProcess = true;
	/**
	 * Chooses the request Logon sends: 0 logon, 1 change password, 2 logout; any other value
	 * connects without sending anything.
	 */
	private int m_mode = 0;

	public int getRdpPort() {
		return m_RdpPort;
	}

	public String getStartAppPath() {
		return m_startApp;
	}

	public String getDomain() {
		return m_strDomain;
	}

	public String getName() {
		return m_name;
	}

	public String getPassword() {
		return m_password;
	}

	public String getIP() {
		return m_ip;
	}

	/**
	 * Besides storing the target, reads the Wi-Fi MAC and swaps colons for dashes, e.g. "aa:bb"
	 * becomes "aa-bb". This overwrites any MAC given earlier to setVerifyInfo, so call
	 * setVerifyInfo afterwards to override it.
	 */
	public void setServerInfo(String ip, int port, String name, String password) {
		m_ip = ip;
		m_port = port;
		m_name = name;
		m_password = password;

		Log.v(TAG, "ip : " + ip);
		Log.v(TAG, "port : " + port);
		Log.v(TAG, "name : " + name);
		Log.v(TAG, "password : ******");

		WifiManager wifiManager = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
		m_mac = wifiManager.getConnectionInfo().getMacAddress();   //WifiInfo
		m_mac=m_mac.replace(':','-');
	}

	/**
	 * 存储修改密码所需要的信息:IP,端口,用户名,老密码,新密码
	 * @param ip
	 * @param port
	 * @param name
	 * @param password
	 * @param newPasswd
	 */
	public void setChangePassInfo(String ip, int port, String name, String password,String newPasswd) {
		m_ip = ip;
		m_port = port;
		m_name = name;
		m_password = password;
		m_newPassw=newPasswd;
	}
	
	// 存储登出认证信息
	public void setLogoutInfo(String ip, int port, String name) {
		m_ip = ip;
		m_port = port;
		m_name = name;
		return;
	}

	// 存储认证信息扩展
	public void setVerifyInfo(String mac, String dyn, String tel) {
		// A null argument keeps the current value, so callers can update a single field.
		if (null != mac)
			m_mac = mac;
		if (null != dyn)
			m_DynPasswd = dyn;
		if (null != tel)
			m_TelTicket = tel;
		return;
	}
	
	/**
	 * Static, so the socket and program list are shared by every reference obtained from
	 * getInstance.
	 */
	private static VerifyServer single = null;
	private static Socket m_connect = null;
	private static ArrayList<Info> m_infoList = null;

	private VerifyServer() {
	}

	/**
	 * Creates the instance and the program list on first use; AddProgram and related methods need
	 * this to have run so that m_infoList is not null.
	 */
	public static VerifyServer getInstance() {
		if (single == null) {
			single = new VerifyServer();
			if (m_infoList == null) {
				m_infoList = new ArrayList<Info>();
			}
		}
		return single;
	}

	/**
	 * Drops the instance and program list together; m_connect is left as it is.
	 */
	public static void clean() {
		if (single != null && m_infoList != null) {
			m_infoList = null;
			single = null;
		}
	}

	/**
	 * Builds a new socket on every call, connects with a 10-second timeout, and reuses 10 seconds
	 * as the read timeout. True only means the request was handed to sendData, which writes on its
	 * own thread.
	 */
	public boolean Logon() {
		try {
			
			LogUtil.e("devtrace", "gateway(" + 9 + "), ip:" + m_ip + ", port:" + m_port);
			
			m_connect = new Socket();
			SocketAddress endpoint = new InetSocketAddress(m_ip, m_port);

			LogUtil.e(TAG, "m_connect ");
			if (!m_connect.isConnected()) {
				m_connect.connect(endpoint, 10 * 1000);
				m_connect.setSoTimeout(10 * 1000);
			}
			if (!m_connect.isConnected()) {
				closeSocket();
				return false;
			}
			
			LogUtil.i(TAG, "before switch ,m_mode = " + m_mode);
			// The default branch sends nothing, yet Logon still returns true.
			switch(m_mode) {
			case 0:
				sendLogonInfo();
				break;
			case 1:
				sendChangePassword();
				break;
			case 2:
				LogUtil.e(TAG, "case2");
				sendLogoutInfo();
				break;
			default:
				break;
			}
			
			return true;

		} catch (UnknownHostException e1){
			LogUtil.i(TAG, "UnknownHostException");
			return false;
		} catch (ConnectException e2) {
			e2.printStackTrace();
			LogUtil.i(TAG, "ConnectException");
		} catch (IOException e3) {
			e3.printStackTrace();
			LogUtil.i(TAG, "IOException");
			return false;
		}
		return false;
	}
	
	/**
	 * m_mode is set before the thread starts, so the new thread's Logon reads this value; the
	 * returned Thread lets a caller join it.
	 */
	public Thread Process(int type) {
		m_mode = type;
		LogUtil.i(TAG, "m_mode = " + type);
		Thread thread = new Thread(new VerifyThread());
		thread.start();
		return thread;
	}

	public void closeSocket() {
		// a local copy: closing the input ends the read thread, which then clears m_connect
		Socket connect = m_connect;
		if (connect != null) {
			try {
				InputStream input = connect.getInputStream();
				OutputStream output = connect.getOutputStream();
				// Closing a socket stream closes the socket itself, which makes the blocked read
				// in VerifyThread throw and end its loop.
				input.close();
				output.close();
				connect.shutdownInput();
				connect.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * The frame is posted rather than handled here, so parsing and notifications run on the thread
	 * of the Looper that was current when this instance was created, not on the reader thread.
	 */
	public void processData(byte[] data) throws IOException {
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);

		Message message = new Message();
		message.what = data[8];
		message.setData(bundle);

		handler.sendMessage(message);

	}
	
	@SuppressWarnings("static-access")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			byte[] data = msg.getData().getByteArray("data");
			
			LogUtil.i(TAG, "data[8]=" + data[8] + "   " + data.length);
			// A logon reply carries a 4-byte little-endian result at offset 9: bytes FB FF FF FF
			// give -5, i.e. SERVER1_USER_CONNECTED. Zero keeps the session open for later replies,
			// while any negative result stops it; a negative code not listed reports -2.
			if(TYPE_LOGON == data[8]) {
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(bin);
				int info = -2;
				try {
					din.skip(9);
					int result = Integer.reverseBytes(din.readInt());
					din.close();

					switch (result) {
					case -5:
						info = RDPConnection.SERVER1_USER_CONNECTED;
						break;
					case -1:
						info = -5;
						break;
					case -4:
						info = RDPConnection.SERVER1_LICENSE_LIMIT;
						break;
					case -3:
						info = RDPConnection.SERVER1_CONNECT_LICENSE;
						break;
					case 0:
						System.out.println("TYPE_LOGON -- OK");
					}
					if (0 > result) {
						Log.e(TAG, "info : " + info);
						m_DoProcess = false;						
						RDPConnection.notifyConnectState(info);
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else if(TYPE_SERVER_INFO == data[8]) {
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(bin);
				try {
					
					din.skip(2);
					// frame length, not used here
					din.readShort();
					din.skip(5);
					m_RdpPort = Short.reverseBytes(din.readShort());
					short size = Short.reverseBytes(din.readShort());
					// A negative length would make the array allocation throw, so it is turned
					// into an IOException that the catch below logs.
					if (size < 0) {
						throw new IOException("invalid field length: " + size);
					}
					byte[] startApp = new byte[size];
					din.read(startApp, 0, size);
					m_startApp = new String(startApp, "GBK");

					size = Short.reverseBytes(din.readShort());
					if (size < 0) {
						throw new IOException("invalid field length: " + size);
					}
					byte[] domain = new byte[size];
					din.read(domain, 0, size);
					m_strDomain = new String(domain, "GBK");
					LogUtil.i(TAG, "m_strDomain = " + m_strDomain + domain.length);
					din.close();
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if(TYPE_ICON == data[8]) {
				Log.v(TAG, "get message to write icon file");
				IconsManage mgr = IconsManage.getInstance();
				
				try {
					mgr.writeFile(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				byte[] iconPath = mgr.getFirstNotExistFilePath();
				if(iconPath != null) {
					sendData(TYPE_ICON, iconPath);
				} else {
					m_DoProcess = false;
					closeSocket();
					LogUtil.i(TAG, "after closeSocket data[8] = " + data[8]);
					RDPConnection.notifyConnectState(RDPConnection.SERVER1_OK);
				}
			} else if(TYPE_APP_LIST == data[8]) {
				AppManager app = AppManager.getInstance();
				try {
					app.parse(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				byte[] iconPath = IconsManage.getInstance().getFirstNotExistFilePath();
				if(iconPath != null) {
					sendData(TYPE_ICON, iconPath);
				} else {
					m_DoProcess = false;
					closeSocket();
					LogUtil.i(TAG, "after closeSocket data[8] = " + data[8]);
					RDPConnection.notifyConnectState(RDPConnection.SERVER1_OK);
				}
			} else if(TYPE_MODIFY_PASSWORD == data[8]) {
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(bin);
				try {
					din.skip(9);
					int result = Integer.reverseBytes(din.readInt());
					din.close();
					int info = -2;
					switch (result) {
					case 0:
						info = RDPConnection.SERVER1_OK;
						break;
					case -1:
						info = -5;
						break;
					case -4:
						info = RDPConnection.SERVER1_NEW_PASS_ERROR;
						break;
					case -3:
						info = RDPConnection.SERVER1_OLD_PASS_ERROR;
						break;
					}
					m_DoProcess = false;
					LogUtil.e(TAG, "data[8] and info = " + data[8] + "," + info);
					RDPConnection.notifyConnectState(info);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if(TYPE_LOGOUT == data[8]) {
				m_DoProcess = false;
				closeSocket();
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * A path already in the list is ignored, so the first bitmap given for a path is kept.
	 */
	public void AddProgram(String path, Bitmap bitmap) {
		for (Info info : m_infoList) {
			if (info.path.equals(path)) {
				return;
			}
		}

		Info info = new Info();
		info.path = path;
		info.icon = bitmap;
		m_infoList.add(info);
	}

	public int getProgramCount() {
		return m_infoList.size();
	}

	/**
	 * Returns null past the end; a negative position still reaches ArrayList.get and throws.
	 */
	public Info getInfo(int position) {
		if (position >= m_infoList.size())
			return null;
		return m_infoList.get(position);
	}

	/**
	 * nCount is length/60000 + 1: 130000 bytes give 3 frames of 60000, 60000 and 10000 body bytes,
	 * while exactly 120000 also gives 3, the last holding only a header. Returns true once the
	 * writer thread starts; write errors are only printed.
	 */
	public boolean sendData(final int type, final byte[] bytes) {
		if (m_connect == null || !m_connect.isConnected()) {
			return false;
		}
		// header : 2 x byte + 1 x short + 1 x short + 1 x short +
		// 1 x byte = 9 x byte
		final short nHeaderSize = 9;
		final int nFrameSize = 60000;
		final short nCount = (short) (bytes.length / nFrameSize + 1);

		try {
			new Thread(new Runnable() {

				// Fetched while the Runnable is built on the caller's thread, which is why
				// getOutputStream's IOException is caught outside the thread.
				final DataOutputStream output = new DataOutputStream(m_connect
						.getOutputStream());

				@Override
				public void run() {

					int nType = type;
					LogUtil.e(TAG, "running-----nType="+nType);
					for (short i = 1; i <= nCount; i++) {
						int nBody = nFrameSize;
						if (i >= nCount) // last frame.
							nBody = bytes.length % nFrameSize;

						// [Sync][FrameLen][Index][FrameCount][Type]
						short nFrameLen = (short) (nHeaderSize + nBody);
						try {
							output.writeByte(0x55);
							output.writeByte(0xAA);
							output.writeShort(Short
									.reverseBytes(nFrameLen));
							output.writeShort(Short.reverseBytes(i));
							output.writeShort(Short.reverseBytes(nCount));
							output.writeByte(nType);
							output.write(bytes, 0, nFrameLen - nHeaderSize);
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Builds a 78-byte logon payload of fixed GBK fields: name 20, password 20, MAC 18, dynamic
	 * password 10, ticket 10. The sizes come from nByteL=30 (30/3*2=20, 30/5*3=18, 30/3=10) and
	 * match the arrays in VerifyInfo.
	 */
	public void sendLogonInfo() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(68 + 10);
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			final int nByteL = 30;

			byte name[] = m_name.getBytes("GBK");
			byte pass[] = m_password.getBytes("GBK");

			byte mac[] = m_mac.getBytes("GBK");
			byte dyn[] = m_DynPasswd.getBytes("GBK");
			byte passticket[] = m_TelTicket.getBytes("GBK");

			byte[] bytes = new byte[nByteL];

			// Clearing before each copy zero-pads a short value and leaves no bytes from the
			// previous field; a longer value is cut, e.g. a 25-byte name keeps its first 20 bytes.
			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(name, 0, bytes, 0, Math.min(name.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(pass, 0, bytes, 0, Math.min(pass.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(mac, 0, bytes, 0, Math.min(mac.length, nByteL / 5 * 3));
			dout.write(bytes, 0, nByteL / 5 * 3);// 18

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(dyn, 0, bytes, 0, Math.min(dyn.length, nByteL / 3));
			dout.write(bytes, 0, nByteL / 3);// 10

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(passticket, 0, bytes, 0, Math.min(passticket.length, nByteL / 3));
			dout.write(bytes, 0, nByteL / 3);// 10

			dout.flush();
			dout.close();
			LogUtil.i(TAG, "认证用户信息：" + bout.size());
			sendData(TYPE_LOGON, bout.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	// 发送登出信息
	public void sendLogoutInfo() {
		// The logout payload is just the user name in one zero-padded 20-byte GBK field.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(20);
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			final int nByteL = 30;
			byte name[] = m_name.getBytes("GBK");

			byte[] bytes = new byte[nByteL];

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(name, 0, bytes, 0, Math.min(name.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			dout.flush();
			dout.close();
			LogUtil.i(TAG, "before sendDate");
			sendData(TYPE_LOGOUT, bout.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends three zero-padded 20-byte GBK fields (name, old password, m_newPassw), for 60 bytes in
	 * total.
	 */
	public void sendChangePassword() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(60);
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			final int nByteL = 30;

			byte name[] = m_name.getBytes("GBK");
			byte pass[] = m_password.getBytes("GBK");
			byte newpass[] = m_newPassw.getBytes("GBK");
			byte[] bytes = new byte[nByteL];

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(name, 0, bytes, 0, Math.min(name.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(pass, 0, bytes, 0, Math.min(pass.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(newpass, 0, bytes, 0, Math.min(newpass.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			dout.flush();
			dout.close();
			sendData(TYPE_MODIFY_PASSWORD, bout.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same 60-byte layout as sendChangePassword, but the new password comes from the argument, and
	 * any exception is discarded silently.
	 */
	public void sendModifyPasssword(String newPasswd) {
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream(60);
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			final int nByteL = 30;

			byte name[] = m_name.getBytes("GBK");
			byte pass[] = m_password.getBytes("GBK");
			byte newpass[] = newPasswd.getBytes("GBK");
			byte[] bytes = new byte[nByteL];

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(name, 0, bytes, 0, Math.min(name.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(pass, 0, bytes, 0, Math.min(pass.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			Arrays.fill(bytes, (byte) 0);
			System.arraycopy(newpass, 0, bytes, 0, Math.min(newpass.length, nByteL / 3 * 2));
			dout.write(bytes, 0, nByteL / 3 * 2);// 20

			dout.flush();
			dout.close();
			sendData(TYPE_MODIFY_PASSWORD, bout.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Entry in m_infoList pairing a program path with its icon.
	 */
	public class Info {
		public String path;
		public Bitmap icon;
	}
	/**
	 * Field sizes match the field widths sendLogonInfo writes.
	 */
	public class VerifyInfo{
	    public byte szUserName[] = new byte[20];
	    public byte szPasswd[] = new byte[20];
	    public byte szMac[] = new byte[18];
	    public byte szDynPasswd[] = new byte[10];
	    public byte szTelTicket[] = new byte[10];
	    public int nRet = 0;
	}
}
