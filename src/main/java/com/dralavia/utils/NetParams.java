/*
 * Request parameters that carry client headers plus a signature over those headers, so every
 * request built from this class is signed when constructed.
 */
package com.dralavia.utils;

import com.dralavia.MainApplication;
import com.dralavia.pay.wechat.MD5;
import com.lidroid.xutils.http.RequestParams;

import java.util.UUID;

public class NetParams extends RequestParams {

    public NetParams(){
        addHeader("Type", "android");
        // Seconds, not milliseconds: 1234567890 ms becomes 1234567.
        long timestamp = System.currentTimeMillis()/1000;
        addHeader("Timestamp", timestamp+"");
        String nonce = StringUtils.getRandomString(10);
        addHeader("Nonce", nonce);
        String device = MainApplication.getInstance().getIME();
        if(StringUtils.isEmpty(device)){
            device = UUID.randomUUID().toString();
        }
        addHeader("Device",device);
        String model = MainApplication.getInstance().getSystemModel();
        if(StringUtils.isEmpty(model)){
            model = "android phone";
        }
        addHeader("Model", model);

        // The signed string uses the exact values placed in the headers, in fixed order, e.g.
        // Type=android&Timestamp=1234567&Nonce=...&Device=...&Model=android phone; changing a
        // header value or order here without the other breaks the signature.
        StringBuffer all = new StringBuffer();
        all.append("Type=").append("android");
        all.append("&Timestamp=").append(timestamp);
        all.append("&Nonce=").append(nonce);
        all.append("&Device=").append(device);
        all.append("&Model=").append(model);
        String auth = MD5.getMessageDigest(all.toString().getBytes()).toUpperCase();

        addHeader("Signatrue", auth);

    }

}
