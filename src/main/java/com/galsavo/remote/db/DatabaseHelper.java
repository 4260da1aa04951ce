/*
 * Stores saved servers and user logins in two SQLite tables through one static OpenHelper that all
 * instances share. Every public method opens the database, runs one query or write, and closes it
 * before returning. A user row is identified by username plus serverid, and serverid holds a
 * server row's _id. insertToUserTable checks with queryUserTable and then either inserts or calls
 * updateUserTable, while insertIntoServerTable reuses any row with the same domain.
 * queryAllUserTable joins the tables on that id, so users whose serverid matches no server are
 * left out of its list.
 */
package com.galsavo.remote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.galsavo.remote.model.ServerInfo;
import com.galsavo.remote.model.UserInfo;

import java.util.ArrayList;

public class DatabaseHelper {
	/**
	 * Static, so it is built on the first construction and reused by every later instance. As an
	 * inner-class object, it keeps a reference to that first DatabaseHelper and its Context.
	 */
	private static OpenHelper databaseHelper = null;
	private static final String TAG = "UserDatabaseHelper";
	/**
	 * SERVERID is not listed, so the two queryUserTable overloads never fill in the server id of
	 * the UserInfo they return.
	 */
	private static final String[] userAllColumns = new String[] {
			UserColumns._ID, UserColumns.USERNAME, UserColumns.PASSWORD, UserColumns.ISREMEMBERPWD,
			UserColumns.ISAUTOLOGON };

	private static final String[] serverAllColumns = new String[] {
			ServerColumns._ID, ServerColumns.DOMAIN, ServerColumns.PORT, ServerColumns.COLOR,
			ServerColumns.WIDTH, ServerColumns.HEIGHT };

	/**
	 * Names of the user table and its columns. _ID comes from BaseColumns, and SERVERID holds the
	 * _id of a server row, with no foreign key declared in the schema.
	 */
	private class UserColumns implements BaseColumns {

		static final String TABLENAME = "user";
		static final String USERNAME = "username";
		static final String PASSWORD = "password";
		static final String ISREMEMBERPWD = "isrememberpwd";
		static final String ISAUTOLOGON = "isautologon";
		static final String SERVERID = "serverid";

	}

	private class ServerColumns implements BaseColumns {

		static final String TABLENAME = "server";
		static final String DOMAIN = "domain";
		static final String PORT = "port";
		static final String COLOR = "color";
		static final String WIDTH = "width";
		static final String HEIGHT = "height";

	}

	private class OpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "galsavo.db";

		// Database Version
		private static final int VERSION = 3;

