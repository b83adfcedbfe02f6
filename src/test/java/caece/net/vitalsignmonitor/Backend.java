/*
 * Keeps one local backend server process listening on port 443 for the tests. start launches it
 * and blocks until the port accepts connections; stop kills it and waits until the port is free.
 * Both decide by probing the port itself, so any listener there counts, not only the stored
 * process.
 */
package caece.net.vitalsignmonitor;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the stand-in for the organisation's server (stubs/backend) as a separate process on port 443.
 * The process is kept in the system properties, so that every Robolectric class loader of this JVM sees the same one.
 */
public final class Backend {
    private static final String KEY = "caece.net.vitalsignmonitor.backend";
    private static final int PORT = 443;

    private Backend() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        // A listener already on the port, started here or by anything else, ends start without
        // launching a new process.
        if (serving()) {
            return;
        }
        File root = new File(System.getProperty("user.dir"));
        File log = new File(root, "target/backend.log");
        log.getParentFile().mkdirs();
        // Runs the server's source file directly with this JVM's own java launcher, from the
        // working directory, with output and errors appended to target/backend.log.
        final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/BackendServer.java")
                .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        System.getProperties().put(KEY, process);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                process.destroy();
            }
        }));
        // Polls up to 300 times at 100 ms, about 30 s, and gives up at once with the exit code if
        // the process has died.
        for (int i = 0; i < 300 && !serving(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("backend stand-in exited with " + process.exitValue() + ", see " + log);
            }
            Thread.sleep(100);
        }
        if (!serving()) {
            stop();
            throw new IllegalStateException("backend stand-in not listening on port " + PORT + " after 30 s, see " + log);
        }
    }

    public static synchronized void stop() throws InterruptedException {
        Object process = System.getProperties().remove(KEY);
        if (process instanceof Process) {
            ((Process) process).destroy();
            ((Process) process).waitFor(10, TimeUnit.SECONDS);
        }
        // Waits up to 100 rounds of 100 ms, about 10 s, for the port to be released; a listener
        // still there after that is reported as one this JVM did not start.
        for (int i = 0; i < 100 && serving(); i++) {
            Thread.sleep(100);
        }
        if (serving()) {
            throw new IllegalStateException("port " + PORT + " is still served by a process this JVM did not start");
        }
    }

    private static boolean serving() {
        Socket socket = new Socket();
        try {
            // Any connect failure, refused or timed out after 200 ms, counts as not serving.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
