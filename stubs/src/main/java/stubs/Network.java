// The network example: starts a stand-in proxy and stand-in backend servers with the plugin jar, then reads console
// commands, one a line, from standard input (see README.md). Not part of the plugin.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public final class Network {
	private static final Object LOCK = new Object();
	/** Tasks queued or running on any main thread: the console waits for none to be left. */
	private static int pending;
	/**
	 * Typed Object because each StandInServer class comes from a different class loader.
	 */
	private static final Map<String, Object> BACKENDS = new HashMap<>();
	private static final Map<String, Executor> THREADS = new HashMap<>();
	static final Executor PROXY_THREAD = mainThread("proxy");

	/** A main thread: runs its tasks one by one, in order. */
	static Executor mainThread(String name) {
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
		Thread t = new Thread(() -> {
			while (true) {
				try {
					queue.take().run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Counted down even when the task throws, so awaitIdle cannot hang on a failed
				// task.
				synchronized (LOCK) {
					if (--pending == 0) LOCK.notifyAll();
				}
			}
		}, name);
		// Daemon, so these endless loops do not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return r -> {
			synchronized (LOCK) {
				// Counted before queuing: a task that queues another raises pending before its own
				// decrement, so the count never reaches zero in the middle of a chain.
				pending++;
			}
			queue.add(r);
		};
	}

	private static void awaitIdle() throws InterruptedException {
		synchronized (LOCK) {
			while (pending > 0) LOCK.wait();
		}
	}

	/** Calls a public method of a backend's StandInServer on that backend's main thread. */
	static CompletableFuture<Object> onBackend(String server, String method, Object... args) {
		// An unknown server gives a null executor, so supplyAsync throws NullPointerException at
		// once, which main prints as a console error.
		Object backend = BACKENDS.get(server);
		return CompletableFuture.supplyAsync(() -> {
			try {
				// The first public method with that name is taken, whatever its parameters.
				for (Method m : backend.getClass().getMethods()) {
					if (m.getName().equals(method)) return m.invoke(backend, args);
				}
				throw new IllegalArgumentException(method);
			} catch (InvocationTargetException e) {
				// Failures are printed and the future completes with null.
				e.getCause().printStackTrace();
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
			return null;
		}, THREADS.get(server));
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
		if (args.length < 1) {
			System.err.println("usage: java -jar network.jar <plugin jar> [run folder] [servers...]");
			System.exit(2);
		}
		File jar = new File(args[0]);
		File run = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("network").toFile();
		List<String> names = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of("lobby", "survival");
		StandInProxy proxy = new StandInProxy(new File(run, "proxy/plugins"), names);
		// The platform loader as parent keeps the application class path out, so each backend gets
		// its own copies of the stub classes.
		URL stubs = Network.class.getProtectionDomain().getCodeSource().getLocation();
		for (String name : names) {
			// each backend in a class loader of its own: the plugin and org.bukkit.Bukkit keep static state
			ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), stubs}, ClassLoader.getPlatformClassLoader());
			Executor thread = mainThread(name);
			// Hands m[0] and m[1] as strings and m[2] as bytes to proxy.fromBackend on the proxy
			// thread.
			Consumer<Object[]> toProxy = m -> PROXY_THREAD.execute(() -> proxy.fromBackend((String) m[0], (String) m[1], (byte[]) m[2]));
			BACKENDS.put(name, loader.loadClass("stubs.backend.StandInServer")
					.getConstructor(String.class, File.class, File.class, Executor.class, Consumer.class)
					.newInstance(name, jar, new File(run, name + "/plugins/ServerTp"), thread, toProxy));
			// Stored before onBackend, which looks up this executor.
			THREADS.put(name, thread);
			onBackend(name, "enable");
		}
		PROXY_THREAD.execute(() -> proxy.start(jar));
		awaitIdle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			// Trimmed first, so an empty line gives one empty word, matched by the empty case in
			// run.
			String[] w = line.trim().split(" +");
			try {
				run(proxy, w, line.trim());
			} catch (RuntimeException e) {
				System.err.println("console: " + line + ": " + e);
			}
			// The next line is read only after this line's tasks, and those they queued, are done.
			awaitIdle();
		}
		System.exit(0);
	}

	/**
	 * Too few words throw ArrayIndexOutOfBoundsException and bad numbers NumberFormatException;
	 * main prints both.
	 */
	private static void run(StandInProxy proxy, String[] w, String line) throws Exception {
		// Text after the second word, inner spacing kept: "cmd alice tp  bob" gives "tp  bob".
		String rest = w.length > 2 ? line.split(" +", 3)[2] : "";
		switch (w[0]) {
			case "join" -> PROXY_THREAD.execute(() -> proxy.connect(w[1], w[2]));
			case "quit" -> PROXY_THREAD.execute(() -> proxy.disconnect(w[1]));
			case "cmd" -> onBackend(proxy.serverOf(w[1]), "command", w[1], rest);
			case "console" -> onBackend(w[1], "console", rest);
			// The follow-up task is submitted before the backend task's count is released, so
			// awaitIdle also waits for it.
			case "tab" -> onBackend(proxy.serverOf(w[1]), "tab", w[1], rest)
					.thenAcceptAsync(list -> proxy.tabResponse(w[1], (List<?>) list), PROXY_THREAD);
			case "move" -> onBackend(proxy.serverOf(w[1]), "move", w[1], Double.valueOf(w[2]), Double.valueOf(w[3]), Double.valueOf(w[4]));
			// Blocks the console thread until the backend answers.
			case "where" -> System.out.println(w[1] + " @ " + proxy.serverOf(w[1]) + " " + onBackend(proxy.serverOf(w[1]), "where", w[1]).get());
			case "op" -> onBackend(proxy.serverOf(w[1]), "op", w[1]);
			case "perm", "nick" -> onBackend(proxy.serverOf(w[1]), w[0], w[1], rest);
			case "block" -> onBackend(w[1], "block", Integer.valueOf(w[2]), Integer.valueOf(w[3]), Integer.valueOf(w[4]), w[5]);
			// Seconds, fractions allowed: 0.5 sleeps 500 ms while the main threads keep running.
			case "sleep" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
			case "" -> { }
			default -> System.err.println("console: unknown command: " + line);
		}
	}

	private Network() {}
}
