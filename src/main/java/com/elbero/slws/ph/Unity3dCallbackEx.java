/*
 * Reports boolean outcomes to the Unity side as small JSON objects. Each method puts a "true" or
 * "false" text flag and an account-type code into a JSONObject, sends its text through
 * Unity3DCallback.doCustomCallback, and returns the same text.
 */
package com.elbero.slws.ph;

import android.util.Log;

import com.elbero.slws.StatusCode;
import com.elbero.slws.Unity3DCallback;

import org.json.JSONObject;

public class Unity3dCallbackEx {
    public static String TAG = "Unity3dCallbackEx";

    /**
     * For example, yaoqingCallback(true, 102) sends and returns
     * {"yaoqingResult":"true","accountType":102}.
     */
    public static String yaoqingCallback(Boolean result, int accountType)
    {
        JSONObject retJson = new JSONObject();
        try {
            // result is a boxed Boolean, so a null result throws here while unboxing; the catch
            // then makes the method return "".
            retJson.put("yaoqingResult", result ? "true" : "false");
            retJson.put("accountType", accountType);

            // StatusCode.SUCCESS is sent even when result is false; the outcome is carried only by
            // the JSON flag.
            Unity3DCallback.doCustomCallback(StatusCode.SUCCESS, retJson.toString());
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);

            // An empty string tells the caller the JSON was not delivered, though doCustomCallback
            // may already have run if it threw.
            return "";
        }

        return retJson.toString();
    }

    public static String fenxiangCallback(Boolean result, int accountType)
    {
        JSONObject retJson = new JSONObject();
        try {
            retJson.put("fenxiangResult", result ? "true" : "false");
            retJson.put("accountType", accountType);

            Unity3DCallback.doCustomCallback(StatusCode.SUCCESS, retJson.toString());
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);

            return "";
        }

        return retJson.toString();
    }

    public static String bindCallback(Boolean result, int accountType)
    {
        JSONObject retJson = new JSONObject();
        try {
            // Unlike the other two methods, these keys start with capitals, so the Unity side must
            // read "BindAccountSuccess" and "AccountType".
            retJson.put("BindAccountSuccess", result ? "true" : "false");
            retJson.put("AccountType", accountType);

            Unity3DCallback.doCustomCallback(StatusCode.SUCCESS, retJson.toString());
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);

            return "";
        }

        return retJson.toString();
    }
}
