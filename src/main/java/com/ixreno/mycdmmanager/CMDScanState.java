package com.ixreno.mycdmmanager;

public enum CMDScanState {
    SUCCESS(0),          // 扫描成功，获得设备
    TIMEOUT(1),          // 扫描超时（系统选择器超时）
    USER_CANCEL(2),      // 用户主动取消

    //细分异常类型
    DEVICE_NULL(3),      // onActivityResult 拿到 device == null
    DATA_NULL(4),        // Intent data == null
    UNKNOWN_ERROR(5),     // 非常规错误（兜底）
    DOUBLE_TAP_EXIT(6),   // 用户快速点两次返回退出

    ;

    /**
     * An explicit numeric code. It matches the ordinal now but does not depend on declaration
     * order.
     */
    public final int code;

    CMDScanState(int code) {
        this.code = code;
    }
}
