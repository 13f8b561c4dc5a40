/*
 * A stand-in for the print API server, for local runs and tests.
 * Starts the server from the command line and keeps it running until stopped (Ctrl-C):
 *   mvn -q -pl stubs/print-server exec:java [-Dprintserver.port=8089] [-Dprintserver.data=FILE]
 *   java -cp <module classes and dependencies> com.zenvatia.printicularandroid.printserver.Main [--port N] [--data FILE]
 * Settings, first found wins: the argument, the system property (printserver.port, printserver.data), the
 * environment (PRINT_SERVER_PORT, PRINT_SERVER_DATA), the default (port 8089, the module's catalogue.json).
 */
package com.zenvatia.printicularandroid.printserver;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String port = setting("printserver.port", "PRINT_SERVER_PORT", String.valueOf(PrintServer.DEFAULT_PORT));
        String data = setting("printserver.data", "PRINT_SERVER_DATA", "");
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = args[++i];
            } else if ("--data".equals(args[i]) && i + 1 < args.length) {
                data = args[++i];
            } else {
                System.err.println("Usage: Main [--port N] [--data catalogue.json]");
                System.exit(2);
            }
        }
        PrintServer server = new PrintServer(data).logRequests(true);
        String baseUrl = server.start(Integer.parseInt(port.trim()));
        System.out.println("Print server (stand-in) at " + baseUrl + " serving "
                + (data.isEmpty() ? "the built-in " + Catalogue.DEFAULT_RESOURCE : data) + "; Ctrl-C stops it");
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    private static String setting(String property, String environment, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isEmpty()) {
            value = System.getenv(environment);
        }
        return value == null || value.isEmpty() ? fallback : value;
    }
}
