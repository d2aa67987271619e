/*
 * Unit tests of Cmd's static request, cooldown and command-rewrite logic, using players built from
 * a dynamic Proxy. The players record every plugin message sent through them into sent, and
 * replies are fed straight to Cmd.INSTANCE.onPluginMessageReceived.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import yuan.plugins.ServerTp.share.ByteDataType;
import yuan.plugins.ServerTp.share.ShareData;

class CmdTest {
	private final List<byte[]> sent = new ArrayList<>();

	/** A player that keeps the plugin messages sent through it. */
	private Player player(String name) {
		// Any other method returns null, so a method with a primitive return type would throw
		// NullPointerException on unboxing. args[2] is the data argument of sendPluginMessage.
		return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class}, (p, m, args) -> switch (m.getName()) {
			case "getName" -> name;
			case "hasPermission" -> false;
			case "sendPluginMessage" -> sent.add((byte[]) args[2]);
			default -> null;
		});
	}

	private static byte[] reply(ByteDataType type, byte id, String display) {
		// Byte 2, right after the two-byte header, carries the search id that the reply must echo.
		// A display name, when given, is appended after it.
		byte[] bs = ShareData.create(type, 3);
		bs[2] = id;
		return display == null ? bs : ShareData.append(bs, display);
	}

	@Test
	void eachSearchIsAnsweredOnceUnderItsOwnId() {
		List<String> answers = new ArrayList<>();
		Player p = player("Alice");
		Cmd.search(p, "Bob", true, (find, allow, d) -> answers.add("Bob " + find + allow + d));
		Cmd.search(p, "Carol", false, (find, allow, d) -> answers.add("Carol " + find + allow + d));
		// Each search sends one packet: byte 2 holds its id, byte 3 holds 1 or 0 for the boolean
		// flag, and the name starts at index 4.
		byte bob = sent.get(0)[2], carol = sent.get(1)[2];
		assertEquals(1, sent.get(0)[3]);
		assertEquals(0, sent.get(1)[3]);
		assertEquals("Carol", ShareData.readString(sent.get(1), 4));
		// The answers arrive in the opposite order to the requests, yet each reaches its own
		// callback because they are matched by id.
		Cmd.INSTANCE.onPluginMessageReceived(ShareData.BC_CHANNEL, p, reply(ByteDataType.FIND_F, carol, null));
		Cmd.INSTANCE.onPluginMessageReceived(ShareData.BC_CHANNEL, p, reply(ByteDataType.FIND_DIS_ALLOW, bob, "Bobby"));
		assertEquals(List.of("Carol falsefalsenull", "Bob truefalseBobby"), answers);
		// Bob's id was already answered, so a second reply under it throws.
		assertThrows(IllegalArgumentException.class,
				() -> Cmd.INSTANCE.onPluginMessageReceived(ShareData.BC_CHANNEL, p, reply(ByteDataType.FIND_S, bob, "Bobby")));
	}

	@Test
	void cooldownRunsFromTheLastTeleportHereOrElsewhere() {
		Player alice = player("Alice"), dave = player("Dave");
		// The cooldown is set in seconds but reported in milliseconds: 100 seconds just set leaves
		// between 99,000 and 100,000.
		Cmd.setCooldown(100);
		Cmd.setPlayerCoolDown(alice);
		assertEquals(ByteDataType.SET_COOL_DOWN, ByteDataType.parseType(sent.get(0)));
		long left = Cmd.checkCoolDown(alice);
		assertTrue(left > 99_000 && left <= 100_000, "" + left);
		// The 10 bytes are the header plus an 8-byte time at index 2, with the name appended. A
		// start 60 seconds ago out of 100 leaves about 40,000 ms for Dave.
		byte[] bs = ShareData.create(ByteDataType.SET_COOL_DOWN_BROADCAST, 10);
		ShareData.write(bs, System.currentTimeMillis() - 60_000, 2);
		Cmd.INSTANCE.onPluginMessageReceived(ShareData.BC_CHANNEL, alice, ShareData.append(bs, "Dave"));
		left = Cmd.checkCoolDown(dave);
		assertTrue(left > 39_000 && left <= 40_000, "" + left);
		// With the cooldown at 0, every player, including one never seen, gets 0.
		Cmd.setCooldown(0);
		assertEquals(0, Cmd.checkCoolDown(alice));
		assertEquals(0, Cmd.checkCoolDown(player("Nobody")));
	}

	@Test
	void changeRewritesARegisteredTpWithThreeOrMoreSpaces() {
		// CMDS is static, so "tp" stays registered for the rest of the JVM. change keeps the typed
		// case, giving "/minecraft:TP", and returns null with fewer than three arguments or for an
		// unregistered command.
		CmdTp.CMDS.add("tp");
		assertEquals("/minecraft:TP a b c", CmdTp.change("/TP a b c"));
		assertNull(CmdTp.change("/tp a b"));
		assertNull(CmdTp.change("/tpa a b c"));
		assertNull(CmdTp.change("/tp"));
	}
}
