/*
 * Reports an app version change to the server by POSTing device, user and old/new version details
 * to the version-history endpoint. The two-argument overload looks up the installed version name
 * and passes it on. The three-argument overload builds a signed NetParams body and sends it with
 * the shared cookie store, ignoring the response.
 */
package com.dralavia.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dralavia.MainApplication;
import com.dralavia.common.AppHelper;
import com.dralavia.common.HttpCookieStore;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.UUID;

public class InstallUpgrade {

    /**
     * Falls back to "1.0" as the old version when the package manager cannot find this package.
     */
    public static void appInstallUpgrade(String newver, String loginName){
        String oldver = "1.0";
        try {
            PackageInfo info = MainApplication.getInstance().getPackageManager().getPackageInfo(MainApplication.getInstance().getPackageName(), 0);
            oldver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }

        appInstallUpgrade(oldver, newver, loginName);
    }

    /**
     * The oldver, newver and loginName values are sent as given; none is checked for null here.
     */
    public static void appInstallUpgrade(String oldver, String newver, String loginName){
        NetParams params = new NetParams();
        params.addBodyParameter("apptype", "sxev");
        params.addBodyParameter("devtype", "android");
        params.addBodyParameter("sysver", android.os.Build.VERSION.RELEASE);
        params.addBodyParameter("devmodel", Build.MODEL);
        params.addBodyParameter("usrid", loginName);
        params.addBodyParameter("oldver", oldver);
        params.addBodyParameter("newver", newver);
        String ime = MainApplication.getInstance().getIME();
        // Without a device id a fresh random UUID is sent, so repeated calls report different
        // devid values. It also differs from the Device header that NetParams generated.
        if(StringUtils.isEmpty(ime)){
            params.addBodyParameter("devid", UUID.randomUUID().toString());
        }else{
            params.addBodyParameter("devid", ime);
        }
        params.addBodyParameter("source", UIHelper.getAppMetaData(MainApplication.getInstance(), "UMENG_CHANNEL"));

        HttpUtils http = new HttpUtils();
        http.configCookieStore(HttpCookieStore.cookieStore);
        // All four callbacks are empty, so success, progress and failure have no effect on the
        // caller.
        http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"f/app/version/addhis",params,new RequestCallBack<String>() {
            @Override
            public void onStart() { }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {}

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) { }

            @Override
            public void onFailure(HttpException error, String msg) { }
        });

    }
}
