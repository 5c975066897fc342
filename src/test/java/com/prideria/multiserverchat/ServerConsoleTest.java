/*
 * Runs the plug-in inside the stub CraftServer, one child JVM per Server, by typing console lines
 * into its stdin and searching its merged stdout and stderr for expected text. The test itself
 * plays the remote server. send opens a connection to the plug-in's listen port and writes a
 * serialized String[] followed by a true boolean, and receive accepts one connection on the host
 * port and reads the same pair. Each Server gets its own temporary folder with a config.yml naming
 * listen as its port and host as its one remote host. The processes started are force-killed after
 * each test.
 */
package com.prideria.multiserverchat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives stand-in servers through their consoles, and plays the other server with plain sockets on 127.0.0.1. */
public class ServerConsoleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both ports are picked once per test instance; a Server listens on listen and relays to host,
     * and twoServersRelayChatBothWays swaps them for its second server.
     */
    final int listen = freePort(), host = freePort();
    /**
     * The host prefix written into config.yml, in the form the tests expect the plug-in to print
     * before each line received from that host.
     */
    static final String PREFIX = "\u00a7a[O]\u00a7l\u00a7r ";
    /**
     * Filled by the Server constructor so that kill can end every child JVM, including those of a
     * test that failed.
     */
    final List<Process> processes = new ArrayList<Process>();

    class Server {
        final Process process;
        final PrintStream console;
        final File config;
        /**
         * A StringBuffer, because the reader thread appends lines while the test thread searches
         * it in await.
         */
        final StringBuffer output = new StringBuffer();
        /**
         * Offset in output up to which await has consumed text; each search starts here.
         */
        int read;

        Server(String options, int listen, int host) throws Exception {
            File folder = tmp.newFolder();
            config = new File(folder, "plugins/MultiServerChat/config.yml");
            // With null options nothing is written, so the plug-in starts with no config.yml and
            // no ops, as enableWritesTheDefaultConfig needs.
            if (options != null) {
                config.getParentFile().mkdirs();
                Files.writeString(config.toPath(), options + "\nhostname: 127.0.0.1\nlistenports: [" + listen
                    + "]\nhosts:\n  other: {ip: 127.0.0.1, port: " + host + ", prefix: '&a[O]%l$r '}\n");
                // Makes Alice an op; CraftPlayer grants ops every permission, so Alice may start
                // the receivers and Bob may not.
                Files.writeString(new File(folder, "ops.txt").toPath(), "Alice\n");
            }
            // Runs the stub server's main on the test class path, so plugin.yml and config.yml
            // resolve to the plug-in's own resources; stderr is merged so that logger output and
            // stack traces can be awaited too.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "org.bukkit.craftbukkit.CraftServer", folder.getPath()).redirectErrorStream(true).start();
            processes.add(process);
            // Autoflush hands each typed line to the server's console Scanner at once.
            console = new PrintStream(process.getOutputStream(), true, UTF_8);
            new Thread(() -> process.inputReader(UTF_8).lines().forEach(line -> output.append(line).append('\n'))).start();
            // Done is printed only after onEnable returns, so commands typed afterwards find the
            // plug-in enabled.
            await("Done");
            // When receivers start on enable, waiting for the bind message keeps tests from
            // connecting before the port is open.
            if (options != null && options.contains("StartOnStartup: true")) await("ServerSocket bound to port " + listen);
        }

        /**
         * A string with \n in it becomes several console lines, which run in order on the server's
         * main thread.
         */
        void type(String lines) {
            console.println(lines);
        }

        /** Waits for text printed after the last text waited for; returns what was printed between. */
        String await(String text) throws InterruptedException {
            // Polls every 50 ms, 300 times, so a missing text fails after about 15 seconds with
            // the unread output in the message.
            for (int i = 0; i < 300; i++, Thread.sleep(50)) {
                int at = output.indexOf(text, read);
                if (at >= 0) {
                    // Example: with read 0 and output "x\nDone: ...", at is 2, seen is "x\n" and
                    // read becomes 6.
                    String seen = output.substring(read, at);
                    read = at + text.length();
                    return seen;
                }
            }
            throw new AssertionError("no \"" + text + "\" in:\n" + output.substring(read));
        }
    }

    /**
     * Runs after each test, so no server process or bound port outlives it.
     */
    @After public void kill() {
        processes.forEach(Process::destroyForcibly);
    }

    /**
     * Binding port 0 lets the system pick a free port, which is closed again before returning so
     * that a server can bind it.
     */
    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void send(String from, Object message) throws IOException {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(from, 0));
            s.connect(new InetSocketAddress("127.0.0.1", listen));
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(message);
            // The trailing true mirrors the boolean that receive checks after each relayed
            // message.
            out.writeBoolean(true);
            out.flush();
        }
    }

    /**
     * Builds a message shaped like the ones the plug-in relays: format, name, message and name
     * again, as chatGoesToTheHostsWhileRunning shows.
     */
    static String[] chat(String name, String message) {
        return new String[] {"[%1$s] %2$s", name, message, name};
    }

    static String[] receive(ServerSocket peer) throws Exception {
        // If no relay arrives, accept throws SocketTimeoutException after 15 seconds and the test
        // fails.
        peer.setSoTimeout(15000);
        try (Socket s = peer.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
            String[] components = (String[]) in.readObject();
            assertTrue(in.readBoolean());
            return components;
        }
    }

    @Test public void enableWritesTheDefaultConfig() throws Exception {
        // Without options, the plug-in must write its bundled config.yml byte for byte.
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(),
            Files.readAllBytes(new Server(null, 0, 0).config.toPath()));
    }

    @Test public void startRunsForOpsAndTheConsoleOnly() throws Exception {
        Server server = new Server("StartOnStartup: false", listen, host);
        server.type("/MultiServerChat");
        server.await("Use /MultiServerChat start or /MultiServerChat stop");
        server.type("Bob: /MultiServerChat start");
        // CraftPlayer prints replies to a player as [name] message, while replies to the console
        // carry no prefix.
        server.await("[Bob] \u00a7cSorry, you do not have permission");
        server.type("/MultiServerChat restart");
        // An unknown argument is expected to bring back the usage line.
        server.await("/MultiServerChat start|stop");
        server.type("Alice: /MultiServerChat start");
        server.await("[Alice] \u00a7b[MSC] Receivers started");
        server.await("ServerSocket bound to port " + listen);
        // Connecting proves that the port is really bound, not just reported as bound.
        new Socket("127.0.0.1", listen).close();
        server.type("/MultiServerChat start");
        server.await("MultiServerChat is already running.");
    }

    @Test public void stopClosesThePorts() throws Exception {
        Server server = new Server("StartOnStartup: true", listen, host);
        server.type("/MultiServerChat stop");
        server.await("[MSC] Receivers stopped");
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", listen));
        server.type("/MultiServerChat stop");
        server.await("MultiServerChat is already stopped.");
        // While another socket holds the port, start cannot bind, yet a following stop must still
        // report the receivers stopped.
        try (ServerSocket busy = new ServerSocket(listen, 50, InetAddress.getLoopbackAddress())) {
            server.type("/MultiServerChat start\n/MultiServerChat stop");
            server.await("[MSC] Receivers stopped");
        }
    }

    @Test public void chatGoesToTheHostsWhileRunning() throws Exception {
        try (ServerSocket peer = new ServerSocket(host, 50, InetAddress.getLoopbackAddress())) {
            Server server = new Server("StartOnStartup: true", listen, host);
            server.type("Alice: one");
            assertArrayEquals(new String[] {"<%1$s> %2$s", "Alice", "one", "Alice"}, receive(peer));
            // The next connection must carry "three"; a relay of "two", typed while stopped, would
            // have arrived first.
            server.type("/MultiServerChat stop\nAlice: two\n/MultiServerChat start\nAlice: three");
            assertEquals("three", receive(peer)[2]);
        }
    }

    @Test public void receiversShowHostsWithTheirPrefixAndRefuseTheRest() throws Exception {
        Server server = new Server("StartOnStartup: true\ndontreceivefromunknowns: true", listen, host);
        send("127.0.0.1", chat("Bob", "hi"));
        server.await(PREFIX + "[Bob] hi");
        server.type("Carol: here");
        server.await("<Carol> here");
        // Carol is now a local player, so a remote message under her name must not show. Eve comes
        // from an address not listed in hosts, and 42 is not a String[], so it must be logged as
        // an error.
        send("127.0.0.1", chat("Carol", "echo"));
        send("127.0.0.2", chat("Eve", "dropped"));
        send("127.0.0.1", 42);
        server.await("Error in chat receiver on port " + listen);
        send("127.0.0.1", chat("Bob", "next"));
        // seen holds what was printed after the error and before Bob's next message.
        String seen = server.await("[Bob] next");
        assertFalse(seen, seen.contains("echo") || seen.contains("dropped"));
        // Appending repeats the key; snakeyaml keeps the last value by default, so the file now
        // says false, and Eve must show without a restart.
        Files.writeString(server.config.toPath(), "dontreceivefromunknowns: false\n", StandardOpenOption.APPEND);
        send("127.0.0.2", chat("Eve", "shown"));
        server.await("[Eve] shown");
    }

    @Test public void localFormatShowsInThisServersFormatWithoutRelaying() throws Exception {
        try (ServerSocket peer = new ServerSocket(host, 50, InetAddress.getLoopbackAddress())) {
            Server server = new Server("StartOnStartup: true\nuse-local-format: true", listen, host);
            send("127.0.0.1", chat("Bob", "hi"));
            // The message is shown in this server's own <name> format instead of the sender's
            // [name] one.
            server.await(PREFIX + "<Bob> hi");
            server.type("Alice: mine");
            // The first relay the peer gets is Alice's, so Bob's received message was not passed
            // on.
            assertEquals("Alice", receive(peer)[1]);
        }
    }

    @Test public void stopDisablesThePlugin() throws Exception {
        Server server = new Server("StartOnStartup: true", listen, host);
        // stop ends the main loop, runs onDisable and exits with 0; after that the listen port
        // must be closed.
        server.type("stop");
        assertTrue(server.process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, server.process.exitValue());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", listen));
    }

    @Test public void twoServersRelayChatBothWays() throws Exception {
        // Each server listens on the other's host port, so each one's remote host is the other.
        Server a = new Server("StartOnStartup: true", listen, host), b = new Server("StartOnStartup: true", host, listen);
        a.type("Alice: hello");
        b.await(PREFIX + "<Alice> hello");
        b.type("Bob: hi");
        a.await(PREFIX + "<Bob> hi");
    }
}
