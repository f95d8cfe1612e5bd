/*
 * Base class for server API helpers that hold a request signer and derive the server's
 * scheme-and-host prefix from its connect URL. Subclasses must supply the auth version string.
 */
package com.nortetec.api;

import android.text.TextUtils;

import com.nortetec.commonplaysdk.SWHttp;

public abstract class MCIPaasApi {

    /**
     * Read by getHost; it can be null, in which case getHost returns null.
     */
    private SWHttp.SWSign mSwSign;
    /**
     * Holds the cached host prefix; it stays null until getHost derives a non-empty one.
     */
    private String mHost;

    public MCIPaasApi(SWHttp.SWSign sign){
        this.mSwSign = sign;
        this.mHost = null;
    }

    public SWHttp.SWSign getSwSign() {
        return mSwSign;
    }

    public String getSimulatePhoneInfoURl(){
        return null;
    }
    public boolean hasHttpHead(String connectURL){
        boolean result = false;
        if(!TextUtils.isEmpty(connectURL)){
            if(connectURL.startsWith("http://") || connectURL.startsWith("https://")){
                result = true;
            }
        }
        return result;
    }

    public abstract String getAuthVer();

    public String getHost(){
        if(TextUtils.isEmpty(mHost)){
            if(mSwSign != null){
                String connectURL = mSwSign.getConnectURL();
                if(!TextUtils.isEmpty(connectURL)){
                    String splitStr = null;
                    boolean isHttp = false;
                    if(connectURL.startsWith("http://")){
                        splitStr = connectURL.substring(7);
                        isHttp = true;
                    }else if(connectURL.startsWith("https://")){
                        splitStr = connectURL.substring(8);
                    }else {
                        splitStr = connectURL;
                    }
                    if(!TextUtils.isEmpty(splitStr)){
                        String[] split = splitStr.split("/");
                        if(split != null && split.length > 0){
                            if(isHttp){
                                mHost = "http://";
                            }else {
                                mHost = "https://";
                            }

                            mHost += split[0];
                        }
                    }
                }
            }

        }
        return mHost;
    }
}
