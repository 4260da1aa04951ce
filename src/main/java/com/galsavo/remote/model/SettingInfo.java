/*
 * Keeps the user's login and display settings in a lazily created singleton backed by
 * SharedPreferences, writing each change through at once with commit. Saved user and server rows
 * live in a database reached through DatabaseHelper, and several methods copy data between those
 * rows and the preference-backed fields. The screen size is set from outside and yields a scale
 * that keeps the reported width at or below 1280. As an Observable, the class pushes screen
 * orientation changes to its observers.
 */
package com.galsavo.remote.model;

import android.content.SharedPreferences;

import com.galsavo.remote.App;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.db.DatabaseHelper;
import com.galsavo.remote.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.UUID;

public class SettingInfo extends Observable {

	private static final String TAG = "SettingInfo";
	public static final String USER_PRE = "user_pre";

	// 静态工厂方法
	public static SettingInfo getInstance() {
		// prefs and editor must be set before the constructor runs, because the field initializers
		// below read prefs while the object is being built.
		if (instance == null) {
			prefs = App.getInstance().getSharedPreferences(USER_PRE, 0);
			editor = prefs.edit();
			instance = new SettingInfo();
		}
		return instance;
	}

    private int isConnected = 0;
    public int getIsConnected() {
        return this.isConnected;
    }
    public void setIsConnected(int isConnected) {
        this.isConnected = isConnected;
    }
    private SettingInfo() {
		// Runs after the field initializers and replaces autoConfig's default of true with the
		// saved value.
		autoConfig = prefs.getBoolean("autoConfig", true);
	}

	private String server = prefs.getString("server", "");
	/**
	 * Port and connmode are stored as strings. A saved value that is not a number throws
	 * NumberFormatException here, and the singleton is not created.
	 */
	private int port = Integer.parseInt(prefs.getString("port", "0"));

	private String username = prefs.getString("username", "");
	private String password = prefs.getString("password", "");
	private String cltuniqueid = prefs.getString("cltuniqueid", "");
	private int connmode = Integer.parseInt(prefs.getString("connmode", "0"));
	private String cldexpitime = prefs.getString("cldexpitime", "");
	private String cltinternetip = prefs.getString("cltinternetip", "");

	private int color = prefs.getInt("color", 16);
	private int width = prefs.getInt("width", 1024);
	private int height = prefs.getInt("height", 768);
	private boolean autoLogin = prefs.getBoolean("autoLogin", false);
	private boolean rememberPasswd = prefs.getBoolean("remeberPasswd", false);

