package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: brings up the stand-in servers, launches the app through its manifest's launcher
 * intent under Robolectric, and lets it run as a device would for start.seconds (default 30), printing
 * each screen it reaches. Run it with the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        StandIns.start();
        try {
            Host host = new Host(true);
            host.launch();
            host.runFor(Long.getLong("start.seconds", 30) * 1000);
        } finally {
            StandIns.stop();
        }
    }
}
