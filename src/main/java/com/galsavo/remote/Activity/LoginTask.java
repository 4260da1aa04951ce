/*
 * Coordinates the login flow of a remote client: each public step starts a TaskThread, files it in
 * a map keyed by the thread id string and returns that id to the caller. Worker threads report
 * back through finishTask, which drops cancelled tasks and otherwise posts a message to mhandler.
 * handleMessage then turns the step code and result state into one LoginListener call on the
 * handler's thread. The singleton remembers the last connected server and port, so login
 * reconnects only when they change. getInstance must run first, and cancel only marks ids while
 * the worker runs to completion.
 */
package com.galsavo.remote.Activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.net.BaseVerifyUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_CONNECT;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_GETAPPLIST;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_LOGIN;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_REQUEST_CODE;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_SUBMIT_CODE;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_LOGOUT;
import static com.galsavo.remote.utils.net.ConnConstantValue.CONNECT_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.VERIFY_EXCEPTION;

public class LoginTask implements TaskThread.TaskListener {
    /**
     * Created by the first getInstance call; later calls return it unchanged and ignore their
     * arguments.
     */
    private static LoginTask mInstance;
    private LoginListener mLoginListener;
    /**
     * Pending tasks keyed by the decimal string of the worker thread's id; the same id is the long
     * returned to callers and passed to cancel.
     */
    private HashMap<String, TaskThread> mTasksLogin;
    private HashMap<String, TaskThread> mTasksRequest;
    /**
     * Holds both submit-code and app-list tasks, so finishTask looks up both step codes in this
     * one map.
     */
    private HashMap<String, TaskThread> mTasksSubmit;
    private HashMap<String, TaskThread> mTaskLogout;
    /**
     * Ids of cancelled tasks, with key and value both the id string; an entry lasts until that
     * task's finishTask consumes it, which suppresses the task's message.
     */
    private HashMap<String, String> mCancel;

    /**
     * Filled only by pushRequest; each entry maps requestId to the id cast to int and requesteType
     * to the given type.
     */
    private ArrayList<HashMap<String, Integer>> mRequests;

    /**
     * Server and port of the last successful connect, recorded by connectSuccess; login compares
     * against them to decide whether to reconnect.
     */
    private String ip = null;
    private int port = 0;
    private Looper mLooper;

    private Class<? extends BaseVerifyUtil> mVerifyClass = null;
    /**
     * One instance handed to every TaskThread this class starts; it stays null if reflective
     * construction in getInstance fails.
     */
    private BaseVerifyUtil mVerifyUtil = null;
    private SettingInfo settingInfo;
    private Class<?> appList;

    private LoginTask(LoginListener listener, Class<? extends BaseVerifyUtil> cls) {
        mLoginListener = listener;
    }

    /**
     * verifyClass needs a public no-argument constructor; any reflective failure is printed and
     * leaves mVerifyUtil null. appList is later passed to submit and app-list threads.
     */
    public static <T> LoginTask getInstance(LoginListener listener, Class<? extends BaseVerifyUtil> verifyClass, Class<T> appList) {
        if (mInstance == null) {
            mInstance = new LoginTask(listener, verifyClass);
            mInstance.mTasksLogin = new HashMap<String, TaskThread>();
            mInstance.mTasksRequest = new HashMap<String, TaskThread>();
            mInstance.mTasksSubmit = new HashMap<String, TaskThread>();
            mInstance.mTasksLogin = new HashMap<String, TaskThread>();
            mInstance.mTaskLogout = new HashMap<String, TaskThread>();
            mInstance.mCancel = new HashMap<String, String>();
            mInstance.mRequests = new ArrayList<HashMap<String, Integer>>();
            mInstance.appList = appList;
            mInstance.settingInfo = SettingInfo.getInstance();

            mInstance.mVerifyClass = verifyClass;
            try {
                mInstance.mVerifyUtil = verifyClass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return mInstance;
    }

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that first calls
     * getInstance, and listener callbacks run there rather than on worker threads. Each message's
     * what is the step code and its arg1 the result state.
     */
    private Handler mhandler = new Handler() {
        LoginEvent loginEvent;

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case COMMAND_LOGIN:
                    // For login, arg1 0 calls loginSuccess, 3 calls smsEnable, and any other
                    // value, including CONNECT_FAILED from a failed connect, goes to loginFailed.
                    if (msg.arg1 == 0) {
                        mLoginListener.loginSuccess();
                    } else if (msg.arg1 == 3) {
                        mLoginListener.smsEnable();
                    } else {
                        mLoginListener.loginFailed(msg.arg1);
                    }
                    break;
                case COMMAND_REQUEST_CODE:
                    if (msg.arg1 == 0) {
                        mLoginListener.requestSuccess();
                    } else {
                        mLoginListener.requestFailed(msg.arg1);
                    }
                    break;
                case COMMAND_SUBMIT_CODE:

                    if (msg.arg1 == 0) {
                        mLoginListener.submitCodeSuccess();
                    } else {
                        mLoginListener.submitCodeFailed(msg.arg1);
                    }
                    break;
                case COMMAND_LOGOUT:
                    if (msg.arg1 == 0) {
                        mLoginListener.logoutSuccess();
                    } else {
                        mLoginListener.logoutFailed(msg.arg1);
                    }
                    break;
                case COMMAND_GETAPPLIST:
                    if (msg.arg1 == 0) {
                        mLoginListener.getAppListSuccess();
                    } else {
                        mLoginListener.getAppListFailed(msg.arg1);
                    }
                    break;

                // Reached only by a VERIFY_EXCEPTION message; the event's type and code come from
                // the message before the listener receives it.
                case VERIFY_EXCEPTION:
                    loginEvent.mType = VERIFY_EXCEPTION;
                    loginEvent.mCode = msg.arg1;
                    mLoginListener.handleException(loginEvent);
                    break;
            }
        }
    };

