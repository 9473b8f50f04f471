/*
 * Application subclass that stores itself in a static field and, at startup, passes the server_ip
 * and server_port string resources to EasyHttpEngine.initConfig, so the server address comes from
 * resources.
 */
package cn.com.selmelin.android.app;

import android.app.Application;

import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.R;

/**
 * 应用入口：启动时按配置设置服务器地址
 */
public class InjectApplication extends Application {

    /**
     * Null until onCreate runs, then set once for the life of the process.
     */
    private static InjectApplication application;

    public static InjectApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        EasyHttpEngine.initConfig(getString(R.string.server_ip), getString(R.string.server_port));
    }
}
