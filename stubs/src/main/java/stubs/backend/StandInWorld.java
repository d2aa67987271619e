// Stand-in of a backend server's world: flat, STONE below y 64 and AIR from y 64 up, with blocks set by the console.
package stubs.backend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class StandInWorld implements World {
	private static final List<Material> PASSABLE = List.of(Material.AIR, Material.WATER, Material.LAVA, Material.FIRE);
	private final Map<List<Integer>, Material> changed = new HashMap<>();

	public void setType(int x, int y, int z, Material type) {
		changed.put(List.of(x, y, z), type);
	}

	@Override
	public Block getBlockAt(int x, int y, int z) {
		Material type = changed.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
		// The block keeps the type it had when fetched, whereas a real server's Block reads the
		// world live, so a later setType would show through it there.
		return new StandInBlock(type, x, y, z);
	}

	private final class StandInBlock implements Block {
		private final Material type;
		private final int x, y, z;

		StandInBlock(Material type, int x, int y, int z) {
			this.type = type;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public Material getType() {
			return type;
		}

		@Override
		public boolean isPassable() {
			return PASSABLE.contains(type);
		}

		@Override
		public boolean isLiquid() {
			return type == Material.WATER || type == Material.LAVA;
		}

		@Override
		public Chunk getChunk() {
			// chunk-local x and z, 0 to 15, as on a real server
			return (cx, cy, cz) -> getBlockAt((x & ~15) + cx, cy, (z & ~15) + cz);
		}

		@Override
		public World getWorld() {
			return StandInWorld.this;
		}

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}

		@Override
		public int getZ() {
			return z;
		}

		@Override
		public String toString() {
			return type + "[" + x + ", " + y + ", " + z + "]";
		}
	}
}
