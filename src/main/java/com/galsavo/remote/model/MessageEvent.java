/*
 * Carries one integer event code, such as the constants defined here, as a message object.
 */
package com.galsavo.remote.model;

public class MessageEvent {
	/**
	 * 登录异常消息
	 */
	public final static int EVENT_LOGIN_IN_OTHER = 10000001;

    /**
     * 销毁MainActivity消息事件
     */
    public final static int EVENT_ACTION_FINISH_MAINACTIVITY = 10000002;

	public MessageEvent(int event){
		this.event = event;
	}
	public int event;
}
