/*
 * Holds the order SDK implementations that the module's app starter assigns at start-up.
 */
package kd.sdk.mmc.pom;

/**
 * 生产订单SDK实现持有类
 */
public class PomInitializer {

    /** 生产订单SDK实现 */
    public static IPomOrderSdk iPomOrderSdk;

    /** 子工单生成SDK实现 */
    public static IOrderGenChildOrderSDKService iOrderGenChildOrderSDKService;
}
