package com.weather.forecast.weatherchannel;

import android.app.Activity;
import android.content.Intent;

import com.weather.forecast.weatherchannel.activities.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a device's launcher does (README: "Start the app"): the backend, then the
 * launcher activity, following the activities the app starts. -Dtaps=id,id taps those views in
 * turn, as a user would. Prints what the screen in front shows and writes -Dscreenshot (a PNG).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppHost.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SettingActivity.class);
        Activity activity = AppHost.launch(intent, 3000);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            AppHost.tap(activity, tap.trim());
            activity = AppHost.follow(5000);
        }
        System.out.println("----- screen -----\n" + AppHost.screenText(activity) + "------------------");
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        AppHost.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
