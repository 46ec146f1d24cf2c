/*
 * Shared static helpers for the plugin: a permission check, tagged output to players or the
 * console, and conversion of ampersand colour codes. It also creates the messages file and fills
 * it with default lines. File errors are caught and printed to standard error instead of being
 * thrown.
 */
package de.elvera.richautomessage;

import java.io.File;
import java.io.FileWriter;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Helper {

	/**
	 * Senders that are not players, such as the console, always pass. Players without the
	 * permission get a notice and the method returns false.
	 */
	public static boolean hasPermission(CommandSender sender, String permission) {
		if( sender instanceof Player ) {
			Player p = (Player)sender;
			if( !p.hasPermission( permission ) ) {
				p.sendMessage( "Sorry, you don't have Permissions to perform this Command." ) ;
			}
			return p.hasPermission( permission );
		}
		return true;
	}
	
	/**
	 * Players get the tag in yellow and the text in white, while other senders get plain output on
	 * standard output.
	 */
	public static void sendMessage( CommandSender sender, String msg ) {
		String chatMsg = ChatColor.YELLOW + "[RichAutoMessage] " + ChatColor.WHITE + msg;
		if( sender instanceof Player ) {
			Player p = (Player)sender;
			p.sendMessage( chatMsg );
		} else {
			System.out.println( "[RichAutoMessage] " + msg ) ;
		}
	}
	
	/**
	 * Turns &0 to &f into chat colours. Codes are case sensitive, so &A stays as written.
	 */
	public static String colorcode( String text ) {
		// replaceAll takes regular expressions, but these patterns have no special characters, so
		// each one matches the two literal characters. For example, "&cHi" becomes the red code
		// followed by "Hi".
		String result = text;

		result = result.replaceAll("&0", "" + ChatColor.BLACK) ;
		result = result.replaceAll("&1", "" + ChatColor.DARK_BLUE) ;
		result = result.replaceAll("&2", "" + ChatColor.DARK_GREEN) ;
		result = result.replaceAll("&3", "" + ChatColor.DARK_AQUA) ;
		result = result.replaceAll("&4", "" + ChatColor.DARK_RED) ;
		result = result.replaceAll("&5", "" + ChatColor.DARK_PURPLE) ;
		result = result.replaceAll("&6", "" + ChatColor.GOLD) ;
		result = result.replaceAll("&7", "" + ChatColor.GRAY) ;
		result = result.replaceAll("&8", "" + ChatColor.DARK_GRAY) ;
		result = result.replaceAll("&9", "" + ChatColor.BLUE) ;
		result = result.replaceAll("&a", "" + ChatColor.GREEN) ;
		result = result.replaceAll("&b", "" + ChatColor.AQUA) ;
		result = result.replaceAll("&c", "" + ChatColor.RED) ;
		result = result.replaceAll("&d", "" + ChatColor.LIGHT_PURPLE) ;
		result = result.replaceAll("&e", "" + ChatColor.YELLOW) ;
		result = result.replaceAll("&f", "" + ChatColor.WHITE) ;

		return result;
	}
	
	/**
	 * Creates the file held in RichAutoMessage.msg and then writes the default lines into it.
	 */
	public static void msgFileCreate() {
		try {
			RichAutoMessage.msg.createNewFile() ;
			Helper.writeMsgDefault() ;
		} catch ( Exception ex ) {
			System.err.println( "[RichAutoMessage] could not create messages.txt" ) ;
			System.err.println( "[RichAutoMessage] Starting Error Report.") ;
			ex.printStackTrace() ;
			System.err.println( "[RichAutoMessage] Ending Error Report." ) ;
			System.err.println( "[RichAutoMessage] Stopping ..." ) ;
		}
	}
	
	public static void writeMsgDefault() {
		try {
			// Append mode means that on a file which already has content, the default lines are
			// added after the existing ones.
			FileWriter fon = new FileWriter( "plugins/RichAutoMessage/messages.txt", true ) ;
			fon.write( "<default> Thank you for downloading 'RichAutoMessage'\n" ) ;
			fon.write( "<default> 'RichAutoMessage' by ExampleAuthor\n" ) ;
			fon.write( "<default> Change these messages in 'plugins/RichAutoMessage/messages.txt'\n" ) ;
			fon.write( "<default> Also configure lots of things in 'plugins/RichAutoMessage/config.yml'\n" ) ;
			fon.close() ;
		} catch( Exception ex ) {
			System.err.println( "[RichAutoMessage] could not write default messages" ) ;
			System.err.println( "[RichAutoMessage] Starting Error Report.") ;
			ex.printStackTrace() ;
			System.err.println( "[RichAutoMessage] Ending Error Report." ) ;
			System.err.println( "[RichAutoMessage] Stopping ..." ) ;
		}
	}
	
	/**
	 * File.length returns 0 for a missing file as well, so a path that does not exist also counts
	 * as empty.
	 */
	public static boolean isEmpty( String path ) {
		File f = new File( path ) ;
		if( f.length() == 0 ) {
			return true;
		} else {
			return false;
		}
	}
}
