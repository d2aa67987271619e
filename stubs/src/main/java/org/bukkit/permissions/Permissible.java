// Stand-in of the Bukkit API: something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {
	boolean hasPermission(String name);

	boolean isOp();
}
