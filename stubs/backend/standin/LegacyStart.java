/*
 * The host's part of the README's start command for a legacy app, one configured by a bundled
 * properties_app raw resource. As Start, but Robolectric loads the legacy app's resource package
 * (target/resources-legacy.ap_: the app's resources plus src/test/legacy/res) and its manifest
 * (src/test/legacy/AndroidManifest.xml, whose launcher is LVAPasswordScreen), and the package's
 * launcher activity is started as the launcher does; each activity a screen starts is then started
 * in turn, as the device would, and the looper runs past the splash.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.masterproject.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

@RunWith(LegacyStart.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyStart {

    /** The password that src/test/legacy/res/raw/properties_app sets. */
    public static final String PASSWORD = "kitchen";

    /** Runs a test class on the legacy app's resource package and manifest. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.putAll(super.getBuildSystemApiProperties());
            properties.setProperty("android_resource_apk", properties.getProperty("android_resource_apk").replace("resources.ap_", "resources-legacy.ap_"));
            properties.setProperty("android_merged_manifest", properties.getProperty("android_merged_manifest").replace("src/main/AndroidManifest.xml", "src/test/legacy/AndroidManifest.xml"));
            return properties;
        }
    }

    @Test
    public void start() throws Exception {
        Start.show(launch(PASSWORD));
    }

    /**
     * Starts the back end and the package's launcher activity, as the launcher does; enters the
     * password if the gate asks for one, and runs until the tabs are shown and an app with VHX tabs
     * has its VHX catalogue. Answers null while the gate is still shown.
     */
    public static MainActivity launch(String password) throws InterruptedException {
        BackEnd.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity gate = start(main.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name));
        if (gate.findViewById(R.id.editText1) != null) {
            ((EditText) gate.findViewById(R.id.editText1)).setText(password);
            gate.findViewById(R.id.button1).performClick();
        }
        MainActivity app = (MainActivity) startStarted();
        for (int i = 0; i < 100 && app != null && LVATabUtilities.getAppProperty("VHXAPI") != null && LVATabUtilities.vhxCollections == null; i++) {
            Start.run(100);
        }
        if (app != null) {
            showTabs(app);
        }
        return app;
    }

    /** Runs the looper until the tab bar is shown, past the splash and its 5 s, then runs on a second. */
    public static void showTabs(MainActivity app) throws InterruptedException {
        for (int i = 0; i < 100 && !app.findViewById(R.id.slidingTabLayoutContainer).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Start.run(1000);
    }

    /** Starts each activity that was started, in turn, and answers the last one. */
    public static Activity startStarted() {
        Activity last = null;
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
             next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            last = start(next);
        }
        return last;
    }

    private static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
