/*
 * Runs a Bukkit plugin that broadcasts the lines of a messages text file on a repeating scheduler
 * task, to online players who have the receive permission. On enable it makes sure the folder and
 * file exist, fills an empty file with defaults, reads every line into the messages list, writes
 * the config defaults and then schedules the task through msgStart. A richautomessage command is
 * turned into a lowercase dotted string and matched against the Subcommand prefixes.
 * execSubcommand then answers from the config or hands the work to Commands. Commands shares the
 * messages list, the task id in pid and the running flag through the getters and setters, and a
 * reload cancels the task by pid before running the enable sequence again.
 */
package de.elvera.richautomessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RichAutoMessage extends JavaPlugin {
	
	// SETTINGS
	final String version = "1.4.2";
	final String author  = "Sam Placeholder";	
	
	// GLOBALS
	private int pid = 0;
	/**
	 * Holds the position of the next message in sequential mode. It lives in the plugin, not in
	 * the task, so a reload does not reset it and the order carries on; the task wraps it to 0
	 * when it is out of range.
	 */
	private int messageIndex = 0;
	private boolean running = false;
	/**
	 * Reload sets this to false so that its rerun of onEnable skips the activation lines.
	 */
	private boolean onEnableMsg = true;
	/**
	 * Names the same file as msgPath: the existence check uses this File, while reading uses the
	 * msgPath string.
	 */
	public static File msg = new File("plugins/RichAutoMessage/messages.txt");
	private File main = new File("plugins/RichAutoMessage/");
	private List<String> messages;
	private String msgPath = "plugins/RichAutoMessage/messages.txt";
	
	/**
	 * Each constant pairs a dotted command prefix, an alias prefix and a permission suffix.
	 * onCommand tests the constants in declaration order and takes the first whose prefix begins
	 * the entered text. The trailing dot makes each prefix match whole words only, so
	 * 'richautomessage.starttime.show.' does not match RAM_START's 'richautomessage.start.'.
	 */
	public enum Subcommand {
        RAM_START               ("richautomessage.start.", 
        		                 "ram.start.", 
        		                 "ram.start."),
        RAM_STOP                ("richautomessage.stop.", 
        		                 "ram.stop.", 
        		                 "ram.stop."),
        RAM_RELOAD              ("richautomessage.reload.", 
        		                 "ram.reload.", 
        		                 "ram.reload."),
        RAM_INFO                ("richautomessage.info.", 
		                         "ram.info.", 
		                         "ram.info."),
		RAM_VERSION             ("richautomessage.version.", 
		                         "ram.version.", 
		                         "ram.version."),
		RAM_HELP                ("richautomessage.help.", 
				                 "ram.help.", 
				                 "ram.help."),
		RAM_MSG_SHOW            ("richautomessage.msg.show.", 
				                 "ram.msg.show.", 
                                 "ram.msg.show."),
		RAM_MSG_ADD             ("richautomessage.msg.add.", 
				                 "ram.msg.add.", 
				                 "ram.msg.add."), 
		RAM_MSG_DEL             ("richautomessage.msg.del.", 
				                 "ram.msg.del.", 
				                 "ram.msg.delete."),  
		RAM_MSG_EDIT            ("richautomessage.msg.edit.", 
				                 "ram.msg.edit.", 
				                 "ram.msg.edit."),
		RAM_PREFIX_SHOW         ("richautomessage.prefix.show.", 
				                 "ram.prefix.show.", 
				                 "ram.prefix.show."),
		RAM_PREFIX_SET          ("richautomessage.prefix.set.", 
				                 "ram.prefix.set.", 
				                 "ram.prefix.set."),
		RAM_SUFFIX_SHOW         ("richautomessage.suffix.show.", 
				                 "ram.suffix.show.", 
				                 "ram.suffix.show."),
		RAM_SUFFIX_SET          ("richautomessage.suffix.set.", 
				                 "ram.suffix.set.", 
				                 "ram.suffix.set."),
		RAM_INTERVAL_SHOW       ("richautomessage.interval.show.", 
				                 "ram.interval.show.", 
				                 "ram.interval.show."),
		RAM_INTERVAL_SET        ("richautomessage.interval.set.", 
				                 "ram.interval.set.", 
				                 "ram.interval.set."),
		RAM_RANDOM_SHOW         ("richautomessage.random.show.", 
				                 "ram.random.show.", 
				                 "ram.random.show."),
		RAM_RANDOM_SET          ("richautomessage.random.set.", 
				                 "ram.random.set.", 
				                 "ram.random.set."),
		RAM_SENDMESSAGES_SHOW   ("richautomessage.sendmessages.show.", 
				                 "ram.sendmessages.show.", 
				                 "ram.sendmessages.show."),
		RAM_SENDMESSAGES_SET    ("richautomessage.sendmessages.set.", 
				                 "ram.sendmessages.set.", 
				                 "ram.sendmessages.set."),
		RAM_STARTTIME_SHOW      ("richautomessage.starttime.show.", 
				                 "ram.starttime.show.", 
				                 "ram.starttime.show."),
		RAM_STARTIME_SET        ("richautomessage.starttime.set.", 
				                 "ram.starttime.set.", 
				                 "ram.starttime.set."),
		RAM_STARTUPTIME_SHOW    ("richautomessage.startuptime.show.", 
				                 "ram.startuptime.show.", 
				                 "ram.startuptime.show."),
		RAM_STARTUPTIME_SET     ("richautomessage.startuptime.set.", 
				                 "ram.startuptime.set.",                  
				                 "ram.startuptime.set.");
		
		private final String commandString;
	    private final String aliasString;
	    private final String permissionString;
	 
	    private Subcommand(final String commandString, 
	    		           final String aliasString, 
	    		           final String permissionString) {
	        this.commandString = commandString;
	        this.aliasString = aliasString;
	        this.permissionString = permissionString;
	    }
	 
	    public String getCommandString() {
	        return this.commandString;
	    }

	    public String getAliasString() {
	        return this.aliasString;
	    }
	 
	    public String getPermissionString() {
	        return this.permissionString;
	    }
	}
	
	@Override
	public void onDisable() {
		// Only prints the shutdown lines; Bukkit cancels a plugin's scheduled tasks itself when it
		// disables the plugin.
		System.out.println("[RichAutoMessage] by " + author);
		System.out.println("[RichAutoMessage] Version: " + version);
		System.out.println("[RichAutoMessage] deactivated");
	}
	
	@Override
	public void onEnable() {
		// Becomes true only after the file has been read without an exception, and it gates both
		// the config load and the scheduling.
		boolean start = false;
		// If File does not exist, attempt to create it.
		if(!msg.exists()) {
			// If Folder does not exist, attempt to create it.
			if(!main.exists()) {
				// mkdir creates only the RichAutoMessage folder itself, so the plugins folder
				// above it has to exist already.
				main.mkdir();
				// Ready to write to File.
				Helper.msgFileCreate();
			} else {
				Helper.msgFileCreate();			
			}
		}
				
		// If File is empty == no messages determined, write default msgs
		if (Helper.isEmpty(getMsgPath())) {
			// Defaults are written before the file is read, so a fresh install loads them back in
			// the next step.
			Helper.writeMsgDefault();
		}
		
		// Load MSGFile contents into message list
		try{
			// A new list replaces the old one, so a reload drops any changes held only in memory.
			// The running task calls getMessages() on every tick and so picks up the new list.
			// Each line of the file, blank ones included, becomes one message.
			setMessages(new ArrayList<String>());
			String line = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(getMsgPath())));
			while((line = br.readLine()) != null) {
				getMessages().add(line);
			}
			br.close();
			start = true;
		} catch(Exception ex) {
			// After any read failure, start stays false, so neither the config nor the task is set
			// up; during a reload, the task cancelled beforehand then stays cancelled.
			System.err.println("[RichAutoMessage] could not load messages.");
			System.err.println("[RichAutoMessage] Starting Error Report.");
			ex.printStackTrace();
			System.err.println("Ending Error Report.");
			System.err.println("[RichAutoMessage] Stopping ...");
		}
		
		// only if start == true
		if(start) {
			if(isOnEnableMsg()) {
				System.out.println("[RichAutoMessage] by " + author);
				System.out.println("[RichAutoMessage] Version: " + version);
				System.out.println("[RichAutoMessage] activated");
			}
			
			// Must run before msgStart, which reads sendmessages, prefix, suffix, random and
			// interval; copyDefaults fills in any missing key, so those reads find a value.
			loadConfig();
			// start msg loop after start up wait time is expired
			msgStart(getConfig().getInt("pro.startuptime"));			
		} else {
			System.out.println("[RichAutoMessage] can't start. Please contact the Developer.");
		}
	}

	@Override
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
		// Any other command routed to this plugin gets the wrong-arguments text, and returning
		// true keeps Bukkit from printing usage.
		if (!cmd.getName().equalsIgnoreCase("richautomessage")) {
			wrongArgs(sender);
			return true; 
		} else {
			// Builds the dotted form from the command name, not the typed label: '/ram msg Add hi'
			// gives 'richautomessage.msg.add.hi.', which begins with RAM_MSG_ADD's prefix.
			String enteredCommandString = cmd.getName().toLowerCase() + ".";
			for (String arg : args) {
				enteredCommandString += arg.toLowerCase() + ".";
			}
			
			for (Subcommand subcommand : Subcommand.values()) {
				if(enteredCommandString.startsWith(subcommand.getCommandString()) | enteredCommandString.startsWith(subcommand.getAliasString())) {
					// The checked node is 'richautomessage.' followed by the permission string,
					// e.g. 'richautomessage.ram.start.' for RAM_START. Without the permission the
					// method returns true without sending the wrong-arguments text, so Bukkit
					// prints no usage.
					if(Helper.hasPermission(sender, "richautomessage." + subcommand.getPermissionString())) {
						return execSubcommand(subcommand, sender, args);
					} else {
						return true;
					}
				}
			}
			// Reached only when no prefix matched the entered text.
			wrongArgs(sender);
	        return true;
		}
    }
	
	/**
	 * Runs one matched subcommand: show cases read the config directly, while set and message
	 * cases pass the args to a Commands object built for this call. The argument counts include
	 * the subcommand words, e.g. args[0] 'msg' and args[1] 'add', so a length of 3 means one value
	 * word is present, and edit needs two. Exceptions are printed to the console and reported to
	 * the sender, and every case except help returns true.
	 */
	private boolean execSubcommand(Subcommand subcommand, CommandSender sender, String[] args) {
    	try {
    		Commands commands = new Commands(sender, args, this);
    		switch(subcommand){
            
				case RAM_START:
					commands.execRamStart(sender);	
	                break;
	                
				case RAM_STOP:
					commands.execRamStop(sender);
	                break;
	                
				case RAM_RELOAD:
					Helper.sendMessage(sender, "Starting Reload ...");
					// Turning the banner off before onEnable keeps it from printing its activation
					// lines during the reload.
					setOnEnableMsg(false);
					// A reload reruns the whole enable sequence: it re-reads the file, rewrites
					// the config defaults and schedules a new broadcast task through msgStart,
					// so the running task is cancelled first.
					Bukkit.getScheduler().cancelTask(getPid());
					onEnable();
					Helper.sendMessage(sender, "Reload Completed!");
	                break;
	                
				case RAM_INFO:
					Helper.sendMessage(sender, "by " + author);
					Helper.sendMessage(sender, "Version: " + version);
	                break;
	                
				case RAM_VERSION:
					Helper.sendMessage(sender, "Version: " + version);
	                break;
	                
				case RAM_HELP:
					return false; // Bukkit then shows the usage from plugin.yml.
	                
				case RAM_MSG_SHOW:
					commands.execRamMsgShow(sender);
	                break;
	                
				case RAM_MSG_ADD:
					if(args.length >= 3) {
						commands.execRamMsgAdd(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_MSG_DEL:
					if(args.length >= 3) {
						commands.execRamMsgDel(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_MSG_EDIT:
					if(args.length >= 4) {
						commands.execRamMsgEdit(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;

				case RAM_PREFIX_SHOW:
					Helper.sendMessage(sender, "Prefix:" + getConfig().getString("normal.prefix"));
	                break;
	                
				case RAM_PREFIX_SET:
					if(args.length >= 3) {
						commands.execRamPrefixSet(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_SUFFIX_SHOW:
					Helper.sendMessage(sender, "Suffix: " + getConfig().getString("normal.suffix"));
	                break;
	                
				case RAM_SUFFIX_SET:
					if(args.length >= 3) {
						commands.execRamSuffixSet(sender, args);	
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_INTERVAL_SHOW:
					Helper.sendMessage(sender, "Interval: " + getConfig().getInt("normal.interval"));
	                break;
	                
				case RAM_INTERVAL_SET:
					if(args.length >= 3) {
						commands.execRamIntervalSet(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_RANDOM_SHOW:
					Helper.sendMessage(sender, "Random: " + getConfig().getString("normal.random"));
	                break;
	                
				case RAM_RANDOM_SET:
					if(args.length >= 3) {
						commands.execRamRandomSet(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_SENDMESSAGES_SHOW:
					Helper.sendMessage(sender, "Send messages: " + getConfig().getString("normal.sendmessages"));
	                break;
	                
				case RAM_SENDMESSAGES_SET:
					if(args.length >= 3) {
						commands.execRamSendmessagesSet(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_STARTTIME_SHOW:
					Helper.sendMessage(sender, "Starttime: " + getConfig().getInt("pro.starttime"));
	                break;
	                
				case RAM_STARTIME_SET:
					if(args.length >= 3) {
						commands.execRamStarttimeSet(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
				case RAM_STARTUPTIME_SHOW:
					Helper.sendMessage(sender, "Startuptime: " + getConfig().getInt("pro.startuptime"));
	                break;
	                
				case RAM_STARTUPTIME_SET:
					if(args.length >= 3) {
						commands.execRamStartuptimeSet(sender, args);
					} else {
						wrongArgs(sender);
					}
	                break;
	                
                default: 
                	break; // So far nothing to do    
            }
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		Helper.sendMessage(sender, "An error is expected.");
    		Helper.sendMessage(sender, "Check server console for a ful error report.");
    	}
    	return true;
	}
	
	private void wrongArgs(CommandSender sender) {
		Helper.sendMessage(sender, "Not enough or unknown Arguments");			
		Helper.sendMessage(sender, "Type '/ram help' for help.");
	}
	
	void msgStart(int start) {
		// Quotes are stripped so that a value stored as the text 'true' compares the same as a
		// boolean true read back as a string. If the value is not true, no task is scheduled and
		// running and pid are left unchanged.
		String sendmessages = this.getConfig().getString("normal.sendmessages").replace("'", "");
		if(sendmessages.equalsIgnoreCase("true")) {
			this.setRunning(true);
			
			// Prefix, suffix and random are read once here and captured by the task. Config
			// changes therefore reach the broadcast only when the task is scheduled again, for
			// example by a reload.
			final String prefix = Helper.colorcode(this.getConfig().getString("normal.prefix")) + " ";
			final String suffix = " " + Helper.colorcode(this.getConfig().getString("normal.suffix"));

			final String random = this.getConfig().getString("normal.random").replace("'", "");
			// Bukkit runs 20 ticks per second. With the defaults of 20 for startuptime and 120 for
			// interval, the first broadcast comes after 400 ticks and then every 2400 ticks, on
			// the main server thread.
			setPid(Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
		        @Override
		        public void run() {
		        	Player[] players = Bukkit.getOnlinePlayers();
		        	// if random is true determine next msg by random
		        	if(random.equalsIgnoreCase("true")) {
		        		// Math.random() is in [0,1), so the cast gives an index from 0 to size-1:
		        		// with 5 messages, 0.73 gives 3.65 and so index 3. The same message can
		        		// come up on consecutive ticks.
		        		messageIndex = (int)(Math.random()*getMessages().size()); 
	        			// Only players with the receive permission get the msg
		        		for(Player player:players){
		            		if(player.hasPermission("richautomessage.receive")) {
		            			// ChatColor.WHITE after the prefix starts the message text in
		            			// white, whatever colour the prefix ends with; the message's own
		            			// colour codes are converted after it.
		            			player.sendMessage( prefix + ChatColor.WHITE + Helper.colorcode(getMessages().get(messageIndex)) + suffix);
		            		}
		        		}
		        	// if not, determine next msg by switching one by one	        		
		        	} else {
		        		// The index wraps to 0 before sending, so after the last message the next
		        		// tick starts over at the first, also when the list got shorter.
		        		if (messageIndex >= getMessages().size()) {
		        			messageIndex = 0;
		        		}
	        			// Only players with the receive permission get the msg
		        		for(Player player:players){
		            		if(player.hasPermission("richautomessage.receive")) {
		            			player.sendMessage( prefix + ChatColor.WHITE + Helper.colorcode(getMessages().get(messageIndex)) + suffix);
		            		}
		        		}
		        		// The index advances after sending. It is kept in the messageIndex field so
		        		// the position survives between ticks.
		        		messageIndex++;
		        	}
		        }
		    }, start*20, (this.getConfig().getLong("normal.interval")*20L)));
		}
	}
	
	
	/**
	 * Sets the config header and defaults. copyDefaults(true) copies only the keys that are
	 * missing, so values an admin has set are kept, and saveConfig writes the merged result to the
	 * config file. The interval and both times are in seconds, which msgStart multiplies by 20 to
	 * get ticks. The stated maximum interval is the largest long divided by 20, so seconds times
	 * 20L still fits in a long.
	 */
	private void loadConfig() {
		this.getConfig().options().header(
	    		"!!! IMPORTATNT !!!\n" + 
	    		"The max value of 'Interval' is 461168601842738790 sec.\n" +
	    		"The Startuptime is the time that RichAutoMessage waits after the server start before it sends the messages. (Only change this if you are really sure what you are doing!)\n" +
	    		"The Starttime is the time that RichAutoMessage waits after the start command before it sends the messages. (Only change this if you are really sure what you are doing!)"
	    		);
	    this.getConfig().addDefault("normal.prefix", "&4[RichAutoMessage]");
	    this.getConfig().addDefault("normal.suffix", "");
	    this.getConfig().addDefault("normal.interval", 120);
	    this.getConfig().addDefault("normal.random", false);
	    this.getConfig().addDefault("normal.sendmessages", true);
	    this.getConfig().addDefault("pro.startuptime", 20);
	    this.getConfig().addDefault("pro.starttime", 2);
	    this.getConfig().options().copyDefaults(true);
	    this.saveConfig();
	}
	
	// GETTER & SETTER
	public boolean isRunning() {
		// msgStart sets this to true when it schedules a task.
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	/**
	 * Returns the live list itself, so a caller that adds or removes entries changes what the task
	 * sends on its next tick.
	 */
	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public String getMsgPath() {
		return msgPath;
	}

	public void setMsgPath(String msgPath) {
		this.msgPath = msgPath;
	}

	public boolean isOnEnableMsg() {
		return onEnableMsg;
	}

	public void setOnEnableMsg(boolean onEnableMsg) {
		this.onEnableMsg = onEnableMsg;
	}

}
