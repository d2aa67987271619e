/*
 * Unit tests of BlockUtil.getSafeLocation. They check that a search from air goes down, a search
 * from stone goes up, and a column without room sends the search to a nearby column.
 */
package yuan.plugins.ServerTp.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import stubs.backend.StandInWorld;

/** The flat world of the stand-in backend: STONE below y 64, AIR above. */
class BlockUtilTest {
	private final StandInWorld world = new StandInWorld();

	@Test
	void searchesDownFromAirAndUpFromStone() {
		assertEquals(64, BlockUtil.getSafeLocation(new Location(world, 3.5, 80, -20.5)).getY());
		// Block 3, 64, -21 is the column under x 3.5, z -20.5, since block coordinates are the
		// floor of each value. Even with water there, the expected height is still 64.
		world.setType(3, 64, -21, Material.WATER);
		assertEquals(64, BlockUtil.getSafeLocation(new Location(world, 3.5, 80, -20.5)).getY());
		assertEquals(64, BlockUtil.getSafeLocation(new Location(world, 3.5, 50, -20.5)).getY());
	}

	@Test
	void searchesNearWhenTheColumnHasNoPlace() {
		// Stone from y 64 up to 255 leaves column 0, 0 no room at all.
		for (int y = 64; y < 256; y++) world.setType(0, y, 0, Material.STONE);
		Location loc = BlockUtil.getSafeLocation(new Location(world, 0.5, 66, 0.5));
		assertEquals(64, loc.getY());
		assertTrue(loc.getBlockX() != 0 || loc.getBlockZ() != 0, loc.toString());
		// The replacement column must be another one, at most 5 blocks away on each axis.
		assertTrue(Math.abs(loc.getBlockX()) <= 5 && Math.abs(loc.getBlockZ()) <= 5, loc.toString());
	}
}
