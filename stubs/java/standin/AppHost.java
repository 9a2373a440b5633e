// Stand-in for the Android device that hosts the app: under Robolectric it binds the app's
// services as Android would, starts ActivityMarwisApp, connects the MARWIS stand-in through the
// device screen, prints what the main screen shows and draws it to target/main-screen.png.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import raldavex.app.marwisapp.ActivityDevice;
import raldavex.app.marwisapp.ActivityMarwisApp;
import raldavex.app.marwisapp.R;
import raldavex.app.marwisapp.cloud.ServicePushSmartView;
import raldavex.device.BluetoothService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final List<ServiceController<?>> sServices = new ArrayList<>();

    /** Creates the app's bound services and hands their binders to bindService, as Android does. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates a bound service only on the first bindService call and calls onBind
        // then. Here both services are created up front, and onBind runs once with an intent that
        // names only the class. Any later bindService with a matching intent gets this same
        // binder, with no new onBind call.
        for (Class<? extends Service> cls : List.of(BluetoothService.class, ServicePushSmartView.class)) {
            ServiceController<? extends Service> ctrl = Robolectric.buildService(cls).create();
            sServices.add(ctrl);
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), ctrl.get().onBind(intent));
        }
    }

    /** Ends the services bound by bindServices. */
    public static void stopServices() {
        // ServiceController.destroy runs only onDestroy. It skips the onUnbind call that Android
        // makes before it destroys a bound service whose clients have all unbound.
        for (ServiceController<?> ctrl : sServices)
            ctrl.destroy();
        sServices.clear();
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Connects the first station that ActivityDevice lists by tapping it, then leaves the screen. */
    public static boolean connectFirstStation() {
        ActivityController<ActivityDevice> device = Robolectric.buildActivity(ActivityDevice.class).setup();
        ListView list = device.get().findViewById(R.id.device_list);
        boolean listed = idleUntil(() -> list.getCount() > 0, 5000);
        if (listed)
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        boolean connected = listed && idleUntil(() -> device.get().getSupportFragmentManager()
                .findFragmentById(R.id.preferencescontainer_device_settings) != null, 15000);
        device.pause().stop().destroy();
        return connected;
    }

    /** The texts a view tree shows, one line each. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    @Test
    public void run() throws Exception {
        MarwisStation.install(RuntimeEnvironment.getApplication());
        bindServices();
        ActivityController<ActivityMarwisApp> main = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        System.out.println("Connected: " + connectFirstStation());
        main.get().getWindow().getDecorView().requestLayout();
        idleUntil(() -> screenText(main.get().getWindow().getDecorView()).contains("°C"), 10000);
        idleUntil(() -> false, 2500);

        View decor = main.get().getWindow().getDecorView();
        System.out.println("== Main screen ==\n" + screenText(decor));
        MenuBuilder menu = new MenuBuilder(main.get());
        main.get().onCreateOptionsMenu(menu);
        main.get().onPrepareOptionsMenu(menu);
        System.out.println("== Menu ==");
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                System.out.println(menu.getItem(i).getTitle());

        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
        main.pause().stop().destroy();
        stopServices();
    }
}
