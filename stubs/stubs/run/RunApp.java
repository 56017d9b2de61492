/*
 * The app's run command (README "Run"): stands in for a device's launcher and screen. Robolectric
 * creates the Application from the manifest (with the manifest's content providers, as a device
 * does, so WorkManager's startup initializer runs), this class resolves the manifest's
 * MAIN/LAUNCHER activity, starts it, and prints what the screen shows: every visible text, and
 * each button with its enabled state (choices also with their checked state). -Dactivity=Name
 * (simple or full class name) opens another of the app's activities instead. The keystore
 * stand-in is installed first, as screens reading the stored API key need it.
 * Not a test: surefire runs it only when named, e.g. mvn -B -q test -Dtest=RunApp.
 */
package stubs.run;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.synenex.reader.WorkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(WorkTestSupport.Runner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        String wanted = System.getProperty("activity", "").trim();
        String name = wanted.isEmpty() ? launcherActivity(app) : appActivity(app, wanted);
        Intent intent = new Intent().setClassName(app, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        List<String> lines = new ArrayList<>();
        lines.add("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        describe(activity.getWindow().getDecorView(), lines);
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.flush();
    }

    /** The activity the manifest names for MAIN/LAUNCHER, as a home screen finds it. */
    private static String launcherActivity(Application app) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest declares no LAUNCHER activity");
        }
        return found.get(0).activityInfo.name;
    }

    /** One of the activities the manifest declares, by simple or full class name. */
    private static String appActivity(Application app, String wanted) throws Exception {
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> names = new ArrayList<>();
        for (ActivityInfo info : activities) {
            String simple = info.name.substring(info.name.lastIndexOf('.') + 1);
            if (info.name.equals(wanted) || simple.equals(wanted)) {
                return info.name;
            }
            names.add(simple);
        }
        throw new IllegalArgumentException("no activity " + wanted + " in the manifest; it declares " + names);
    }

    /** Visible texts in screen order; buttons and choices with their state. */
    private static void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), lines);
            }
        } else if (view instanceof CompoundButton) {
            CompoundButton choice = (CompoundButton) view;
            lines.add("(" + (choice.isChecked() ? "x" : " ") + ") " + choice.getText()
                    + (choice.isEnabled() ? "" : " [disabled]"));
        } else if (view instanceof Button) {
            lines.add("[" + ((Button) view).getText() + "] " + (view.isEnabled() ? "enabled" : "disabled"));
        } else if (view instanceof EditText) {
            EditText input = (EditText) view;
            lines.add("<input> " + (input.length() > 0 ? input.getText() : "hint: " + input.getHint()));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
    }
}
