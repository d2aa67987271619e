// Stand-in of the Bukkit API: the block materials that the flat world and ban-blocks.yml name.
package org.bukkit;

import java.util.Locale;

public enum Material {
	AIR, STONE, WATER, LAVA, FIRE, MAGMA_BLOCK, CACTUS, CAMPFIRE;

	public boolean isAir() {
		return this == AIR;
	}

	public static Material matchMaterial(String name) {
		String key = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
		if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
		try {
			return valueOf(key);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