    /**
     * Connects first when no server is remembered, the server or port differs from the remembered
     * one, or si has port 0. The returned thread id is the handle that cancel() takes.
     */
    public synchronized long login(SettingInfo si) {
        // Example: after a connect to server s1 on port 8000, a SettingInfo with s1 and 8000 skips
        // the connect, while port 8001 or port 0 starts a connect-then-login thread. The connect
        // itself reads host and port from the SettingInfo singleton, not from si.
        if (ip == null || !si.getServer().equals(ip) || si.getPort() != port || si.getPort() == 0) {
            // connect first, then log in
            TaskThread thread = new TaskThread(mVerifyUtil, this, COMMAND_CONNECT | COMMAND_LOGIN);
            // The thread is registered before start(), so finishTask, which runs on that thread
            // under the same lock, can find it in the map.
            mTasksLogin.put(thread.getId() + "", thread);
            thread.start();
            return thread.getId();
        } else {
            TaskThread thread = new TaskThread(mVerifyUtil, this, COMMAND_LOGIN);
            mTasksLogin.put(thread.getId() + "", thread);
            thread.start();
            return thread.getId();

        }
    }

    /**
     * Same pattern as login: register under the id string, start, and return the id for cancel.
     */
    public synchronized long requestCode() {
        TaskThread thread = new TaskThread(mVerifyUtil, this, COMMAND_REQUEST_CODE);
        mTasksRequest.put(thread.getId() + "", thread);
        thread.start();
        return thread.getId();
    }

    /**
     * The code and the appList class reach the thread through TaskInfo; on an accepted code the
     * thread also fetches the app list.
     */
    public synchronized long subMit(String code) {
        TaskThread thread = new TaskThread(mVerifyUtil, this, COMMAND_SUBMIT_CODE, appList, code);
        mTasksSubmit.put(thread.getId() + "", thread);
        thread.start();
        return thread.getId();
    }

    /**
     * Filed in mTasksSubmit next to submit tasks; the null code is not used by this step.
     */
    public synchronized long getApplist() {
        TaskThread thread = new TaskThread(mVerifyUtil, this, COMMAND_GETAPPLIST, appList, null);
        mTasksSubmit.put(thread.getId() + "", thread);
        thread.start();
        return thread.getId();
    }

    public synchronized long logout() {
        TaskThread thread = new TaskThread(mVerifyUtil, this, COMMAND_LOGOUT);
        mTaskLogout.put(thread.getId() + "", thread);
        thread.start();
        return thread.getId();
    }


    /**
     * Searches the login, request, submit and logout maps in that order. A found task is not
     * stopped; its id is only marked in mCancel, so its result is dropped when finishTask runs. An
     * unknown id changes nothing.
     */
    public synchronized void cancel(long id) {
        TaskThread thread = null;
        if (!mTasksLogin.isEmpty()) {
            thread = mTasksLogin.get(id + "");
        }
        if (thread == null && !mTasksRequest.isEmpty()) {
            thread = mTasksRequest.get(id + "");
        }
        if (thread == null && !mTasksSubmit.isEmpty()) {
            thread = mTasksSubmit.get(id + "");
        }
        if (thread == null && !mTaskLogout.isEmpty()) {
            thread = mTaskLogout.get(id + "");
        }

        if (thread != null) {
            mCancel.put(id + "", id + "");
            // getRequestType already masks off the high bits, so a connect-then-login thread
            // compares as plain COMMAND_LOGIN.
            int type = thread.getRequestType();
            if (type != COMMAND_CONNECT) {
                switch (type) {
                    case COMMAND_LOGIN:
                        mTasksLogin.size();
                        // cancel every other pending login as well
                        Set<String> keyset = mTasksLogin.keySet();
                        for (String k : keyset) {
                            if (!k.equals(id + "")) {
                                mCancel.put(k, k);
                            }
                        }
                }
            }
            return;
        }

    }

