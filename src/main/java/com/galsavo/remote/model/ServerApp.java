/*
 * Describes one remote application the client can launch: name, path, working directory, launch
 * parameter, icon path and group. It also holds two static switches, one for the local input
 * method and one for clipboard sharing. Instances travel as Serializable or Parcelable, and the
 * Parcel constructor reads fields in exactly the order writeToParcel writes them. Equality and
 * hash code use only the name, path and icon path.
 */
package com.galsavo.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.newdata.presenter.GlobalCacheData;

import java.io.Serializable;

/*
 * 该类描述了远程应用程序的所有属性
 */
public class ServerApp implements Serializable, Parcelable {
	private static final long serialVersionUID = 3499701683989081699L;

	private int appType;
	private String mAppGrpName="";
	private String appName = ""; // 应用名称
	private String appPath = ""; // 应用路径
	private String parameter = ""; // 应用启动命令行参数
	private String workingDir = ""; // 应用路径的所在目录
	private String iconPath = ""; // 应用图标路径
	private int isFirstCall = 1;

	/**
	 * Static, so all instances share it and it is neither serialized nor parcelled with them.
	 */
	private static int enable_local_im = 1; // 标记本地输入法开启状态
	private static int enable_clipboard_buf = 0; // 标记剪切板到云的 开启状态

	public ServerApp() {
	}

	public ServerApp(String appName, String appPath, String workingDir) {
		this.appName = appName;
		this.appPath = appPath;
		this.workingDir = workingDir;
	}
	
	public ServerApp(String appName, String appPath, String workingDir, String grpName) {
		this.mAppGrpName = grpName;
		this.appName = appName;
		this.appPath = appPath;
		this.workingDir = workingDir;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppPath() {
		return appPath;
	}

	public void setAppPath(String appPath) {
		this.appPath = appPath;
		// Uses whichever separator, backslash or slash, comes last. For C:\Apps\x.exe, pos is 7
		// and workingDir becomes C:\Apps. With no separator, pos is -1, Math.max clamps it to 0,
		// and workingDir becomes empty.
		int pos1 = appPath.lastIndexOf('\\');
		int pos2 = appPath.lastIndexOf('/');
		int pos = (pos1 > pos2) ? pos1 : pos2;
		this.workingDir = appPath.substring(0, Math.max(pos, 0));
	}

	public String getParameter() {	
		// For group "1" with a selected item whose key is non-empty, this overwrites the stored
		// parameter with a quoted argument built from that key and the item's web API server. Any
		// value set earlier through setParameter is lost.
		if(mAppGrpName.equals("1")&&(GlobalCacheData.mPubSelectItemData != null) && !GlobalCacheData.mPubSelectItemData.key.isEmpty())
		     parameter="\"KisCloudLoginKey=" +  GlobalCacheData.mPubSelectItemData.key+ "&Host=" + GlobalCacheData.mPubSelectItemData.web_api_server +"\"";
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public int getIsFirstCall() {
		return isFirstCall;
	}

	public void setIsFirstCall(int isFirstCall) {
		this.isFirstCall = isFirstCall;
	}

	public static int getEnable_local_im() {
		return enable_local_im;
	}

	/**
	 * Storing the flag also switches the input method on the connection: it passes 4 when the flag
	 * becomes 1, and 0 for any other value.
	 */
	public static void setEnable_local_im(int enable_local_im) {
		ServerApp.enable_local_im = enable_local_im;
		if (1 == ServerApp.enable_local_im) {
			RDPConnection.switchInputMethod(4);
		} else {
			RDPConnection.switchInputMethod(0);
		}
	}

	public static int getEnable_clipboard_buf() {
		return enable_clipboard_buf;
	}

	public static void setEnable_clipboard_buf(int enable_clipboard_buf) {
		ServerApp.enable_clipboard_buf = enable_clipboard_buf;
	}
	

	/**
	 * appGrpName = 0 桌面应用  = 1 公有云应用
	 */
	public String getAppGrpName() {
		return mAppGrpName;
	}

	public void setAppGrpName(String appGrpName) {
		this.mAppGrpName = appGrpName;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else {
			if (!(obj instanceof ServerApp)) {
				return false;
			} else {
				ServerApp tmpData = (ServerApp) obj;
				// Calls equals on this object's fields, so its appName and appPath must be
				// non-null. A null iconPath on the other object simply yields false.
				return this.appName.equals(tmpData.appName)
						&& this.appPath.equals(tmpData.appPath)
						&& this.iconPath.equals(tmpData.iconPath);
			}
		}
	}

	@Override
	public int hashCode() {
		// 217 is 31 × 7, the usual seed-and-multiply scheme over the same three fields that equals
		// compares. This keeps the hashes of equal objects equal.
		int result = 217 + ((this.appName == null) ? 0 : this.appName.hashCode());
		result = 31 * result + ((this.appPath == null) ? 0 : this.appPath.hashCode());
		result = 31 * result + ((this.iconPath == null) ? 0 : this.iconPath.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Leaves out the group name.
		return "ServerApp [appType=" + appType + ", appName=" + appName
				+ ", appPath=" + appPath + ", parameter=" + parameter
				+ ", workingDir=" + workingDir + ", iconPath=" + iconPath
				+ ", isFirstCall=" + isFirstCall + "]";
	}

	/**
	 * Adding a field means updating this constructor and writeToParcel in step.
	 */
	protected ServerApp(Parcel in) {
		appType = in.readInt();
		mAppGrpName=in.readString();
		appName = in.readString();
		appPath = in.readString();
		parameter = in.readString();
		workingDir = in.readString();
		iconPath = in.readString();
		isFirstCall = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(appType);
		dest.writeString(this.mAppGrpName);
		dest.writeString(appName);
		dest.writeString(appPath);
		dest.writeString(parameter);
		dest.writeString(workingDir);
		dest.writeString(iconPath);
		dest.writeInt(isFirstCall);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ServerApp> CREATOR = new Parcelable.Creator<ServerApp>() {
		@Override
		public ServerApp createFromParcel(Parcel in) {
			return new ServerApp(in);
		}

		@Override
		public ServerApp[] newArray(int size) {
			return new ServerApp[size];
		}
	};

}
