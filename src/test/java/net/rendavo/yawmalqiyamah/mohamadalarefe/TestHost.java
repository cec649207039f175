package net.rendavo.yawmalqiyamah.mohamadalarefe;

import java.io.File;
import java.io.IOException;

import stubhost.FeedHost;

/** Starts the stub feed host once and routes HTTP through it. */
final class TestHost {

    private static FeedHost host;

    private TestHost() {
    }

    static synchronized void start() {
        if (host == null) {
            try {
                host = FeedHost.start(new File("stubs/www")).useAsProxy();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
