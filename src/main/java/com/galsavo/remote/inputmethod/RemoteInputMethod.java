/*
 * Keeps a process-wide list of input methods whose first entry, id 0, stands for the local input
 * method, and tracks which entry is selected. addMethod appends methods reported by the server.
 * activeIM selects one entry by id and updates the local-method flag in ServerApp.
 * cleanInputMethod resets the list to the local entry alone.
 */
package com.galsavo.remote.inputmethod;

import android.util.Log;

import com.galsavo.remote.model.ServerApp;

import java.util.ArrayList;
import java.util.Observable;

public class RemoteInputMethod extends Observable {
	private static RemoteInputMethod single = null;
	private static ArrayList<RemoteMethodInfo> m_infoList = null;

	private static final String TAG = "RemoteInputMethod";

	// 静态工厂方法
	public static RemoteInputMethod getInstance() {
		if (single == null) {
			single = new RemoteInputMethod();
		}
		return single;
	}

	private RemoteInputMethod() {
		m_infoList = new ArrayList<RemoteMethodInfo>();
		RemoteMethodInfo info = new RemoteMethodInfo(0, "本地输入法",
				ServerApp.getEnable_local_im());
		m_infoList.add(info);
	}

	// 添加服务器返回的输入法信息；本地输入法开启时，新加入的输入法不设为选中状态，只保存在内存中。
	public void addMethod(int id, String name, int isCheck) {
		RemoteMethodInfo info = new RemoteMethodInfo(id, name, isCheck);
		// Duplicates, as decided by the list's equality check, are ignored. setChanged only marks
		// the change; observers hear of it when someone calls notifyObservers.
		int pos = m_infoList.indexOf(info);
		if (pos == -1) {
			Log.v(TAG, "addMethod");
			if ((1 == ServerApp.getEnable_local_im())
					&& (1 == info.getIsSelected())) {
				info.setIsSelected(0);
			}
			m_infoList.add(info);
			setChanged();
		}
	}

	public int getCount() {
		return m_infoList.size();
	}
	
	public RemoteMethodInfo getInfo(int pos){
		if (pos >= m_infoList.size()) {
			return null;
		}
		return m_infoList.get(pos);
	}
	
	// 清空列表，只重新加入本地输入法
	public void cleanInputMethod(){
		m_infoList.clear();
		this.setChanged();
		RemoteMethodInfo info = new RemoteMethodInfo(0, "本地输入法", ServerApp.getEnable_local_im());
		m_infoList.add(info);
	}
	
	public ArrayList<RemoteMethodInfo> getInfoList(){
		return m_infoList;
	}
	
	public void activeIM(int id){
		boolean isSelectedIm = false;
		
		for (RemoteMethodInfo methodInfo : m_infoList) {
			if (methodInfo.getId() == id) {
				methodInfo.setIsSelected(1);
				isSelectedIm = true;
			}else{
				methodInfo.setIsSelected(0);
			}
		}
		
		// For a nonzero id that matched an entry, the local flag is turned off. With no match, the
		// flag is turned back on and the local entry is selected instead. Id 0 selects the local
		// entry without touching the flag.
		if (id != 0) {
			if (isSelectedIm) {
				ServerApp.setEnable_local_im(0);
			}else{
				ServerApp.setEnable_local_im(1);
				// Relies on the local entry sitting at index 0, where the constructor and
				// cleanInputMethod put it.
				RemoteMethodInfo localInfo = getInfo(0); 
				localInfo.setIsSelected(1);	
			}
		}
	}
}
