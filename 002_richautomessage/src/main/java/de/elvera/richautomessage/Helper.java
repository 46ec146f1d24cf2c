/*
 * Static helpers for a Bukkit plugin: a permission check that tells refused players why, a
 * prefixed message sender for players or the console, colour-code conversion, and setup of the
 * messages file. msgFileCreate creates the file held in RichAutoMessage.msg, then appends four
 * default lines through writeMsgDefault. Both methods print failures to standard error and return
 * normally.
 */
package de.elvera.richautomessage;

import java.io.File;
import java.io.FileWriter;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Helper {

	
	/**
	 * Non-player senders, such as the console, always pass. A player without the permission is
	 * sent a refusal message and gets false.
	 */
	public static boolean hasPermission(CommandSender sender, String permission) {
		if (sender instanceof Player) {
			Player p = (Player) sender;
			if (!p.hasPermission(permission)) {
				p.sendMessage("Sorry, you don't have Permissions to perform this Command.");
			}
			return p.hasPermission(permission);
		} else
			return true;

	}

	public static void sendMessage(CommandSender sender, String msg) {
		// Players see a yellow prefix with white text. The console branch prints the same prefix
		// without colour codes.
		String chatMsg = ChatColor.YELLOW + "[RichAutoMessage] " + ChatColor.WHITE + msg;
		if (sender instanceof Player) {
			Player p = (Player) sender;
			p.sendMessage(chatMsg);
		} else {
			System.out.println("[RichAutoMessage] " + msg);
		}
	}
	
	// Turns '&' colour codes into the section-sign form used by Minecraft chat.
	public static String colorcode(String txt) {
		String full = txt.replace("&", "§");
		return full;
	}
	public static void msgFileCreate() {
		try {
			RichAutoMessage.msg.createNewFile();
			writeMsgDefault();
		} catch (Exception ex) {
			System.err.println("[RichAutoMessage] could not create messages.txt");
            System.err.println("[RichAutoMessage] Starting Error Report.");
            ex.printStackTrace();
            System.err.println("[RichAutoMessage] Ending Error Report.");
            System.err.println("[RichAutoMessage] Stopping ...");
		}
	}
	public static void writeMsgDefault() {
		// The writer opens in append mode on a fixed relative path. Calling this on a non-empty
		// file adds the four lines again instead of replacing them.
		try { FileWriter fon = new FileWriter("plugins/RichAutoMessage/messages.txt", true);
		fon.write("<default> Thank you for downloading 'RichAutoMessage'\n");
		fon.write("<default> 'RichAutoMessage' by PluginAuthor\n");
		fon.write("<default> Change these messages in 'plugins/RichAutoMessage/messages.txt'\n");
		fon.write("<default> Also configure lots of things in 'plugins/RichAutoMessage/config.yml'\n");
		fon.close();
	} catch (Exception ex) {
		System.err.println("[RichAutoMessage] could not write default messages");
        System.err.println("[RichAutoMessage] Starting Error Report.");
        ex.printStackTrace();
        System.err.println("[RichAutoMessage] Ending Error Report.");
        System.err.println("[RichAutoMessage] Stopping ...");
	}
}
	
	public static boolean isEmpty(String path) {
		File f = new File(path);
		// File.length returns 0 for a missing file, so a nonexistent path also counts as empty.
		if (f.length() == 0) {
	        
	        return true;
	    } else
			return false;
		}
	
}
