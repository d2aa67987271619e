/*
 * An empty prefix returns the fixed entries followed by all data, including null. "Al" keeps only
 * "Alice", so "alex", "help" and null are dropped.
 */
package yuan.plugins.ServerTp.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandManagerTest {

	@Test
	void getListsEverythingForNoPrefixElseTheMatchingData() {
		List<String> data = Arrays.asList("Alice", null, "alex", "Bob");
		assertEquals(Arrays.asList("help", "Alice", null, "alex", "Bob"), CommandManager.get("", List.of("help"), data));
		assertEquals(List.of("Alice"), CommandManager.get("Al", List.of("help"), data));
	}
}
