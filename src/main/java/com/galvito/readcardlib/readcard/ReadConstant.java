/*
 * Holds the action strings shared with the reader service app and the status codes that app
 * reports. ReadCardUtil listens for the broadcast actions and sends the command actions as service
 * intents. Each status has a text name paired with the integer passed as state in a warning
 * broadcast.
 */
package com.galvito.readcardlib.readcard;

public class ReadConstant {
    /**
     *  读卡服务action
     */
    public static String READ_SUCCEED_ACTION = "cybertech.intent.action.READ_IDCARD_SUCCEED";
    public static String READ_WARN_ACTION = "cybertech.intent.action.READ_IDCARD_WARN";
    public static String SERVICE_START_ACTION = "com.cybertech.idcard";

    /**
     *  读卡服务指令
     */
    public static final String STOP_SERVICE = "cybertech.intent.STOP_READCARD";
    //读身份证信息
    public static final String READ_CARD_INFO_ACTION = "cybertech.intent.START_READCARD";
    //停止读卡
    public static final String READ_STOP_ACTION = "cybertech.intent.STOP_READCARD";
    //读卡号（只返回卡号）
    public static final String READ_CARD_ID_ACTION = "cybertech.intent.READ_DIN";
    //读身份证+卡号（返回身份信息和卡号）
    public static final String READ_CARD_INFO_AND_ID_ACTION = "cybertech.intent.READ_CARD_ALL_MESSAGE";

    /**
     *  读卡服务抛出状态和字符串描述
     */
    public static final String INIT_FAILURE = "init_failure";
    //-1，硬件初始化错误
    public static final int init_failure = -1;

    public static final String AUTHORIZATION_FAILURE = "authorization_failure";
    //-17，读卡器没有授权
    public static final int authorization_failure = -17;

    public static final String DATA_COMMUNICATION_ERROR = "data_communication_error";
    //-18，读卡时，与读卡器之间数据通信错误
    public static final int data_communication_error = -18;

    public static final String POWER_OFF = "power_off";
    //-5，启动命令时，读卡器未接通电源
    public static final int power_off = -5;

    /**
     * Of these codes, ReadCardUtil restarts continuous reading only for -7 and -16.
     */
    public static final String READCARD_TIMEOUT = "readcard_timeout";
    //-16，读卡超时状态码
    public static final int readcard_timeout = -16;

    public static final String NOT_FOUND_CARD = "not_found_card";
    //-7，未找到卡片状态码
    public static final int not_found_card = -7;

    /**
     * This pair never comes from the service; ReadCardUtil reports it itself when its 7-second
     * watchdog fires.
     */
    public static final String TIMEOUT_NO_ACK = "timeout_no_ack";
    //-1000，读卡模块响应超时状态码
    public static final int timeout_no_ack = -1000;
}
