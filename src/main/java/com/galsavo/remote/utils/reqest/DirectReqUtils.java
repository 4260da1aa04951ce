package com.galsavo.remote.utils.reqest;

// 直接发送的命令
public class DirectReqUtils {

    // 直接发送的请求   指令头  然后追加正文
    public static byte[] getLogoutData(String login) {
        // 指令头
        byte[] header = {
                26, 00,  00,  00,    // 0
                12,  1,   0,   0,    // 4
                0,   0            };  // 8

        // 正文20个字节
        byte[] content = InnerReqUtils.getBodyData(login);

        // 指令头 + 正文
        return InnerReqUtils.addArray(header, content);
    }
}