    /**
     * Records an id and type in mRequests; the long id is narrowed to int.
     */
    public void pushRequest(long threadId, int type) {
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        hashMap.put("requestId", (int) threadId);
        hashMap.put("requesteType", type);
        mRequests.add(hashMap);
    }

    /**
     * Runs on the worker thread. If the finished task is marked in mCancel, the mark is removed
     * and no message is sent. Otherwise its state is posted under its step code. For the five step
     * codes the task is then removed from its map.
     */
    @Override
    public synchronized void finishTask(TaskInfo info) {
        // Runs on the worker thread under this object's lock, so it cannot interleave with login,
        // cancel or the other synchronized starters.
        long threadId = info.getThreadId();
        TaskThread taskThread = null;
        // First pass: fetch the registered thread and, if its id is marked cancelled, consume the
        // mark and clear taskThread so no message is posted.
        switch (info.getRequestType()) {
            case COMMAND_LOGIN:
                taskThread = mTasksLogin.get(info.getThreadId() + "");
                if (!mCancel.isEmpty()) {
                    String cancelId = mCancel.get(info.getThreadId() + "");
                    if (cancelId != null) {
                        mCancel.remove(threadId + "");
                        taskThread = null;
                    }
                }
                break;
            case COMMAND_REQUEST_CODE:
                taskThread = mTasksRequest.get(info.getThreadId() + "");
                if (!mCancel.isEmpty()) {
                    String cancelId = mCancel.get(threadId + "");
                    if (cancelId != null) {
                        mCancel.remove(threadId + "");
                        taskThread = null;
                    }
                }
                break;
            case COMMAND_SUBMIT_CODE:
            case COMMAND_GETAPPLIST:
                taskThread = mTasksSubmit.get(threadId + "");
                if (!mCancel.isEmpty()) {
                    String cancelId = mCancel.get(threadId + "");
                    if (cancelId != null) {
                        mCancel.remove(threadId + "");
                        taskThread = null;
                    }
                }
                break;

            case COMMAND_LOGOUT:
                taskThread = mTaskLogout.get(threadId + "");
                if (!mCancel.isEmpty()) {
                    String cancelId = mCancel.get(threadId + "");
                    if (cancelId != null) {
                        mCancel.remove(threadId + "");
                        taskThread = null;
                    }
                }
            default:
                break;
        }

        // A non-null taskThread means the task was registered and not cancelled; the step code
        // becomes the message's what and the result state its arg1.
        if (taskThread != null) {
            Message message;
            switch (info.getRequestType()) {
                case COMMAND_LOGIN:
                case COMMAND_REQUEST_CODE:
                case COMMAND_SUBMIT_CODE:
                case COMMAND_LOGOUT:
                case COMMAND_GETAPPLIST:
                    message = mhandler.obtainMessage(info.getRequestType());
                    message.arg1 = info.getState();
                    mhandler.sendMessage(message);
                    break;
                default:
                    message = mhandler.obtainMessage(VERIFY_EXCEPTION);
                    message.arg1 = info.getState();
                    mhandler.sendMessage(message);
                    break;
            }
        }

        // Second pass: the task leaves its map whether it was reported or cancelled, so a later
        // cancel of the same id finds nothing.
        switch (info.getRequestType()) {
            case COMMAND_LOGIN:
                mTasksLogin.remove(info.getThreadId() + "");
                break;
            case COMMAND_REQUEST_CODE:
                taskThread = mTasksRequest.remove(info.getThreadId() + "");
                break;
            case COMMAND_SUBMIT_CODE:
            case COMMAND_GETAPPLIST:
                taskThread = mTasksSubmit.remove(info.getThreadId() + "");
                break;
            case COMMAND_LOGOUT:
                taskThread = mTaskLogout.remove(info.getThreadId() + "");
                break;
        }


    }

    /**
     * Called from the worker thread after a successful connect; it stores the SettingInfo
     * singleton's server and port so the next login with the same values skips the connect.
     */
    @Override
    public void connectSuccess() {
        ip = settingInfo.getServer();
        port = settingInfo.getPort();
    }

    @Override
    public void connectFailed() {
        // A failed connect is reported as a login failure with code CONNECT_FAILED.
        Message message = mhandler.obtainMessage(COMMAND_LOGIN);
        message.arg1 = CONNECT_FAILED;
        mhandler.sendMessage(message);
    }

    public void cancelBeforeRequest(long t, int type) {
        switch (type) {

            default:
                break;
        }
    }

    /**
     * Callbacks are delivered through mhandler; each failure method receives the result state
     * reported by the task.
     */
    interface LoginListener {
        void requestSuccess();

        void requestFailed(int code);

        void loginSuccess();

        void loginFailed(int code);

        void submitCodeSuccess();

        void submitCodeFailed(int code);

        void getAppListSuccess();

        void getAppListFailed(int code);

        void logoutSuccess();

        void logoutFailed(int code);

        void handleException(LoginEvent event);

        void smsEnable();
    }
}
