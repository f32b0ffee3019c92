package application.infoza;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.onesignal.OneSignal;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        // Second_main reads the opened link under "url" in "token": at start, or on the "msg" broadcast
        OneSignal.setNotificationOpenedHandler(result -> {
            SharedPreferences.Editor editor = getSharedPreferences("token", MODE_PRIVATE).edit();
            editor.putString("url", result.getNotification().getLaunchURL());
            editor.apply();
            sendBroadcast(new Intent("msg"));
        });
    }
}
