package com.zentavel.areyourich;

import org.junit.After;
import org.junit.Before;

/** Starts the platform stand-in and the game pointed at it, home and past the guide. */
abstract class OnlineFixture {

    PlatformServer server;
    Device d;

    @Before
    public void start() throws Exception {
        server = PlatformServer.start();
        d = Device.launch(server);
        Flows.home(d);
    }

    @After
    public void stop() {
        server.stop();
    }
}
