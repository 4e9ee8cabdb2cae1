/*
 * Checks the first exchange with Unity. Once the activity has started, an initSDK call through
 * UnityAPI.unitycall must end with a LoginDefault/OnChannelGameSdkCallback message. Its JSON must
 * report InitSDK success and carry the device uuid and platform id 1.
 */
package com.elbero.slws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

    @Test
    public void initSdkAnswersUnityWithTheDeviceInfo() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SLWSApplication);
        MainActivity activity = startApp();
        assertEquals(activity, UnityPlayer.currentActivity);
        // Cleared so that the last message read below can only come from initSDK and not from
        // start-up.
        UnityPlayer.messages.clear();

        UnityAPI.unitycall("{\"apiName\":\"initSDK\"}");
        // The answer is run on the main looper, so the looper must be idled before the last
        // message is read.
        shadowOf(Looper.getMainLooper()).idle();

        String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("LoginDefault", last[0]);
        assertEquals("OnChannelGameSdkCallback", last[1]);
        JSONObject message = new JSONObject(last[2]);
        assertEquals("InitSDK", message.getString("callbackType"));
        assertEquals(StatusCode.SUCCESS, message.getInt("code"));
        JSONObject device = new JSONObject(message.getString("data"));
        assertEquals(new DeviceInfo(activity).getDeviceUuid(), device.getString("uuid"));
        assertEquals(1, device.getInt("platform_id"));
    }
}
