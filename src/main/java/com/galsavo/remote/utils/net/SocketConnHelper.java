package com.galsavo.remote.utils.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsavo.remote.global.GlobalParamsUtils;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.ReceiveDataUtils;
import com.galsavo.remote.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * socket连接帮助类
 */
public class SocketConnHelper {
	/**
	 * The address is read from SettingInfo once per instance, so a later change to the server
	 * setting only affects helpers created after it. The port defaults to 5000, and only the
	 * RunOnUI constructor replaces it with the configured port.
	 */
	public final String SOCKET_IP = SettingInfo.getInstance().getServer();
	public int SOCKET_PORT = 5000;

	private Socket socket;
	private InputStream isSocket;
	private OutputStream osSocket;

	public SocketConnHelper() {

	}

	/**
	 * 发送命令, 把接收到的原始数据通过Handler返回
	 * 
	 * @param sendCmdBytes
	 *            发送给服务器端的命令
	 * @param msgWhat
	 *            Message的what
	 * @param handler
	 *            Handler句柄
	 */
	public <T> SocketConnHelper(final byte[] sendCmdBytes, final int msgWhat,
			final Handler handler, final Class<T> RCVType, final int[] RCVParam) {
		// Each call opens its own socket on a new thread. The raw reply goes to the handler as a
		// byte[] in msg.obj, and nothing is sent if any step throws or the server closes first.
		new Thread(new Runnable() {
			private Socket socket;
			private InputStream socketIS;
			private OutputStream socketOS;
			private int dataLen = 0;
			private byte[] data;
			private Message msg;

			@Override
			public void run() {
				try {
					// 给服务端发指令
					LogUtil.e("fantacy", "gateway(7), ip:" + SOCKET_IP
							+ ", port:" + SOCKET_PORT);
					socket = new Socket(SOCKET_IP, SOCKET_PORT);
					socketOS = socket.getOutputStream();
					socketIS = socket.getInputStream();
					socketOS.write(sendCmdBytes);
					// This blocks until the reply's first byte (none: the server closed). The buffer
					// is sized to that byte and the ones buffered with it, and only those are read.
					int first = socketIS.read();
					if (first < 0) return;
					dataLen = socketIS.available() + 1;
					// 客户端接收服务器端的响应，读取服务器端响应的数据

					data = new byte[dataLen];
					data[0] = (byte) first;
					socketIS.read(data, 1, dataLen - 1);
					Log.e("data:::", Arrays.toString(data));

					// 通过Message传达到handler
					msg = new Message();
					msg.obj = data;
					msg.what = msgWhat;
					Log.e("msgWhat", "" + msg.what);
					// The Handler delivers the message on the thread of its own Looper, not on
					// this worker thread.
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (socket != null) socket.close();
						if (socketIS != null) socketIS.close();
						if (socketOS != null) socketOS.close();
						socketIS = null;
						socketOS = null;
						socket = null;
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();

	}

	/**
	 * 增加解析接受数据的方法
	 * 
	 * @param sendCmdBytes
	 *            发送给服务器端的命令
	 * @param handler
	 *            Handler句柄
	 * @param msgWhat
	 *            Message的what
	 * @param RCVType
	 *            返回数据类型
	 */
	public <T> SocketConnHelper(final byte[] sendCmdBytes, final Handler handler,
			final int msgWhat, final Class<T> RCVType, final int[] RCVParam) {
		// This is the same exchange as the raw-bytes constructor, except msg.obj carries whatever
		// ParseReceiveData returns for RCVType and RCVParam.
		new Thread(new Runnable() {
			private Socket socket;
			private InputStream socketIS;
			private OutputStream socketOS;
			private int dataLen = 0;
			private byte[] data;
			private Message msg;

			@Override
			public void run() {
				try {
					// 给服务端发指令
					LogUtil.e("fantacy", "gateway(6), ip:" + SOCKET_IP
							+ ", port:" + SOCKET_PORT);
					socket = new Socket(SOCKET_IP, SOCKET_PORT);
					socketOS = socket.getOutputStream();
					socketIS = socket.getInputStream();
					socketOS.write(sendCmdBytes);
					int first = socketIS.read();
					if (first < 0) return;
					dataLen = socketIS.available() + 1;
					// 客户端接收服务器端的响应，读取服务器端响应的数据

					data = new byte[dataLen];
					data[0] = (byte) first;
					socketIS.read(data, 1, dataLen - 1);

					// 通过Message传达到handler
					msg = new Message();
					// 解析接受到的数据
					msg.obj = ReceiveDataUtils.ParseReceiveData(data, RCVType,
							RCVParam);
					msg.what = msgWhat;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (socket != null) socket.close();
						if (socketIS != null) socketIS.close();
						if (socketOS != null) socketOS.close();
						socketIS = null;
						socketOS = null;
						socket = null;
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();

	}

	/**
	 * Receives the reply on the main thread. The value is null when the write or read threw, or the
	 * server closed, before the buffer was filled.
	 */
	public interface RunOnUI {
		void run(byte[] returnBytes);
	}

	public SocketConnHelper(final byte[] writeTo, final Activity activity,
			final RunOnUI runOnUI) {

		SOCKET_PORT = SettingInfo.getInstance().getPort();

		// The work runs on a worker thread, then runOnMainThread is called with the bytes it
		// stored.
		ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {

			public byte[] bytes;

			@Override
			public void runOnSubThread() {
				// getDataSocket opens a new socket to the data port on each call. Closing either of
				// its streams in finally closes that socket as well.
				Socket socket = GlobalParamsUtils.getDataSocket();
				InputStream is = null;
				OutputStream os = null;
				try {
					is = socket.getInputStream();
					os = socket.getOutputStream();
					os.write(writeTo);
					int first = is.read();
					if (first < 0) return;
					int len = is.available() + 1;
					bytes = new byte[len];
					bytes[0] = (byte) first;
					is.read(bytes, 1, len - 1);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null) is.close();
						if (os != null) os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void runOnMainThread() {
				runOnUI.run(bytes);
			}
		});

	}

	/**
	 * @param sendCmdBytes
	 *            发送给服务器端的数据
	 * @param handler
	 *            Handler的句柄
	 * @param msgWhat
	 *            Message的what
	 */

	public SocketConnHelper(final byte[] sendCmdBytes,
			final Handler handler, final int msgWhat) {
		new Thread(new Runnable() {
			private Socket socket;
			private InputStream socketIS;
			private OutputStream socketOS;
			private int dataLen;
			private byte[] data;
			private Message msg;

			{
				dataLen = 0;
			}

			@Override
			public void run() {
				try {
					// 给服务端发指令
					LogUtil.e("fantacy", "fantacy|gateway(5), ip:"
							+ SOCKET_IP + ", port:" + SOCKET_PORT);
					socket = new Socket(SOCKET_IP, SOCKET_PORT);
					socketOS = socket.getOutputStream();
					socketIS = socket.getInputStream();

					// Send "KTP1" and read the 4-byte status reply
					if (socket != null) {
						String verify = "KTP1";
						byte[] verifyArray = verify.getBytes();
						socketOS.write(verifyArray, 0, 4);
						socketOS.flush();

						// Get socket status
						byte[] statusBuf = new byte[4];
						int statusRead = 0;
						int statusLen = 4;
						// A single read may return fewer than 4 bytes, so the offset advances
						// until all 4 are collected.
						while (statusRead < statusLen) {
							int receivedByteNum = socketIS.read(
									statusBuf, statusRead, statusLen
											- statusRead);
							if (receivedByteNum <= 0) {
								LogUtil.e("fantacy",
										"gateway(5), read fail, bytercved:"
												+ receivedByteNum);
							}
							if (-1 == receivedByteNum) {
								return;
							}
							statusRead += receivedByteNum;
						}
						int status = ReceiveDataUtils.bytesToInt(
								statusBuf, 0);
						LogUtil.e("fantacy", "gateway(5), status:" + status);
					} else {
						LogUtil.e("fantacy", "gateway(5), socket == null");
					}

					socketOS.write(sendCmdBytes);
					int first = socketIS.read();
					if (first < 0) return;
					dataLen = socketIS.available() + 1;
					// 客户端接收服务器端的响应，读取服务器端响应的数据

					data = new byte[dataLen];
					data[0] = (byte) first;
					socketIS.read(data, 1, dataLen - 1);
					// 通过Message传达到handler

					msg = handler.obtainMessage();
					msg.what = msgWhat;
					msg.obj = data;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					try {
						if (socketIS != null) socketIS.close();
						if (socketOS != null) socketOS.close();
						socketIS = null;
						socketOS = null;
						socket = null;

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * 发送数据, 把输入流通过Handler返回
	 * 
	 * @param sendCmdBytes
	 *            发送给服务器端的数据
	 * @param handler
	 *            Handler的句柄
	 * @param msgWhat
	 *            Message的what
	 */
	public SocketConnHelper(final byte[] sendCmdBytes,
			final Handler handler, final int msgWhat, final String ip_port) {
		// This uses the instance fields socket, isSocket and osSocket, so concurrent calls on one
		// helper share them.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 给服务端发指令
					LogUtil.e("fantacy", "gateway(8), ip:" + SOCKET_IP
							+ ", port:" + SOCKET_PORT);
					socket = new Socket(SOCKET_IP, SOCKET_PORT);
					osSocket = socket.getOutputStream();
					osSocket.write(sendCmdBytes);
					isSocket = socket.getInputStream();

					Message msg = new Message();
					msg.what = msgWhat;
					// msg.obj is the socket's InputStream itself, not bytes read from it.
					msg.obj = isSocket;
					handler.sendMessage(msg);
					// The handler now owns the stream and its socket; finally must not close them.
					isSocket = null;
					osSocket = null;

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (osSocket != null) osSocket.close();
						if (isSocket != null) isSocket.close();
						socket = null;
						osSocket = null;
						isSocket = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}
}
