/*
 * Registers tpdeny, which ignores its arguments and hands the sender's answer to
 * CmdTpaccpet.handle as a refusal.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import java.util.Collection;

import lombok.NonNull;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import yuan.plugins.ServerTp.bukkit.MESSAGE;
import yuan.plugins.ServerTp.bukkit.util.command.AbstractCommand;

/**
 * tpdeny 命令执行器
 */
public class CmdTpdeny implements MESSAGE{
	

	public static final void init(Collection<String> cmds, @NonNull String description,
			@NonNull String usageMessage, String permission) {
		AbstractCommand cmd = new AbstractCommand() {
			@Override
			public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
				// false marks this answer as a denial.
				CmdTpaccpet.handle((Player)sender, false);
				return true;
			}
		};
		Cmd.registerCommand(cmd, cmds, description, usageMessage, permission);

	}
	private CmdTpdeny() {
	}

}
