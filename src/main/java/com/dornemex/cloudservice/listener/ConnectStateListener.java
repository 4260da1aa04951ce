package com.dornemex.cloudservice.listener;

/**
 * 链接监听
 */

public interface ConnectStateListener {
    /**
     * 在其他设备上登陆
     */
    int STATE_LOGIN_IN_ELSEWHERE = 1;

    /**
     * 链接状态发生改变
     *
     * @param connState connState
     */
    void change(int connState);

}
