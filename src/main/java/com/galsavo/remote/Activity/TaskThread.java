package com.galsavo.remote.Activity;

import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.net.BaseVerifyUtil;
import com.galsavo.remote.utils.net.VerifyParams;

/**
 * 继承Thread实现异步调用，结果传递给TaskListener处理
 */
public class TaskThread extends Thread {
    private BaseVerifyUtil mVerifyUtil = null;
    private boolean mVerifyUtilInited = false;
    private SettingInfo settingInfo;
    private final TaskInfo mTaskInfo;
    private TaskListener mTaskListener;
    private Class<?> mVerifyClass;
    private String code;
    private Class<?> appList;

    /**
     * The request type may carry 0x17000000 in its high bits to request a connect before the step.
     */
    public TaskThread(BaseVerifyUtil verfyUtil, TaskListener taskListener, int requestType) {
        mVerifyUtil = verfyUtil;
        mTaskInfo = new TaskInfo();
        mTaskInfo.setRequestType(requestType);
        settingInfo = SettingInfo.getInstance();
        mTaskListener = taskListener;
    }

    public TaskThread(BaseVerifyUtil verfyUtil, TaskListener taskListener, int requestType, Class<?> cls, String code) {
        mVerifyUtil = verfyUtil;
        mTaskInfo = new TaskInfo();
        mTaskInfo.setRequestType(requestType);
        mTaskInfo.setCode(code);
        settingInfo = SettingInfo.getInstance();
        mTaskListener = taskListener;
        mTaskInfo.setAppList(cls);
        appList = cls;
    }

    /**
     * Returns only the low 16 bits. For example, 385881857 yields 5889.
     */
    public int getRequestType() {
        return mTaskInfo.getRequestType() & 0xffff;
    }

    /**
     * Replaces the verify object with a fresh instance of the same class before connecting.
     * Reflection failures are printed and ignored.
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
        if ((mTaskInfo.getRequestType() & 0xffff0000) == 385875968) {
            ret = mVerifyUtil.connect(settingInfo.getServer(), settingInfo.getPort());
            // On 67080 the task finishes at once as a failed step.
            if (ret == 67080) {
                mTaskInfo.setRequestType(0xffff & mTaskInfo.getRequestType());
                mTaskInfo.setState(ret);
                mTaskListener.finishTask(mTaskInfo);
                return;
            } else {
                mTaskListener.connectSuccess();
            }
        } else {
            // This placeholder stays as the result only when the step code matches no case below.
            ret = -17476;
        }

        switch (mTaskInfo.getRequestType() & 0xffff) {

            case 5889:
                ret = mVerifyUtil.login(settingInfo.getUsername(), settingInfo.getPassword());
                break;
            case 5890:
                ret = mVerifyUtil.requestCode();
                break;
            case 5891:
                ret = mVerifyUtil.submitCheckCode(mTaskInfo.getCode());
                // An accepted code (67075) is followed at once by an app list fetch. The result is
                // reported as 67083 if VerifyParams.appList is set, otherwise 67084.
                if (ret == 67075) {
                    mVerifyUtil.getAppList(appList);
                    if (VerifyParams.appList != null) {
                        ret = 67083;
                    } else {
                        ret = 67084;
                    }
                }
                break;
            case 5892:
                boolean isOk = mVerifyUtil.logout(settingInfo.getUsername());
                if (isOk) ret = 67085;
                else ret = 67082;
                break;
            case 5893:
                ret = mVerifyUtil.getAppList(appList) != null ? 0 : 67084;
                break;
            default:
                break;
        }
        // Clears the connect flag so listeners switch on the plain step code.
        mTaskInfo.setRequestType(0xffff & mTaskInfo.getRequestType());
        mTaskInfo.setState(ret);
        mTaskListener.finishTask(mTaskInfo);
    }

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
