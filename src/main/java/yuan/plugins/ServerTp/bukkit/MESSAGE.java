/*
 * Holds the plugin's message texts as constants, each built through Main.mes when the interface is
 * first initialised, and provides the two ways to send one. StrMsg formats plain text and sends it
 * to the sender. JsonMsg formats a JSON text and has the console run tellraw for the sender's
 * name. Both log a warning and fall back to the unformatted text when the arguments do not fit the
 * format.
 */
package yuan.plugins.ServerTp.bukkit;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

// 将各种消息提取为接口对象
public interface MESSAGE {
    /**
     * Each constant is assigned once, during interface initialisation.
     */
    Msg NO_PERMISSION = mes("no-permission");
    Msg NOT_PLAYER = mes("not-player");

    Msg TP_SELF = mes("teleport-self", 2);
    Msg COOL_DOWN = mes("cool-down", 2);
    Msg C_PNF = mes("player-not-found", 2);
    Msg C_NSP = mes("no-server-permission", 2);

    Msg C_TP_S = mes("tp.sender", 2);
    Msg C_TP_R = mes("tp.receiver", 2);
    Msg C_TPO = mes("tp.other", 2);

    Msg C_TPH_S = mes("tp-here.sender", 2);
    Msg C_TPH_R = mes("tp-here.receiver", 2);

    Msg C_TPAH_S = mes("tpa-here.sender", 2);
    Msg C_TPAH_R = mes("tpa-here.receiver", 2);

    Msg C_TPA_S = mes("tpa.sender", 2);
    Msg C_TPA_R = mes("tpa.receiver", 2);

    Msg C_TPY_S = mes("tpaccept.sender", 2);
    Msg C_TPY_S_W = mes("tpaccept.sender-wait", 2);
    Msg C_TPY_S_F = mes("tpaccept.sender-fail", 2);
    Msg C_TPY_R = mes("tpaccept.receiver", 2);
    Msg C_TPY_R_F = mes("tpaccept.receiver-fail", 2);
    Msg C_TPY_NON_REQ = mes("tpaccept.non-req", 2);
    Msg C_TPY_OT = mes("tpaccept.overtime", 2);

    Msg C_TPYH_S = mes("tpaccept-here.sender", 2);
    Msg C_TPYH_S_F = mes("tpaccept-here.sender-fail", 2);
    Msg C_TPYH_R = mes("tpaccept-here.receiver", 2);
    Msg C_TPYH_R_W = mes("tpaccept-here.receiver-wait", 2);
    Msg C_TPYH_R_F = mes("tpaccept-here.receiver-fail", 2);

    Msg C_TPC_MS = mes("tpacancel.move-sender", 2);
    Msg C_TPC_MR = mes("tpacancel.move-receiver", 2);
    Msg C_TPC_S = mes("tpacancel.sender", 2);
    Msg C_TPC_R = mes("tpacancel.receiver", 2);

    Msg H_TP = mes("help.tp");
    Msg H_TPA = mes("help.tpa");
    Msg H_TPAH = mes("help.tpahere");
    Msg H_TPH = mes("help.tphere");

    static Msg mes(String node) {
        return Main.getMain().mes(node);
    }

    static Msg mes(String node, int type) {
        return Main.getMain().mes(node, type);
    }

    /**
     * Initialisers run in textual order, so this removal of the in-memory message section happens
     * after every Msg constant above has been created; the field always holds null.
     */
    Void NULL = removeConfig();
    static Void removeConfig() {
        Main.getMain().getConfig().set("message", null);
        return null;
    }

    // 消息实体类
    abstract class Msg {
        public abstract void send(CommandSender sender, Object...args);
        public abstract String getMsg();

        @Override
        public String toString() {
            return getMsg();
        }

        /**
         * The private constructor lets only the classes nested in this interface extend Msg.
         */
        private Msg() {}
    }

    @Getter @RequiredArgsConstructor @EqualsAndHashCode(callSuper = false)
    final class StrMsg extends Msg {
        @NonNull private final String msg;

        @Override
        public void send(CommandSender sender, Object... args) {
            String msg = this.msg;
            // With no arguments the text is sent as it is, so a literal % in it is not read as a
            // format.
            if (args.length != 0) {
                try {
                    msg = String.format(msg, args);
                } catch (IllegalArgumentException e) {
                    Main.getMain().getLogger().warning("错误的格式化: " + msg + ", 参数: " + Arrays.deepToString(args));
                }
            }
            sender.sendMessage(msg);
        }
    }

    @Getter @EqualsAndHashCode(callSuper = false)
    final class JsonMsg extends Msg{
        
        @NonNull private final String json;
        @NonNull private final String msg;


        /**
         * The leading space separates the player name from the JSON when send builds "tellraw
         * <name> <json>"; metaMsg is only what getMsg returns.
         */
        public JsonMsg(@NonNull String json, String metaMsg) {
            this.json = " " + json;
            this.msg = metaMsg;
        }

        @Override
        public void send(CommandSender sender, Object... args) {
            String cmd = this.json;

            if (args.length != 0) {
                try {
                    //noinspection StringFormatCanBeReplacedByMessageFormat
                    cmd = String.format(cmd, args);
                } catch (IllegalArgumentException e) {
                    Main.getMain().getLogger().warning("错误的格式化: " + cmd + ", 参数: " + Arrays.deepToString(args));
                }
            }

            // Runs as the console and targets the receiver by the sender's name.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + sender.getName() + cmd);
        }
    }
}