	private boolean autoConfig = true;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
		editor.putString("server", server);
		editor.commit();
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
		editor.putString("port", String.valueOf(port));
		editor.commit();
	}

	public int getconnmode() {
		// The connection mode is cached per user together with a stamp formatted as yyyy-MM-dd hh.
		// When the stored stamp for this user differs from the current one, the mode resets to 0
		// through setconnmode, which also writes a fresh stamp. A chosen mode therefore lasts only
		// while the stamp still matches.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh");
		String currentDate = dateFormat.format(new Date());
		// Both keys include the current username, so setUsername must run first for the lookup to
		// reach the right user.
		String cldexpitime = String.format("cldexpitime-%s", username);
		this.cldexpitime = prefs.getString(cldexpitime, "");
		if (!this.cldexpitime.equals(currentDate)) {
			setconnmode(0);
		} else {
			String connmode = String.format("connmode-%s", username);
			this.connmode = Integer.parseInt(prefs.getString(connmode, "0"));
		}
		return this.connmode;
	}

	public void setconnmode(int connmode) {
		this.connmode = connmode;
		String connmodenametmp = String.format("connmode-%s", username);
		editor.putString(connmodenametmp, String.valueOf(connmode));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh");
		String currentDate = dateFormat.format(new Date());
		this.cldexpitime = currentDate;
		String cldexpitimenametmp = String.format("cldexpitime-%s", username);
		editor.putString(cldexpitimenametmp, currentDate);
		editor.commit();

	}

	public String getcltinternetip() {
		return this.cltinternetip;
	}

	public void setcltinternetip(String cltinternetip) {
		this.cltinternetip = cltinternetip;
		editor.putString("cltinternetip", cltinternetip);
		editor.commit();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {

		
		// The username changes only when MainActivity.mVersion is 0 or 1. Otherwise the old name
		// is written back unchanged.
		if (1 == MainActivity.mVersion) {
			this.username = username;
		} else if (0 == MainActivity.mVersion) {
			this.username = username;
		}

		editor.putString("username", this.username);
		editor.commit();
	}

	public String getPassword() {
		return password;
	}

	public String getcltuniqueid() {
		// Generated once as an upper-case random UUID and then persisted, so it stays the same
		// across restarts unless the preference is removed.
		if (this.cltuniqueid.isEmpty()) {
			this.cltuniqueid = UUID.randomUUID().toString().toUpperCase();
			editor.putString("cltuniqueid", this.cltuniqueid);
			editor.commit();
		}
		return this.cltuniqueid;
	}

	public void setPassword(String password) {
		this.password = password;
		editor.putString("password", password);
		editor.commit();
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		editor.putInt("color", color);
		editor.commit();
	}

	public int getWidth() {
		// Ignores the stored width and recomputes it from the landscape width and scale that
		// setScreenHeight sets. Example: a 1080×2400 screen gives a landscape width of 2400 and a
		// scale of 1280/2400 ≈ 0.533, so the width is 1280 and getHeight gives (int)(1080 × 0.533)
		// = 576. Before setScreenHeight runs, scale is 0 and both return 0.
		this.width = (int) (landscapeWidth * scale);
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		editor.putInt("width", width);
		editor.commit();
	}

	public int getHeight() {
		this.height = (int) (landscapeHeight * scale);
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
		editor.putInt("height", height);
		editor.commit();
	}

	public float getScale() {
		return this.scale;
	}

	public boolean isAutoConfig() {
		return autoConfig;
	}

	public void setAutoConfig(boolean autoConfig) {
		this.autoConfig = autoConfig;
		editor.putBoolean("autoConfig", autoConfig);
		editor.commit();
	}

	public boolean isRememberPasswd() {
		return rememberPasswd;
	}

	public void setRememberPasswd(boolean rememberPasswd) {
		this.rememberPasswd = rememberPasswd;
		editor.putBoolean("remeberPasswd", rememberPasswd);
		editor.commit();
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
		editor.putBoolean("autoLogin", autoLogin);
		editor.commit();
	}

	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	private static SettingInfo instance;

	public void addUserIntoList() {
		// Inserts a new server row, then a user row that points at it through the returned id. It
		// does not look for rows that already exist.
		ServerInfo servertemp = new ServerInfo(getServer(), getPort(), 0, 0, 0);
		DatabaseHelper databaseHelper = new DatabaseHelper(App.getInstance());
		long serverid = databaseHelper.insertIntoServerTable(servertemp);

		UserInfo usertemp = new UserInfo(getUsername(), getPassword(),
				isAutoLogin(), isRememberPasswd());
		usertemp.setServerid(serverid);
		databaseHelper.insertToUserTable(usertemp);
	}

	public void editUserOfList(UserInfo info) {
		ServerInfo servertemp = new ServerInfo();
		servertemp.setDomain(info.getServer());
		servertemp.setPort(info.getPort());

		DatabaseHelper databaseHelper = new DatabaseHelper(App.getInstance());
		// Looks the server up by domain. A missing server is inserted and a found one is updated
		// in place; either way its id goes into info before the user row is updated.
		ServerInfo queryserver = databaseHelper.queryServerTable(info
				.getServer());
		if (queryserver == null) {
			info.setServerid(databaseHelper.insertIntoServerTable(servertemp));
		} else {
			info.setServerid(queryserver.getId());
			servertemp.setId(info.getServerid());
			databaseHelper.updateServerTable(servertemp);
		}

		databaseHelper.updateUserTable(info);

		// Then makes the edited user the current login in the preferences.
		setUsername(info.getUsername());
		setPassword(info.getPassword());
		setServer(info.getServer());
		setPort(info.getPort());

		setRememberPasswd(info.getRememberPasswd());
		setAutoLogin(info.getAutoLogin());
	}

	public ArrayList<UserInfo> getUserInfoList() {
		DatabaseHelper databaseHelper = new DatabaseHelper(App.getInstance());
		return databaseHelper.queryAllUserTable();
	}

	public void delUserInfoFromSettings(UserInfo info) {
		DatabaseHelper databaseHelper = new DatabaseHelper(App.getInstance());
		databaseHelper.deleteUser(info.getUsername(), info.getServerid());
	}

	public UserInfo getUserInfoByNameFromSettings(String name) {
		ArrayList<UserInfo> userlist = getUserInfoList();
		UserInfo byName = null;
		// 同名用户可在不同服务器上：优先当前服务器的那一条
		for (UserInfo ui : userlist) {
			if (ui.getUsername().equals(name)) {
				if (ui.getServer().equals(getServer())) {
					return ui;
				}
				if (byName == null) {
					byName = ui;
				}
			}
		}
		// Falls back to the first entry with that name on another server, or null when no user has
		// that name.
		return byName;
	}

	public void saveState() {
		DatabaseHelper databaseHelper = new DatabaseHelper(App.getInstance());
		// Updates the saved user row for the current server and username with the present password
		// and flags. If either the server row or the user row is missing, it returns without
		// writing.
		ServerInfo serverinfo = databaseHelper.queryServerTable(server);
		UserInfo saveduserinfo = serverinfo == null ? null
				: databaseHelper.queryUserTable(getUsername(), serverinfo.getId());
		if (saveduserinfo == null) {
			return;
		}
		UserInfo updateuserinfo = new UserInfo();
		updateuserinfo.setId(saveduserinfo.getId());
		updateuserinfo.setUsername(getUsername());
		updateuserinfo.setPassword(getPassword());
		updateuserinfo.setRememberPasswd(isRememberPasswd());
		updateuserinfo.setAutoLogin(isAutoLogin());
		updateuserinfo.setServerid(serverinfo.getId());
		databaseHelper.updateUserTable(updateuserinfo);
	}

	public void setSettingInfoMessage(UserInfo info) {
		setUsername(info.getUsername());
		setPassword(info.getPassword());
		setServer(info.getServer());
		setPort(info.getPort());

		setAutoLogin(info.getAutoLogin());
		setRememberPasswd(info.getRememberPasswd());
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	private float scale;
	private int landscapeWidth, landscapeHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Must be called after setScreenWidth, because it reads screenWidth; the larger side becomes
	 * landscapeWidth. scale is 1280 divided by that side, clamped to 1, so screens up to 1280 wide
	 * keep full size. A zero width gives infinity, which the clamp turns into 1.
	 */
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
		this.landscapeWidth = screenWidth;
		this.landscapeHeight = screenHeight;
		if (landscapeWidth < screenHeight) {
			this.landscapeWidth = screenHeight;
			this.landscapeHeight = screenWidth;
		}

		this.scale = (float) (1280.0 / (landscapeWidth * 1.0));
		if (1 < this.scale) {
			this.scale = 1.0f;
		}
	}
	public void notifyScreenOrientation(int modeSetting) {
		LogUtil.i("Screen1", "screenOrientation = " + modeSetting);
		LogUtil.i("Screen1", "hasChanged() = " + hasChanged());
		LogUtil.i("Screen1", "call notifyScreenOrientation");
		// setChanged must come first: Observable calls observers only while the changed flag is
		// set, and notifyObservers clears it again.
		this.setChanged();
		this.notifyObservers(modeSetting);
	}

}
