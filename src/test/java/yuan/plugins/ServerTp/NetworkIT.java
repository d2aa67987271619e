/*
 * End-to-end tests of the plugin on a small network. Each test builds config files, starts the
 * network jar as its own process with the plugin jar, a fresh run folder and the three backend
 * names, and pipes a script to its standard input. Each test then requires exit code 0 and looks
 * for expected lines in standard output. config edits the jar's default config.yml by plain text
 * replacement and hands the same copy to all three backends. has checks only that each line is
 * present, not their order.
 */
package yuan.plugins.ServerTp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/**
 * Each test feeds a script to the network example's console (stubs.Network, in a JVM of its own, with
 * the backends lobby, survival and creative) and checks what the players were told and where they ended.
 */
class NetworkIT {
	/**
	 * The child JVM is the same Java installation that runs the tests.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Both jar paths come from system properties that the build must set before the tests run.
	 */
	private static final String PLUGIN = System.getProperty("plugin.jar");
	private static final String NETWORK = System.getProperty("network.jar");

	/** The jar's config.yml with each pair of texts (old, new) replaced, for every backend. */
	private static Map<String, String> config(String... changes) throws Exception {
		String conf;
		try (JarFile jar = new JarFile(PLUGIN)) {
			conf = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), StandardCharsets.UTF_8);
		}
		// changes is read in pairs, old then new. An odd count reaches past the end of the array,
		// and replace swaps every occurrence, not just the first.
		for (int i = 0; i < changes.length; i += 2) {
			// A default text that is no longer in config.yml fails here with that text as the
			// message, so a changed default does not slip through as an unchanged config.
			assertTrue(conf.contains(changes[i]), changes[i]);
			conf = conf.replace(changes[i], changes[i + 1]);
		}
		Map<String, String> files = new HashMap<>();
		// The keys are paths relative to the run folder, and the proxy gets no file from this
		// method.
		for (String server : List.of("lobby", "survival", "creative")) files.put(server + "/plugins/ServerTp/config.yml", conf);
		return files;
	}

	/** Runs the script with these files in the run folder; returns standard output. */
	private static String run(Map<String, String> files, String script) throws Exception {
		// Each run gets a new folder, so runs share no files.
		Path dir = Files.createTempDirectory("network");
		for (Map.Entry<String, String> f : files.entrySet()) {
			Path p = dir.resolve(f.getKey());
			Files.createDirectories(p.getParent());
			Files.writeString(p, f.getValue());
		}
		Process p = new ProcessBuilder(JAVA, "-jar", NETWORK, PLUGIN, dir.toString(), "lobby", "survival", "creative")
				.redirectError(dir.resolve("stderr.txt").toFile()).start();
		// Closing standard input after writing marks the end of the script.
		try (OutputStream in = p.getOutputStream()) {
			in.write(script.getBytes(StandardCharsets.UTF_8));
		}
		// All output is read before waitFor, so the child cannot stall on a full output pipe while
		// the test waits for it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the failure message, so a crash shows everything printed before it.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	private static String run(String script) throws Exception {
		return run(Map.of(), script);
	}

	private static void has(String out, String... lines) {
		// The line must be followed by a newline, so it must end a line. "Alice @ lobby 3.5 64.0
		// 3.5" does not match a line ending "3.55", and several lines joined by "\n" can be
		// checked as one block in order.
		for (String line : lines) assertTrue(out.contains(line + "\n"), () -> "missing: " + line + "\n" + out);
	}

	/**
	 * Replacement pairs for config: WAIT to NO_WAIT sets the wait before teleporting to 0 seconds,
	 * and WAIT to WAIT_1 sets it to 1.
	 */
	private static final String WAIT = "wait-time: 3", NO_WAIT = "wait-time: 0", WAIT_1 = "wait-time: 1";

	@Test
	void backendStartRegistersTheCommandsUnderTheNamesOfCmd() throws Exception {
		// The command names come from config: after tpa is renamed to [ask, request], /tpa is
		// unknown while /request works. /servertp:tpdeny reaches the plugin through its namespace.
		String out = run(config("tpa: tpa", "tpa: [ask, request]"), """
				join Alice lobby
				join Bob lobby
				cmd Alice /tpa Bob
				cmd Alice /request Bob
				cmd Bob /servertp:tpdeny
				""");
		has(out, "[lobby] Alice: Unknown command: tpa", "[lobby] Alice: 已向 Bob 发送传送请求", "[lobby] Bob: 已拒绝 Alice 的传送请求");
	}

	@Test
	void proxyStartReadsTheGroupsOfBungeeConfig() throws Exception {
		// Only the proxy gets a file here. Its single group puts lobby and creative together,
		// which allows Dave's request from creative.
		String out = run(Map.of("proxy/plugins/ServerTp/bungee-config.yml", "group:\n  all: [lobby, creative]\n"), """
				join Alice lobby
				join Dave creative
				cmd Dave /tpa Alice
				""");
		has(out, "[creative] Dave: 已向 Alice 发送传送请求", "[lobby] Alice: Dave 请求传送到你身边, /tpaccept 接受, /tpdeny 拒绝, 120 秒内有效");
	}

	@Test
	void tpToAPlayerHereAndOnAnotherServer() throws Exception {
		// Players join at 0.5 64.0 0.5, so a cross-server /tp to Carol, who never moved, lands
		// Alice at survival 0.5 64.0 0.5. An unknown name is reported by name.
		String out = run("""
				join Alice lobby
				join Bob lobby
				join Carol survival
				op Alice
				move Bob 3 64 3
				cmd Alice /tp Bob
				where Alice
				cmd Alice /tp Nobody
				cmd Alice /tp Carol
				where Alice
				""");
		has(out, "[lobby] Alice: 正在传送到 Bob", "[lobby] Bob: Alice 传送到了你身边", "Alice @ lobby 3.5 64.0 3.5",
				"[lobby] Alice: 正在传送到 Carol", "[lobby] Alice: 未找到玩家: Nobody", "Alice @ survival 0.5 64.0 0.5");
	}

	@Test
	void tpOnePlayerToAnotherWithBothOneOrNoneHere() throws Exception {
		// The four cases cover both players on Alice's server, only the target there, only the one
		// moved there, and neither there.
		String out = run("""
				join Alice lobby
				join Bob lobby
				join Carol survival
				join Dave survival
				op Alice
				move Alice 3 64 3
				cmd Alice /tp Bob Alice
				where Bob
				cmd Alice /tp Carol Alice
				where Carol
				cmd Alice /tp Bob Dave
				where Bob
				cmd Alice /tp Carol Dave
				where Carol
				""");
		has(out, "[lobby] Alice: 已将 Bob 传送到 Alice", "Bob @ lobby 3.5 64.0 3.5",
				"[lobby] Alice: 已将 Carol 传送到 Alice", "Carol @ lobby 3.5 64.0 3.5",
				"[lobby] Alice: 已将 Bob 传送到 Dave", "Bob @ survival 0.5 64.0 0.5",
				"[lobby] Alice: 已将 Carol 传送到 Dave", "Carol @ survival 0.5 64.0 0.5");
	}

	@Test
	void tphereHereAndAcrossServers() throws Exception {
		// With the wait at 0, /tphere moves the target at once, both on the same server and from
		// another one.
		String out = run(config(WAIT, NO_WAIT), """
				join Alice lobby
				join Bob lobby
				join Carol survival
				op Alice
				move Alice 3 64 3
				cmd Alice /tphere Bob
				where Bob
				cmd Alice /tphere Carol
				where Carol
				""");
		has(out, "[lobby] Alice: 已将 Bob 拉到你身边", "[lobby] Bob: 你被 Alice 拉了过去", "Bob @ lobby 3.5 64.0 3.5",
				"[lobby] Alice: 已将 Carol 拉到你身边", "Carol @ lobby 3.5 64.0 3.5");
	}

	@Test
	void tpaWaitsAndAMoveCancelsHereAndAcross() throws Exception {
		// The wait is 1 second and the cooldown 0, so requests can repeat back to back. A move
		// during the wait cancels the teleport and leaves Alice where she moved, e.g. 5.0 64.0
		// 5.0. With no move, sleep 2 outlasts the wait, and Alice reaches Carol at survival 0.5
		// 64.0 0.5.
		String out = run(config(WAIT, WAIT_1, "cooldown: 100", "cooldown: 0"), """
				join Alice lobby
				join Bob lobby
				join Carol survival
				cmd Alice /tpa Alice
				cmd Alice /tpa Bob
				cmd Bob /tpaccept
				move Alice 5 64 5
				sleep 2
				where Alice
				cmd Alice /tpa Carol
				cmd Carol /tpaccept
				move Alice 6 64 6
				sleep 2
				where Alice
				cmd Alice /tpa Carol
				cmd Carol /tpaccept
				sleep 2
				where Alice
				join Dave survival
				move Dave 20 64 20
				cmd Alice /tpa Carol
				cmd Carol /tpaccept
				cmd Alice /tpa Dave
				cmd Dave /tpaccept
				move Alice 5 64 5
				cmd Alice /tpa Carol
				cmd Carol /tpaccept
				cmd Alice /tpa Dave
				cmd Dave /tpaccept
				sleep 2
				where Alice
				""");
		// Two waits at once: a move cancels both, and with no move both teleports run in turn.
		has(out, "[survival] Carol: Alice 移动了, 传送已取消\n[survival] Alice: 你移动了, 与 Carol 的传送已取消\n"
				+ "[survival] Dave: Alice 移动了, 传送已取消", "Alice @ survival 20.5 64.0 20.5");
		has(out, "[lobby] Alice: 不能传送到自己", "[lobby] Alice: 1 秒后传送, 请不要移动", "[lobby] Bob: 已接受 Alice 的传送请求",
				"[lobby] Alice: 你移动了, 与 Bob 的传送已取消", "[lobby] Bob: Alice 移动了, 传送已取消", "Alice @ lobby 5.0 64.0 5.0",
				"[lobby] Alice: 你移动了, 与 Carol 的传送已取消", "[survival] Carol: Alice 移动了, 传送已取消", "Alice @ lobby 6.0 64.0 6.0",
				"[lobby] Alice: Carol 接受了请求, 正在传送", "Alice @ survival 0.5 64.0 0.5");
	}

	@Test
	void tpaCooldownAndGroupRefusal() throws Exception {
		// The default cooldown blocks Alice's second /tpa right after the accepted one. Only the
		// start of that message is checked because the remaining time varies. Lobby and creative
		// share no default group, so Bob is refused.
		String out = run(config(WAIT, NO_WAIT), """
				join Alice lobby
				join Bob lobby
				join Dave creative
				cmd Alice /tpa Bob
				cmd Bob /tpaccept
				cmd Alice /tpa Bob
				cmd Bob /tpa Dave
				""");
		has(out, "[lobby] Alice: Bob 接受了请求, 正在传送", "[lobby] Bob: 你不能传送到 Dave 所在的服务器");
		assertTrue(out.contains("[lobby] Alice: 传送冷却中, 还需 "), out);
	}

	@Test
	void proxyFindsTheClosestPrefixOfAName() throws Exception {
		// With both Abcd and Abc online, the lower-case "ab" must resolve to Abc, the shorter
		// match.
		String out = run("""
				join Abcd lobby
				join Abc lobby
				join Bob survival
				cmd Bob /tpa ab
				""");
		has(out, "[survival] Bob: 已向 Abc 发送传送请求");
	}

	@Test
	void tpahereHereAndAcrossServers() throws Exception {
		// With a 1-second wait, the asked player is the one who moves, ending at Alice's 3.5 64.0
		// 3.5 on the same server and from survival.
		String out = run(config(WAIT, WAIT_1), """
				join Alice lobby
				join Bob lobby
				join Carol survival
				move Alice 3 64 3
				cmd Alice /tpahere Bob
				cmd Bob /tpaccept
				sleep 2
				where Bob
				cmd Alice /tpahere Carol
				cmd Carol /tpaccept
				sleep 2
				where Carol
				""");
		has(out, "[lobby] Alice: 已请求 Bob 传送到你身边", "[lobby] Bob: Alice 请求你传送到他身边, /tpaccept 接受, /tpdeny 拒绝, 120 秒内有效",
				"[lobby] Bob: 1 秒后传送到对方身边, 请不要移动", "[lobby] Alice: Bob 接受了请求, 正在传送到你身边",
				"[lobby] Bob: 正在传送到 Alice", "Bob @ lobby 3.5 64.0 3.5",
				"[survival] Carol: Alice 请求你传送到他身边, /tpaccept 接受, /tpdeny 拒绝, 120 秒内有效",
				"[lobby] Alice: Carol 接受了请求, 正在传送到你身边", "Carol @ lobby 3.5 64.0 3.5");
	}

	@Test
	void tpdenyHereAndAcrossServers() throws Exception {
		// Carol's second /tpdeny finds nothing left, because the first one used up the request.
		String out = run("""
				join Alice lobby
				join Bob lobby
				join Carol survival
				cmd Alice /tpa Bob
				cmd Bob /tpdeny
				cmd Alice /tpa Carol
				cmd Carol /tpdeny
				cmd Alice /tpahere Carol
				cmd Carol /tpdeny
				cmd Carol /tpdeny
				""");
		has(out, "[lobby] Alice: Bob 拒绝了你的传送请求", "[lobby] Bob: 已拒绝 Alice 的传送请求",
				"[lobby] Alice: Carol 拒绝了你的传送请求", "[survival] Carol: 已拒绝 Alice 的传送请求",
				"[lobby] Alice: Carol 拒绝了传送到你身边的请求", "[survival] Carol: 没有待处理的请求");
	}

	@Test
	void tpacancelHereAndAcrossServers() throws Exception {
		// A cancelled request can no longer be accepted, and /tpacancel with nothing pending says
		// so.
		String out = run("""
				join Alice lobby
				join Bob lobby
				join Carol survival
				cmd Alice /tpa Bob
				cmd Alice /tpacancel
				cmd Bob /tpaccept
				cmd Alice /tpa Carol
				cmd Alice /tpacancel
				cmd Carol /tpaccept
				cmd Alice /tpacancel
				join Dave lobby
				cmd Dave /tpa Bob
				cmd Bob /tpaccept
				cmd Dave /tpacancel
				cmd Dave /tpahere Bob
				cmd Bob /tpdeny
				cmd Dave /tpacancel
				""");
		// A request that was answered can no longer be cancelled.
		assertFalse(out.contains("Bob: Dave 取消了请求"), out);
		has(out, "[lobby] Alice: 已取消发给 Bob 的请求", "[lobby] Bob: Alice 取消了请求", "[lobby] Bob: 没有待处理的请求",
				"[lobby] Alice: 已取消发给 Carol 的请求", "[survival] Carol: Alice 取消了请求", "[survival] Carol: 没有待处理的请求",
				"[lobby] Alice: 没有待处理的请求");
	}

	@Test
	void acceptAfterTheOvertimeIsRefused() throws Exception {
		// The overtime is set to 1 second and the accept comes after 1.3, so it is refused and
		// Alice stays at her join position.
		String out = run(config("overtime: 120", "overtime: 1"), """
				join Alice lobby
				join Bob lobby
				cmd Alice /tpa Bob
				sleep 1.3
				cmd Bob /tpaccept
				where Alice
				""");
		assertTrue(out.contains("[lobby] Bob: 请求已超时 "), out);
		has(out, "Alice @ lobby 0.5 64.0 0.5");
	}

	@Test
	void tabCompletesPlayersOfTheNetworkInTheGroup() throws Exception {
		// Amy is left out because creative shares no default group with survival. The prefix "a"
		// still matches Ann, and Bob is offered his own name.
		String out = run("""
				join Ann lobby
				join Bob survival
				join Amy creative
				tab Bob /tpa a
				tab Bob /tpa B
				""");
		has(out, "tab Bob: [Ann]", "tab Bob: [Bob]");
	}

	@Test
	void tpWithThreeArgumentsGoesToTheSeniorNamespace() throws Exception {
		// With three arguments, /tp is rewritten to minecraft:tp, which the backend here does not
		// know. With two arguments it stays with the plugin, which refuses a non-operator.
		String out = run("""
				join Alice lobby
				cmd Alice /tp a b c
				cmd Alice /tp a b
				""");
		has(out, "[lobby] Alice: Unknown command: minecraft:tp", "[lobby] Alice: 你没有权限: *");
	}

	@Test
	void safeLocationOverAGapAndBesideAnUnsafeBlock() throws Exception {
		// With safe-location on, a target hovering at y 70 over air gives a landing on the ground
		// at 64. Magma under Bob's 8.5 64 8.5 moves the landing one block over, to 7.5 64.0 8.5.
		String out = run(config(WAIT, NO_WAIT, "safe-location: false", "safe-location: true", "cooldown: 100", "cooldown: 0"), """
				join Alice lobby
				join Bob lobby
				move Bob 0.5 70 0.5
				cmd Alice /tpa Bob
				cmd Bob /tpaccept
				where Alice
				move Bob 8.5 64 8.5
				block lobby 8 63 8 MAGMA_BLOCK
				cmd Alice /tpa Bob
				cmd Bob /tpaccept
				where Alice
				""");
		has(out, "Alice @ lobby 0.5 64.0 0.5", "Alice @ lobby 7.5 64.0 8.5");
	}

	@Test
	void cooldownIsSharedWithTheOtherServers() throws Exception {
		// The cooldown started on lobby is still in force after Alice moves to survival.
		String out = run(config(WAIT, NO_WAIT), """
				join Alice lobby
				join Bob lobby
				join Carol survival
				cmd Alice /tpa Bob
				cmd Bob /tpaccept
				join Alice survival
				cmd Alice /tpa Carol
				""");
		assertTrue(out.contains("[survival] Alice: 传送冷却中, 还需 "), out);
	}

	@Test
	void displayNameOfTheBackendIsShownByTheProxy() throws Exception {
		// The nickname set on lobby must reach the proxy, so Bob on survival sees Ally after Alice
		// has been on both servers. The sleep gives that exchange a second.
		String out = run("""
				join Alice lobby
				nick Alice Ally
				join Alice survival
				join Alice lobby
				sleep 1
				join Bob survival
				cmd Bob /tpa Alice
				""");
		has(out, "[survival] Bob: 已向 Ally 发送传送请求");
	}

	@Test
	void gatesForOperatorsPermissionsAndTheConsole() throws Exception {
		// The tpa permission, empty by default, is set to ystp.tpa, so Alice is refused until she
		// gets it. The console is refused as a non-player.
		String out = run(config("tpa: \"\"", "tpa: ystp.tpa"), """
				join Alice lobby
				join Bob lobby
				cmd Alice /tp Bob
				cmd Alice /tpa Bob
				perm Alice ystp.tpa
				cmd Alice /tpa Bob
				op Bob
				cmd Bob /tp Alice
				console lobby tpa Bob
				""");
		has(out, "[lobby] Alice: 你没有权限: *", "[lobby] Alice: 你没有权限: ystp.tpa", "[lobby] Alice: 已向 Bob 发送传送请求",
				"[lobby] Bob: 正在传送到 Alice", "[lobby] CONSOLE: 只有玩家可以执行此命令");
	}

	@Test
	void aJsonMessageIsSentWithTellraw() throws Exception {
		// The sender message becomes a section with json and msg, and the backend prints JSON
		// messages with a "(json) " prefix and %s filled in.
		String out = run(config("    sender: \"已向 %s 发送传送请求\"",
				"    sender:\n      json: '{\"text\":\"-> %s\"}'\n      msg: \"已向 %s 发送传送请求\""), """
				join Alice lobby
				join Bob lobby
				cmd Alice /tpa Bob
				""");
		has(out, "[lobby] Alice: (json) {\"text\":\"-> Bob\"}");
	}

	@Test
	void quittingClearsThePlayersRequests() throws Exception {
		// After Alice quits and rejoins, Bob's request to her is gone.
		String out = run("""
				join Alice lobby
				join Bob lobby
				cmd Bob /tpa Alice
				quit Alice
				join Alice lobby
				cmd Alice /tpaccept
				""");
		has(out, "[lobby] Alice: 没有待处理的请求");
	}

	@Test
	void packetTableListsEveryType() throws Exception {
		// Runs ByteDataType's main from the plugin jar. It must print 30 lines of the form "NAME:
		// description [n, n]", one per packet type.
		Process p = new ProcessBuilder(JAVA, "-cp", PLUGIN, "yuan.plugins.ServerTp.share.ByteDataType").start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertEquals(30, out.lines().filter(l -> l.matches("\\w+: .+ \\[\\d, \\d\\]")).count(), out);
		assertTrue(out.contains("SET_COOL_DOWN_BROADCAST: 广播传送冷却 [7, 1]"), out);
	}
}
