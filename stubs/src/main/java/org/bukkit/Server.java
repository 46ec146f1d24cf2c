// Stand-in for the Bukkit server, which can't be had here. Run in a working directory of its
// own, it loads the plugin through plugin.yml, hands it the commands read from standard input
// and runs its scheduled tasks 20 times a second, all on one thread. Arguments are the online
// players: NAME, or NAME=perm1,perm2 for a player holding exactly those permissions.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static final long TICK_NANOS = 50_000_000L;
	private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+):(.*)");

	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, String> usages = new HashMap<String, String>();
	private final CommandSender console = message -> System.out.println(message);
	private final Player[] players;
	private final JavaPlugin plugin;

	@SuppressWarnings("unchecked")
	public Server(String... playerArgs) throws Exception {
		Bukkit.server = this;
		Map<String, Object> description;
		try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> commandList = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> entry : commandList.entrySet()) {
			Command command = new Command(entry.getKey());
			commands.put(entry.getKey(), command);
			for (String alias : (List<String>) entry.getValue().getOrDefault("aliases", List.of())) {
				commands.put(alias, command);
			}
			usages.put(entry.getKey(), (String) entry.getValue().getOrDefault("usage", "/<command>"));
		}
		// A player named alone holds the permissions that plugin.yml grants by default.
		Set<String> defaults = new HashSet<String>();
		Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
		for (Map.Entry<String, Map<String, Object>> entry : permissions.entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue().get("default"))) {
				defaults.add(entry.getKey());
			}
		}
		players = new Player[playerArgs.length];
		for (int i = 0; i < playerArgs.length; i++) {
			String[] parts = playerArgs[i].split("=", 2);
			// Permissions are a fixed set checked by plain lookup, with no child permissions. In
			// Bukkit, by contrast, granting a permission also grants its children.
			players[i] = new Player(parts[0], parts.length == 1 ? defaults : new HashSet<String>(Arrays.asList(parts[1].split(","))));
		}
		new File("plugins").mkdirs();
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.setDataFolder(new File("plugins", (String) description.get("name")));
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Player[] getOnlinePlayers() {
		return players;
	}

	public void start() {
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
		scheduler.cancelAllTasks();
	}

	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			scheduler.tick();
		}
	}

	/** Runs a command line as the console, or as a player when it starts with "NAME:". */
	public void dispatch(String line) {
		CommandSender sender = console;
		Matcher playerLine = PLAYER_LINE.matcher(line);
		if (playerLine.matches()) {
			sender = null;
			for (Player player : players) {
				if (player.getName().equals(playerLine.group(1))) {
					sender = player;
				}
			}
			if (sender == null) {
				console.sendMessage("No player " + playerLine.group(1));
				return;
			}
			line = playerLine.group(2);
		}
		String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command");
		} else if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			for (String usage : usages.get(command.getName()).split("\n")) {
				sender.sendMessage(usage.replace("<command>", words[0]));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		Server server = new Server(args);
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		server.start();
		long nextTick = System.nanoTime() + TICK_NANOS;
		while (true) {
			String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
			if (line == null) {
				server.tick(1);
				nextTick += TICK_NANOS;
			} else if (line.trim().equals("stop")) {
				break;
			} else if (!line.isBlank()) {
				try {
					server.dispatch(line);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
		server.stop();
	}
}
