/*
 * Runs the app's launch as a printed walkthrough rather than an assertion. It starts the local
 * backend on the configured URL's port, binds the playback service so screens that bind it get its
 * binder, and launches the package's launcher activity. It then idles the main looper until the
 * first screen's engine has card groups. Each card is printed as its id followed by its cells'
 * titles and non-empty subtitles.
 */
package live.coconut;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.callarel.myplayer.player.service.MusicPlayer;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.structure.BaseCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.api.request.ApiCommand;
import live.coconut.react567.TangramActivity;
import server.BackendServer;

/**
 * The README's start command (mvn -q -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false):
 * starts the backend stand-in on the backend URL's port, launches the app under Robolectric from
 * its launcher activity, as the home screen does, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        BackendServer server = BackendServer.withDefaultRoot();
        // Using the port from ApiCommand's backend URL means the app's requests reach this server
        // without changing the URL.
        server.start(java.net.URI.create(ApiCommand.getBackendUrl()).getPort());
        System.out.println("Backend stand-in at " + ApiCommand.getBackendUrl());
        // Application here is the app's class in this package, so the cast succeeds only under
        // TestApplication or a subclass.
        Application app = (Application) RuntimeEnvironment.getApplication();
        // the system starts the playback service that the screens bind
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayer.class),
                Robolectric.buildService(MusicPlayer.class).create().get().onBind(null));
        // The launch intent is resolved from the manifest's launcher activity, the same component
        // a home screen starts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launcher.getComponent().getClassName());
        // The activity is loaded by name and must be a TangramActivity, otherwise asSubclass
        // throws a ClassCastException and the run stops.
        TangramActivity screen = (TangramActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(TangramActivity.class), launcher).setup().get();
        // Up to 1000 rounds of 20 ms, about 20 seconds; if no group arrives the loop just ends and
        // only the heading is printed.
        for (int i = 0; i < 1000 && screen.engine.getGroupBasicAdapter().getGroups().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("First screen, " + screen.screenId + ":");
        for (Card card : screen.engine.getGroupBasicAdapter().getGroups()) {
            StringBuilder line = new StringBuilder("  [" + card.id + "]");
            for (BaseCell cell : card.getCells()) {
                line.append("  ").append(cell.optStringParam("title"));
                // A subtitle is appended in parentheses only when non-empty, so cells without one
                // print their title alone.
                if (!cell.optStringParam("subtitle").isEmpty()) line.append(" (").append(cell.optStringParam("subtitle")).append(")");
            }
            System.out.println(line);
        }
        server.stop();
    }
}
