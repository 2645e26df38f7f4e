package stubs;

import stubs.chat.ChatStandIn;
import stubs.web.WebStandIn;

/**
 * Starts and stops every stand-in server in this JVM: the site's web server (HTTP and HTTPS) and the
 * chat server. Host names reach them through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
public final class StandIns {

    private StandIns() {
    }

    public static synchronized void start() {
        WebStandIn.start();
        ChatStandIn.start();
    }

    public static synchronized void stop() {
        ChatStandIn.stop();
        WebStandIn.stop();
    }
}
