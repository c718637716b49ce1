package hu.dortetra.adminchat;

import java.io.File;

import org.junit.rules.ExternalResource;

import stubs.ChatServers;

/** Starts the stand-in servers (stubs/) before a test class and stops them after it. */
public class Servers extends ExternalResource {
    ChatServers chat;

    @Override
    protected void before() throws Exception {
        chat = ChatServers.start(new File("target/stubs"));
    }

    @Override
    protected void after() {
        chat.stop();
    }
}
