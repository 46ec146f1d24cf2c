/*
 * Handles the plugin's admin subcommands for the auto-message broadcaster: starting and stopping
 * it, showing, adding, deleting and editing messages, and changing prefix, suffix, timing and flag
 * settings. Each method reports back through Helper.sendMessage. Messages live both in
 * plugin.getMessages() and in the file at plugin.getMsgPath(). Settings live in the plugin config.
 * Changes cancel the scheduled task identified by plugin.getPid() before writing. Afterwards they
 * restart it with msgStart(pro.starttime) or call plugin.onEnable().
 */
package de.elvera.richautomessage;

import java.io.FileWriter;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Commands {
	private CommandSender sender;
	private String[] args;
	private RichAutoMessage plugin;
	
	public Commands( CommandSender sender, String[] args, RichAutoMessage plugin ) {
		this.sender = sender;
		this.args = args;
		this.plugin = plugin;
	}
	
	/**
	 * Single quotes are stripped from the setting so a value stored as 'true' still compares equal
	 * to true. The running flag is checked first, so a second start call only reports and returns.
	 */
	public void execRamStart( CommandSender sender ) {
		String sendmessages = plugin.getConfig().getString( "normal.sendmessages" ) ;
		sendmessages = sendmessages.replace("'", "" ) ;
		if( plugin.isRunning() == true ) {
			Helper.sendMessage(sender, "Already running." );
			return;
		}
		if( sendmessages.equalsIgnoreCase( "true" ) ) {
			Helper.sendMessage(sender, "Starting ..." );
			plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
			Helper.sendMessage(sender, "Successfully started." );
		} else {
			Helper.sendMessage(sender, "'Send Messages' is set to false. You can't start the messages." );
			return;
		}
	}
	
	/**
	 * Cancels the task held in plugin.getPid() and clears the running flag, which is the flag
	 * execRamStart checks before starting again.
	 */
	public void execRamStop( CommandSender sender ) {
		if( plugin.isRunning() == true ) {
			Helper.sendMessage(sender, "Stopping ..." );
			Bukkit.getServer().getScheduler().cancelTask( plugin.getPid() ) ;
			plugin.setRunning( false ) ;
			Helper.sendMessage(sender, "Successfully stopped." );
		} else {
			Helper.sendMessage(sender, "Already stopped." );
			return;
		}
	}
	
	/**
	 * Message IDs are printed starting at 1, the same numbering that execRamMsgDel and
	 * execRamMsgEdit convert back with ID minus 1.
	 */
	public void execRamMsgShow( CommandSender sender ) {
		Helper.sendMessage(sender, "Prefix: " + plugin.getConfig().getString( "normal.prefix" ) );
		Helper.sendMessage(sender, "Suffix: " + plugin.getConfig().getString( "normal.suffix" ) );
		Helper.sendMessage(sender, "Messages: " ) ;
		
		for( int i = 0; i < plugin.getMessages().size(); i++ ) {
			Helper.sendMessage(sender, ( i+1 ) + ": " + Helper.colorcode( plugin.getMessages().get(i) ) );
		}
	}
	
	/**
	 * The first two arguments are skipped and each later word is followed by a space. For example,
	 * words "Hello" and "all" give "Hello all ". The text goes into the in-memory list and is
	 * appended as a new line to the messages file.
	 */
	public void execRamMsgAdd( CommandSender sender, String[] args ) {
		String newMsg = "";
		
		for( int i = 2; i<args.length; i++ ) {
			newMsg += args[i] + " ";
		}
		
		plugin.getMessages().add( newMsg ) ;
		
		Helper.sendMessage(sender, "'" + newMsg + "' was added successfully." ) ;
		
		try {
			// The second argument true opens the file in append mode, so existing lines are kept.
			FileWriter fon = new FileWriter( plugin.getMsgPath(), true );
			fon.write( newMsg + "\n" ) ;
			fon.close() ;
		
		} catch( Exception ex ) {
			ex.printStackTrace();
			Helper.sendMessage(sender, "Could not add the message. Abort." ) ;
			Helper.sendMessage(sender, "Check server console for a ful error report" );
		}
	}
	
	/**
	 * A missing or non-numeric ID throws inside the try and ends in the generic failure messages.
	 * A valid ID runs from 1 to the list size: with 3 messages, ID 4 or 0 is rejected. With one
	 * message left, the delete is refused, so the file never becomes empty this way.
	 */
	public void execRamMsgDel( CommandSender sender, String[] args ) {
		try {
			int delMsg = Integer.parseInt( args[2] ) ;

			if( delMsg < 1 || delMsg > plugin.getMessages().size() ) {
				Helper.sendMessage(sender, "Message " + args[2] + " is out of bounds. Please chose a lower ID.");
				return;
			}
			if( plugin.getMessages().size() == 1 ) {
				Helper.sendMessage(sender, "The last Message isn't deletable." );
				return;
			}

			Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
			// Without the append flag the file is truncated, and the loop rewrites every line
			// except the deleted one from the in-memory list.
			FileWriter fon = new FileWriter( plugin.getMsgPath() );

			for( int i = 0; i < plugin.getMessages().size(); i++ ) {

				if( i!= ( delMsg - 1 ) ) {
					fon.write( plugin.getMessages().get(i) + "\n" ) ;
				}
			}

			fon.close() ;
			Helper.sendMessage(sender, "Message " + delMsg + " was deleted." ) ;
			// The file is now the source of truth. onEnable is called with the on-enable message
			// flag cleared after the rewrite.
			plugin.setOnEnableMsg( false ) ;
			plugin.onEnable() ;

		} catch( Exception ex ) {
			ex.printStackTrace();
			Helper.sendMessage(sender, "Could not remove the message." ) ;
			Helper.sendMessage(sender, "Check for illegal characters." ) ;
			Helper.sendMessage(sender, "Check server console for a ful error report" );
		}
	}
	
	public void execRamMsgEdit( CommandSender sender, String[] args ) {
		String newMsg = "";
		
		for( int i = 3; i<args.length; i++ ) {
			newMsg += args[i] + " ";
		}
		
		try {

			int changeMsg = Integer.parseInt( args[2] ) ;

			if( changeMsg < 1 || changeMsg  > plugin.getMessages().size() ) {
				Helper.sendMessage(sender, "Message " + args[2] + " is out of bounds. Please chose a lower ID.");
				return;
			}

			Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
			FileWriter fon = new FileWriter( plugin.getMsgPath() );

			for( int i = 0; i < plugin.getMessages().size(); i++ ) {

				if( i!= ( changeMsg - 1  ) ) {
					fon.write( plugin.getMessages().get(i) + "\n" ) ;

				} else {
					fon.write( newMsg + "\n" ) ;
				}

			}

			fon.close() ;
			Helper.sendMessage(sender, "Message " + args[2] + " was edited to " + newMsg ) ;
			plugin.setOnEnableMsg( false ) ;
			plugin.onEnable() ;

		} catch( Exception ex ) {
			ex.printStackTrace();
			Helper.sendMessage(sender, "Could not edit the message." ) ;
			Helper.sendMessage(sender, "Check for illegal characters." ) ;
			Helper.sendMessage(sender, "Check server console for a ful error report" );
		}
	}
	
	/**
	 * The scheduled task is cancelled, the joined words are saved as the prefix, and msgStart is
	 * called again. This happens whether or not messages were running before.
	 */
	public void execRamPrefixSet( CommandSender sender, String[] args ) {
		Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
		String newPref = "";
		
		for( int i = 2; i<args.length; i++ ) {
			newPref += args[i] + " ";
		}
		
		plugin.getConfig().set( "normal.prefix", newPref ) ;
		plugin.saveConfig() ;
		Helper.sendMessage(sender, "Prefix was set to " + Helper.colorcode( plugin.getConfig().getString( "normal.prefix" ) ) );
		plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
	}
	
	public void execRamSuffixSet( CommandSender sender, String[] args ) {
		Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
		String newSuff = "";
		for( int i = 2; i<args.length; i++ ) {
			newSuff += args[i] + " ";
		}
		plugin.getConfig().set( "normal.suffix", newSuff ) ;
		plugin.saveConfig() ;
		Helper.sendMessage(sender, "Suffix was set to " + Helper.colorcode( plugin.getConfig().getString( "normal.suffix" ) ) );
		plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
	}
	
	public void execRamIntervalSet( CommandSender sender, String[] args ) {
		// A non-numeric argument throws here, before the running task is cancelled.
		int newInterv = Integer.parseInt( args[2] ) ;
		Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
		plugin.getConfig().set( "normal.interval", newInterv ) ;
		plugin.saveConfig() ;
		Helper.sendMessage(sender, "Interval was set to " + Helper.colorcode( plugin.getConfig().getString( "normal.interval" ) ) );
		plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
	}
	
	/**
	 * The value is saved first and then read back from the config for msgStart, so the restart
	 * already uses the new start time.
	 */
	public void execRamStarttimeSet( CommandSender sender, String[] args ) {
		int newStarttime = Integer.parseInt( args[2] ) ;
		Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
		plugin.getConfig().set( "pro.starttime", newStarttime ) ;
		plugin.saveConfig() ;
		Helper.sendMessage(sender, "Starttime was set to " + Helper.colorcode( plugin.getConfig().getString( "pro.starttime" ) ) );
		plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
	}
	
	/**
	 * Only pro.startuptime is changed; the restart that follows still uses pro.starttime.
	 */
	public void execRamStartuptimeSet( CommandSender sender, String[] args ) {
		int newStartuptime = Integer.parseInt( args[2] ) ;
		Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
		plugin.getConfig().set( "pro.startuptime", newStartuptime ) ;
		plugin.saveConfig() ;
		Helper.sendMessage(sender, "Startuptime was set to " + Helper.colorcode( plugin.getConfig().getString( "pro.startuptime" ) ) );
		plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
	}
	
	/**
	 * The non-short-circuit | still evaluates both comparisons. The argument is stored as typed,
	 * so "TRUE" is saved as "TRUE".
	 */
	public void execRamRandomSet( CommandSender sender, String[] args ) {
		if( args[2].equalsIgnoreCase( "false" ) | args[2].equalsIgnoreCase( "true" ) ) {
			Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
			plugin.getConfig().set( "normal.random", args[2] ) ;
			plugin.saveConfig() ;
			Helper.sendMessage(sender, "Random was set to " + plugin.getConfig().getString( "normal.random" ) );
			plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
		} else {
			Helper.sendMessage(sender, "Wrong argument. Please type 'false' or 'true'" ) ;
			return;
		}
	}
	
	/**
	 * The saved text is what execRamStart later reads, strips of quotes and compares ignoring
	 * case.
	 */
	public void execRamSendmessagesSet( CommandSender sender, String[] args ) {
		if( args[2].equalsIgnoreCase( "false" ) | args[2].equalsIgnoreCase( "true" ) ) {
			Bukkit.getScheduler().cancelTask( plugin.getPid() ) ;
			plugin.getConfig().set( "normal.sendmessages", args[2] ) ;
			plugin.saveConfig() ;
			Helper.sendMessage(sender, "Send messages was set to " + plugin.getConfig().getString( "normal.sendmessages" ) );
			plugin.msgStart( plugin.getConfig().getInt( "pro.starttime" ) ) ;
		} else {
			Helper.sendMessage(sender, "Wrong argument. Please type 'false' or 'true'" ) ;
			return;
		}
	}
}
