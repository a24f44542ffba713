/*
 * Registers the order SDK implementations at application start by assigning new instances to
 * static fields of PomInitializer. SDK callers reach these classes only after start has run.
 */
package kd.mmc.pom.mservice.appstart;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.mmc.pom.mservice.PomOrderSdkImpl;
import kd.mmc.pom.mservice.sdk.impl.OrderGenChildOrderSDKServiceImpl;
import kd.sdk.mmc.pom.PomInitializer;

/**
 * 生产订单模块启动初始化类
 */
public class PomAppStarter implements AppStarter, Service {

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void start() {
        PomInitializer.iPomOrderSdk = new PomOrderSdkImpl();
        PomInitializer.iOrderGenChildOrderSDKService = new OrderGenChildOrderSDKServiceImpl();
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return false;
    }
}
