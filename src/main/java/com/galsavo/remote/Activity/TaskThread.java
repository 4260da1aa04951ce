/*
 * Runs one verification step on its own thread and reports the outcome to a TaskListener. The
 * request type's low 16 bits pick the step: login, request code, submit code, logout or app list.
 * A COMMAND_CONNECT in the high bits makes run connect first, and a successful connect calls
 * connectSuccess before the step. run stores its thread id, the step's result code and the masked
 * type in a TaskInfo and passes it to finishTask. Server, port and account details come from the
 * SettingInfo singleton and are read when run executes.
 */
package com.galsavo.remote.Activity;

import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.net.BaseVerifyUtil;
import com.galsavo.remote.utils.net.VerifyParams;

import static com.galsavo.remote.utils.net.ConnConstantValue.APPLIST_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.APPLIST_SUCCESS;
import static com.galsavo.remote.utils.net.ConnConstantValue.CODE_CHECK_SUCCESS;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_CONNECT;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_GETAPPLIST;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_LOGIN;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_REQUEST_CODE;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_SUBMIT_CODE;
import static com.galsavo.remote.utils.net.ConnConstantValue.COMMAND_LOGOUT;
import static com.galsavo.remote.utils.net.ConnConstantValue.CONNECT_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.INVALID_VALUE;
import static com.galsavo.remote.utils.net.ConnConstantValue.LOGOUT_SUCCESS;

/**
 * 继承Thread实现异步调用，结果传递给TaskListener处理
 */
public class TaskThread extends Thread {
    /**
     * Supplied by the caller and given to every thread started from the same LoginTask; connect()
     * swaps in a fresh instance of the same class.
     */
    private BaseVerifyUtil mVerifyUtil = null;
    private boolean mVerifyUtilInited = false;
    private SettingInfo settingInfo;
    /**
     * Carries both the input (type, code, app list class) and the output (thread id, state) of
     * this task to the listener.
     */
    private final TaskInfo mTaskInfo;
    private TaskListener mTaskListener;
    private Class<?> mVerifyClass;
    private String code;
    private Class<?> appList;

    /**
     * The request type may carry COMMAND_CONNECT in its high bits to request a connect before the
     * step.
     */
    public TaskThread(BaseVerifyUtil verifyUtil, TaskListener taskListener, int requestType) {
        mVerifyUtil = verifyUtil;
        mTaskInfo = new TaskInfo();
        mTaskInfo.setRequestType(requestType);
        settingInfo = SettingInfo.getInstance();
        mTaskListener = taskListener;
    }

    /**
     * Used for submit-code and app-list steps: the code goes into TaskInfo for the submit step,
     * and cls is kept both there and in appList for run's app list fetch.
     */
    public TaskThread(BaseVerifyUtil verifyUtil, TaskListener taskListener, int requestType, Class<?> cls, String code) {
        mVerifyUtil = verifyUtil;
        mTaskInfo = new TaskInfo();
        mTaskInfo.setRequestType(requestType);
        mTaskInfo.setCode(code);
        settingInfo = SettingInfo.getInstance();
        mTaskListener = taskListener;
        mTaskInfo.setAppList(cls);
        appList = cls;
    }

    /**
     * Returns only the low 16 bits, so COMMAND_CONNECT | COMMAND_LOGIN yields COMMAND_LOGIN.
     */
    public int getRequestType() {
        return mTaskInfo.getRequestType() & 0xffff;
    }

    /**
     * Creates a new instance of the verifier's class through its no-argument constructor and
     * connects it to the SettingInfo server and port; the connect result is discarded, and a
     * reflective failure only prints a stack trace.
     */
    public void connect() {
        try {
            mVerifyUtil = mVerifyUtil.getClass().newInstance();
            mVerifyUtil.connect(settingInfo.getServer(),
                    settingInfo.getPort());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        // The id is set inside run(); it matches the getId() key the caller stored before
        // start().
        mTaskInfo.setThreadId(getId());
        int ret = 0;
        // high bits of the request type ask for a connect before the step itself
        if ((mTaskInfo.getRequestType() & 0xffff0000) == COMMAND_CONNECT) {
            ret = mVerifyUtil.connect(settingInfo.getServer(), settingInfo.getPort());
            // On CONNECT_FAILED the task finishes at once as a failed step.
            if (ret == CONNECT_FAILED) {
                mTaskInfo.setRequestType(0xffff & mTaskInfo.getRequestType());
                mTaskInfo.setState(ret);
                mTaskListener.finishTask(mTaskInfo);
                return;
            } else {
                mTaskListener.connectSuccess();
            }
        } else {
            // ret keeps INVALID_VALUE, or the connect result after a connect, only when the step
            // code matches no case below.
            ret = INVALID_VALUE;
        }

        switch (mTaskInfo.getRequestType() & 0xffff) {

            case COMMAND_LOGIN:
                ret = mVerifyUtil.login(settingInfo.getUsername(), settingInfo.getPassword());
                break;
            case COMMAND_REQUEST_CODE:
                ret = mVerifyUtil.requestCode();
                break;
            case COMMAND_SUBMIT_CODE:
                ret = mVerifyUtil.submitCheckCode(mTaskInfo.getCode());
                // An accepted code is followed at once by an app list fetch. The result is
                // reported as APPLIST_SUCCESS if VerifyParams.appList is set, otherwise
                // APPLIST_FAILED.
                if (ret == CODE_CHECK_SUCCESS) {
                    mVerifyUtil.getAppList(appList);
                    if (VerifyParams.appList != null) {
                        ret = APPLIST_SUCCESS;
                    } else {
                        ret = APPLIST_FAILED;
                    }
                }
                break;
            case COMMAND_LOGOUT:
                // logout returns a boolean, which maps to LOGOUT_SUCCESS or the fixed failure code
                // 67082.
                boolean isOk = mVerifyUtil.logout(settingInfo.getUsername());
                if (isOk) ret = LOGOUT_SUCCESS;
                else ret = 67082;
                break;
            case COMMAND_GETAPPLIST:
                // Success is reported as 0 here, unlike the APPLIST_SUCCESS used after a submitted
                // code.
                ret = mVerifyUtil.getAppList(appList) != null ? 0 : APPLIST_FAILED;
                break;
            default:
                break;
        }
        // The high bits are stripped before reporting so LoginTask's switches see the bare step
        // code; for example, a connect-then-login task reports as COMMAND_LOGIN.
        mTaskInfo.setRequestType(0xffff & mTaskInfo.getRequestType());
        mTaskInfo.setState(ret);
        mTaskListener.finishTask(mTaskInfo);
    }

    /**
     * Implemented by LoginTask; finishTask and connectSuccess are called on this worker thread,
     * not on the caller's.
     */
    interface TaskListener {
        /**
         * 完成登陆线程的回调，具体状态值的判断由后续逻辑判断
         */
        void finishTask(TaskInfo taskInfo);

        /**
         * 连接成功回调
         */
        void connectSuccess();

        /**
         * 连接失败回调
         */
        void connectFailed();
    }
}
