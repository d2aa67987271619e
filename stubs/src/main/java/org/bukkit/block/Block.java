// Stand-in of the Bukkit API: one block of a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
	Material getType();

	boolean isPassable();

	boolean isLiquid();

	Chunk getChunk();

	World getWorld();

	int getX();

	int getY();

	int getZ();
}
