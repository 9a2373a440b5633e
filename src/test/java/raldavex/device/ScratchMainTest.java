package raldavex.device;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import java.util.List;
import raldavex.app.marwisapp.ActivityMarwisApp;
import raldavex.app.marwisapp.cloud.ServicePushSmartView;
import standin.AppHost;
import standin.MarwisStation;

@RunWith(RobolectricTestRunner.class)
public class ScratchMainTest {
    @Test
    public void run() throws Exception {
        MarwisStation.install(RuntimeEnvironment.getApplication()).setCarriesChsim(true);
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> cls : List.of(BluetoothService.class, ServicePushSmartView.class)) {
            ServiceController<? extends Service> ctrl = Robolectric.buildService(cls).create();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
                    ctrl.get().onBind(new Intent(app, cls)));
        }
        ActivityController<ActivityMarwisApp> main = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        System.out.println("Connected: " + AppHost.connectFirstStation());
        AppHost.idleUntil(() -> AppHost.screenText(main.get().getWindow().getDecorView()).contains("°C"), 10000);
        String a = AppHost.screenText(main.get().getWindow().getDecorView());
        AppHost.idleUntil(() -> false, 2500);
        String b = AppHost.screenText(main.get().getWindow().getDecorView());
        System.out.println("== A ==\n" + a + "== B ==\n" + b);
        main.pause().stop().destroy();
    }
}