		/**
		 * Passing VERSION makes SQLiteOpenHelper call onUpgrade on an existing database with a
		 * lower version, which drops both tables.
		 */
		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet. The integer primary keys are the
		 * only constraints, so nothing here makes domain, or username per server, unique. The
		 * insert methods keep that rule by looking up rows first.
		 */
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ServerColumns.TABLENAME + "(" + ServerColumns._ID
					+ " INTEGER PRIMARY KEY," + ServerColumns.DOMAIN + " TEXT,"
					+ ServerColumns.PORT + " INTEGER," + ServerColumns.COLOR + " INTEGER,"
					+ ServerColumns.WIDTH + " INTEGER," + ServerColumns.HEIGHT + " INTEGER)"
					+ ";");

			db.execSQL("CREATE TABLE " + UserColumns.TABLENAME + "(" + UserColumns._ID
					+ " INTEGER PRIMARY KEY," + UserColumns.USERNAME + " TEXT,"
					+ UserColumns.PASSWORD + " TEXT," + UserColumns.ISREMEMBERPWD + " INTEGER,"
					+ UserColumns.ISAUTOLOGON + " INTEGER," + UserColumns.SERVERID + " INTEGER)"
					+ ";");
		}

		/**
		 * Ignores oldVersion: any upgrade drops and recreates both tables, so every saved user and
		 * server is lost.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS " + UserColumns.TABLENAME);

			db.execSQL("DROP TABLE IF EXISTS " + ServerColumns.TABLENAME);

			onCreate(db);
		}

	}

	/**
	 * Only the first call creates the helper, and the context passed to later instances is not
	 * used.
	 */
	public DatabaseHelper(Context context) {

		if (databaseHelper == null) {
			databaseHelper = new OpenHelper(context);
		}
	}

	/********************** user表 模块 ************************/
	/**
	 * 插入user表，已存在则更新
	 * 
	 * @param userInfo
	 * @return 行ID
	 */
	public long insertToUserTable(UserInfo userInfo) {
		// Ends as the new row id, -1 if SQLiteDatabase.insert fails, or the id of the row that
		// already existed.
		long id = 0;// 记录行ID
		// 判断数据是否存在
		UserInfo info = queryUserTable(userInfo.getUsername(), userInfo.getServerid());
		// Upsert keyed on username and serverid. Saving user "a" for server 2 twice inserts a row
		// the first time and updates that same row the second time, returning the same id both
		// times.
		if (info == null) {

			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(UserColumns.USERNAME, userInfo.getUsername());
			values.put(UserColumns.PASSWORD, userInfo.getPassword());
			// The two flags are read back by comparing the stored integer with 1.
			values.put(UserColumns.ISREMEMBERPWD, userInfo.getRememberPasswd());
			values.put(UserColumns.ISAUTOLOGON, userInfo.getAutoLogin());
			values.put(UserColumns.SERVERID, userInfo.getServerid());

			id = db.insert(UserColumns.TABLENAME, null, values);
			db.close();
		}
		else {

			// updateUserTable matches on _id, so the found row's id must be copied in first, or
			// the update would target whatever id userInfo carried.
			userInfo.setId(info.getId());
			updateUserTable(userInfo);
			// Returns the row id, not the update count.
			id = info.getId();
		}

		return id;

	}

	/**
	 * 根据用户名查询user表
	 * 
	 * @param userName
	 */
	public UserInfo queryUserTable(String userName) {
		// Matches the name on every server. If several rows match, the loop keeps overwriting info
		// and returns the last one; it returns null when none match.
		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		UserInfo info = null;

		Cursor cursor = db.query(UserColumns.TABLENAME, userAllColumns, UserColumns.USERNAME + "=?",
				new String[] { userName }, null, null, null);

		while (cursor.moveToNext()) {
			info = new UserInfo();
			info.setId(cursor.getLong(cursor.getColumnIndex(UserColumns._ID)));
			info.setUsername(cursor.getString(cursor.getColumnIndex(UserColumns.USERNAME)));
			info.setPassword(cursor.getString(cursor.getColumnIndex(UserColumns.PASSWORD)));
			info.setRememberPasswd(cursor.getInt(cursor.getColumnIndex(UserColumns.ISREMEMBERPWD)) == 1);
			info.setAutoLogin(cursor.getInt(cursor.getColumnIndex(UserColumns.ISAUTOLOGON)) == 1);

		}
		cursor.close();
		db.close();
		return info;
	}

	/**
	 * 根据用户名和服务器ID查询user表
	 * 
	 * @param userName
	 * @param serverid
	 */
	public UserInfo queryUserTable(String userName, long serverid) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		UserInfo info = null;

		// serverid is turned into text because selection arguments are strings. Returns null when
		// no row has both this name and this serverid.
		Cursor cursor = db.query(UserColumns.TABLENAME, userAllColumns, UserColumns.USERNAME + "=? and "
				+ UserColumns.SERVERID + "=?", new String[] { userName, serverid + "" }, null,
				null, null);

		while (cursor.moveToNext()) {
			info = new UserInfo();
			info.setId(cursor.getLong(cursor.getColumnIndex(UserColumns._ID)));
			info.setUsername(cursor.getString(cursor.getColumnIndex(UserColumns.USERNAME)));
			info.setPassword(cursor.getString(cursor.getColumnIndex(UserColumns.PASSWORD)));
			info.setRememberPasswd(cursor.getInt(cursor.getColumnIndex(UserColumns.ISREMEMBERPWD)) == 1);
			info.setAutoLogin(cursor.getInt(cursor.getColumnIndex(UserColumns.ISAUTOLOGON)) == 1);

		}
		cursor.close();
		db.close();
		return info;
	}

	/**
	 * 查询所有user表
	 */
	public ArrayList<UserInfo> queryAllUserTable() {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Implicit inner join of user and server on user.serverid = server._id, with each table
		// aliased to its own name. Rows whose serverid has no matching server never appear.
		String sqlQuery = "select distinct " + UserColumns.TABLENAME + "." + UserColumns._ID + ","
				+ UserColumns.TABLENAME + "." + UserColumns.USERNAME + "," + UserColumns.TABLENAME
				+ "." + UserColumns.PASSWORD + "," + UserColumns.TABLENAME + "."
				+ UserColumns.ISREMEMBERPWD + "," + UserColumns.TABLENAME + "."
				+ UserColumns.ISAUTOLOGON + "," + ServerColumns.TABLENAME + "." + ServerColumns._ID
				+ "," + ServerColumns.TABLENAME + "." + ServerColumns.DOMAIN + ","
				+ ServerColumns.TABLENAME + "." + ServerColumns.PORT + ","
				+ ServerColumns.TABLENAME + "." + ServerColumns.COLOR + ","
				+ ServerColumns.TABLENAME + "." + ServerColumns.WIDTH + ","
				+ ServerColumns.TABLENAME + "." + ServerColumns.HEIGHT + " from "
				+ UserColumns.TABLENAME + " " + UserColumns.TABLENAME + ","
				+ ServerColumns.TABLENAME + " " + ServerColumns.TABLENAME + "  where  "
				+ UserColumns.TABLENAME + "." + UserColumns.SERVERID + "= " + ServerColumns.TABLENAME
				+ "." + ServerColumns._ID;

		Cursor cursor = db.rawQuery(sqlQuery, null);
		UserInfo info = null;
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		while (cursor.moveToNext()) {
			info = new UserInfo();
			// 结果中有两列 _id，按位置读取：0 为 user._id，5 为 server._id
			info.setId(cursor.getLong(0));
			// Column names other than _id occur only once in the result, so looking them up by
			// name is unambiguous.
			info.setUsername(cursor.getString(cursor.getColumnIndex(UserColumns.USERNAME)));
			info.setPassword(cursor.getString(cursor.getColumnIndex(UserColumns.PASSWORD)));
			info.setRememberPasswd(cursor.getInt(cursor.getColumnIndex(UserColumns.ISREMEMBERPWD)) == 1);
			info.setAutoLogin(cursor.getInt(cursor.getColumnIndex(UserColumns.ISAUTOLOGON)) == 1);

			// Domain and port come from the joined server row.
			info.setServer(cursor.getString(cursor.getColumnIndex(ServerColumns.DOMAIN)));
			info.setPort(cursor.getInt(cursor.getColumnIndex(ServerColumns.PORT)));
			// Equal to user.serverid because of the join condition.
			info.setServerid(cursor.getLong(5));

			users.add(info);
		}
		cursor.close();
		db.close();
		// Empty, not null, when no user joins to a server.
		return users;
	}

	/**
	 * 根据用户ID更新user表
	 * 
	 * @param userInfo
	 * @return 更新的行数
	 */
	public int updateUserTable(UserInfo userInfo) {

		// Overwrites all five data columns of the row whose _id equals userInfo.getId(), and
		// returns 0 when no row has that id.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		int result = -1;

		ContentValues values = new ContentValues();
		values.put(UserColumns.USERNAME, userInfo.getUsername());
		values.put(UserColumns.PASSWORD, userInfo.getPassword());
		values.put(UserColumns.ISREMEMBERPWD, userInfo.getRememberPasswd());
		values.put(UserColumns.ISAUTOLOGON, userInfo.getAutoLogin());
		values.put(UserColumns.SERVERID, userInfo.getServerid());
		result = db.update(UserColumns.TABLENAME, values, UserColumns._ID + "=?",
				new String[] { userInfo.getId() + "" });

		db.close();

		return result;
	}

	/**
	 * 根据用户ID删除数据
	 * 
	 * @param userInfo
	 * @return 删除的行数
	 */
	public int deleteUser(UserInfo userInfo) {

		// Deletes by _id only, so the name and server fields of userInfo are ignored.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		int result = db.delete(UserColumns.TABLENAME, UserColumns._ID + "=?",
				new String[] { userInfo.getId() + "" });

		db.close();

		return result;
	}

	public int deleteUser(String userName, long serverId) {

		// Removes every row with this name and server id, returning how many were deleted, or 0 if
		// none.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		int result = db.delete(UserColumns.TABLENAME, UserColumns.USERNAME + "=? AND "
				+ UserColumns.SERVERID + "=?", new String[] { userName, serverId + "" });

		db.close();

		return result;
	}

	/********************** User表 模块结束 ************************/

	/********************** Server表 模块 ************************/

	/**
	 * 插入server表，域名已存在则返回已有ID
	 * 
	 * @param serverInfo
	 * @return 行ID
	 */
	public long insertIntoServerTable(ServerInfo serverInfo) {
		// Returns the new row id, -1 if insert fails, or the existing id when the domain is
		// already stored.
		long id = 0;// 记录行ID

		// 判断数据是否存在:判断域名是否存在
		ServerInfo info = queryServerTable(serverInfo.getDomain());
		// Deduplicates on domain alone: an existing row is reused as it is, even if port, colour
		// or size differ, and is not updated.
		if (info == null) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(ServerColumns.DOMAIN, serverInfo.getDomain());
			values.put(ServerColumns.PORT, serverInfo.getPort());

			// A colour of 0 is stored as 16, so a ServerInfo with color 0 gives 16 in the row, and
			// any other value is stored unchanged.
			if (serverInfo.getColor() == 0) {
				values.put(ServerColumns.COLOR, 16);
			}
			else {
				values.put(ServerColumns.COLOR, serverInfo.getColor());
			}

			values.put(ServerColumns.WIDTH, serverInfo.getWidth());
			values.put(ServerColumns.HEIGHT, serverInfo.getHeight());
			id = db.insert(ServerColumns.TABLENAME, null, values);
			db.close();
		}
		else {
			id = info.getId();
		}
		return id;

	}

	/**
	 * 根据SERVER的实例ID查询
	 * 
	 * @param id 实例ID
	 */
	public ServerInfo queryServerTable(int id) {
		// Unlike the domain overload, this creates the result before querying. A missing id
		// therefore returns a ServerInfo with nothing set by this method rather than null, and
		// callers cannot test for null to detect absence.
		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		ServerInfo info = new ServerInfo();
		Cursor cursor = db.query(ServerColumns.TABLENAME, serverAllColumns, ServerColumns._ID + "=?",
				new String[] { id + "" }, null, null, null);

		while (cursor.moveToNext()) {
			info.setId(cursor.getLong(cursor.getColumnIndex(ServerColumns._ID)));
			info.setDomain(cursor.getString(cursor.getColumnIndex(ServerColumns.DOMAIN)));
			info.setPort(cursor.getInt(cursor.getColumnIndex(ServerColumns.PORT)));
			info.setWidth(cursor.getInt(cursor.getColumnIndex(ServerColumns.WIDTH)));
			info.setHeight(cursor.getInt(cursor.getColumnIndex(ServerColumns.HEIGHT)));

		}
		cursor.close();
		db.close();
		return info;
	}

	/**
	 * 根据SERVER的域名查询
	 * 
	 * @param domain 域名
	 */
	public ServerInfo queryServerTable(String domain) {
		// Returns null when the domain is absent; with several matches, the last row read wins.
		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		ServerInfo info = null;

		Cursor cursor = db.query(ServerColumns.TABLENAME, serverAllColumns, ServerColumns.DOMAIN
				+ "=?", new String[] { domain }, null, null, null);

		while (cursor.moveToNext()) {
			info = new ServerInfo();
			info.setId(cursor.getLong(cursor.getColumnIndex(ServerColumns._ID)));
			info.setDomain(cursor.getString(cursor.getColumnIndex(ServerColumns.DOMAIN)));
			info.setPort(cursor.getInt(cursor.getColumnIndex(ServerColumns.PORT)));
			info.setWidth(cursor.getInt(cursor.getColumnIndex(ServerColumns.WIDTH)));
			info.setHeight(cursor.getInt(cursor.getColumnIndex(ServerColumns.HEIGHT)));
		}
		cursor.close();
		db.close();
		return info;
	}

	/**
	 * 根据ID更新server表的域名和端口
	 * 
	 * @param info
	 * @return 更新的行数
	 */
	public long updateServerTable(ServerInfo info) {

		// Only domain and port are written, so colour, width and height keep their stored values.
		// Returns the number of rows changed, or 0 for an unknown id.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		long result = -1;

		ContentValues values = new ContentValues();
		
		values.put(ServerColumns.DOMAIN, info.getDomain());
		values.put(ServerColumns.PORT, info.getPort());

		result = db.update(ServerColumns.TABLENAME, values, ServerColumns._ID + "=?",
				new String[] { info.getId() + "" });

		db.close();

		return result;
	}

	/**
	 * 根据ID删除数据
	 * 
	 * @param info
	 * @return 删除的行数
	 */
	public int deleteServer(ServerInfo info) {

		// User rows pointing at this id are not removed, and queryAllUserTable stops listing them
		// because the join no longer matches.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		int result = db.delete(ServerColumns.TABLENAME, ServerColumns._ID + "=?",
				new String[] { info.getId() + "" });

		db.close();

		return result;
	}

	/********************** Server表 模块结束 ************************/
}
