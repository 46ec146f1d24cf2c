package de.elvera.richautomessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plugin in the stand-in server, as plugin.yml loads it, in the build's test-server
 * folder. The defaults: first message after 400 ticks, then one every 2400 ticks.
 */
class RichAutoMessageTest {
	/**
	 * Relative to the working directory, matching the data folder the server builds from "plugins"
	 * and the plugin.yml name; the tests read and write these files directly.
	 */
	private static final File FOLDER = new File("plugins/RichAutoMessage");
	private static final File MESSAGES = new File(FOLDER, "messages.txt");
	private static final File CONFIG = new File(FOLDER, "config.yml");
	/**
	 * Two console lines, the second with its own tag; every malformed line in
	 * missingOrUnknownArguments must print this text.
	 */
	private static final String NOT_ENOUGH = "Not enough or unknown Arguments\n[RichAutoMessage] Type '/ram help' for help.";

	private Server server;
	private Player steve;
	private Player alex;

	@BeforeEach
	void newServer() throws Exception {
		// Only files are deleted, so each test starts with no messages.txt or config.yml and the
		// plugin writes its defaults again.
		if (FOLDER.exists()) {
			for (File file : FOLDER.listFiles()) {
				file.delete();
			}
		}
		// "Alex=" gives Alex a permission set holding only the empty string, so he lacks the
		// receive permission Steve holds.
		server = new Server("Steve=richautomessage.receive", "Alex=");
		steve = server.getOnlinePlayers()[0];
		alex = server.getOnlinePlayers()[1];
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	private String console(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The console sender and Player.sendMessage both print through System.out when called, so
		// swapping it here captures plugin and player output alike; the finally restores it even
		// when the action throws.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	private String run(String line) {
		return console(() -> server.dispatch(line));
	}

	/** What Steve receives in the given ticks. */
	private List<String> broadcast(int ticks) {
		// Cleared first so only what arrives in these ticks is returned; the copy is not changed
		// by later clears.
		steve.received.clear();
		server.tick(ticks);
		return new ArrayList<String>(steve.received);
	}

	private static String sent(String text) {
		// Default layout of a send: the prefix with & codes turned into §, a space, §f, the text,
		// a space, then the suffix, which is empty by default; sent("one") gives
		// "§4[RichAutoMessage] §fone ".
		return "§4[RichAutoMessage] §f" + text + " ";
	}

	private static List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	private static String read(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void startCreatesFilesAndSchedulesBroadcast() throws IOException {
		String out = console(server::start);
		assertTrue(out.contains("[RichAutoMessage] by Sam Placeholder\n[RichAutoMessage] Version: 1.4.2\n[RichAutoMessage] activated"), out);
		List<String> messages = lines(MESSAGES);
		assertEquals(4, messages.size());
		assertEquals("<default> Thank you for downloading 'RichAutoMessage'", messages.get(0));
		String config = read(CONFIG);
		assertTrue(config.startsWith("# !!! IMPORTATNT !!!\n"), config);
		assertTrue(config.contains("interval: 120") && config.contains("startuptime: 20") && config.contains("starttime: 2"), config);
		// Nothing in the first 399 ticks, then the first message on the 400th: startuptime 20
		// seconds times 20 ticks.
		assertEquals(List.of(), broadcast(399));
		assertEquals(List.of(sent(messages.get(0))), broadcast(1));
	}

	@Test
	void emptyMessagesFileGetsTheDefaults() throws IOException {
		FOLDER.mkdirs();
		Files.writeString(MESSAGES.toPath(), "");
		server.start();
		assertEquals(4, lines(MESSAGES).size());
	}

	@Test
	void laterStartUsesKeptFiles() throws IOException {
		FOLDER.mkdirs();
		Files.writeString(MESSAGES.toPath(), "one\ntwo\n");
		// interval 1 and startuptime 1 give sends at ticks 20 and 40, so broadcast(40) sees both.
		// The kept suffix &9! ends each send, and a missing key such as prefix is written back
		// with its default.
		Files.writeString(CONFIG.toPath(), "normal:\n  interval: 1\n  suffix: '&9!'\npro:\n  startuptime: 1\n");
		server.start();
		assertEquals(List.of("§4[RichAutoMessage] §fone §9!", "§4[RichAutoMessage] §ftwo §9!"), broadcast(40));
		assertTrue(read(CONFIG).contains("prefix: '&4[RichAutoMessage]'"));
	}

	@Test
	void broadcastGoesInOrderToReceiversAndWraps() throws IOException {
		server.start();
		List<String> messages = lines(MESSAGES);
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			// Indexes 0, 1, 2, 3, 0: the fifth send wraps back to the first message.
			expected.add(sent(messages.get(i % 4)));
		}
		// Ticks 400, 2800, 5200, 7600 and 10000 give the five sends; Alex, without the receive
		// permission, must get none.
		assertEquals(expected, broadcast(400 + 4 * 2400));
		assertEquals(List.of(), alex.received);
	}

	@Test
	void broadcastTurnsColourCodesIntoChatColours() {
		server.start();
		// Three deletes leave the fourth default as the only message, so every send is the edited
		// text.
		run("ram msg del 1");
		run("ram msg del 1");
		run("ram msg del 1");
		run("ram msg edit 1 &1a&2b&3c&6d&7e&8f&9g&ah&bi&cj&dk&el&fm&0n&5o");
		run("ram prefix set &5P");
		// The prefix &5P is stored with a trailing space, and the edited text also ends in a
		// space, which gives the double spaces. The 40 ticks are the starttime wait after the
		// prefix setter restarts the schedule.
		assertEquals(List.of("§5P  §f§1a§2b§3c§6d§7e§8f§9g§ah§bi§cj§dk§el§fm§0n§5o  "), broadcast(40));
	}

	@Test
	void randomBroadcastPicksFromTheList() throws IOException {
		server.start();
		run("ram interval set 1");
		run("ram random set true");
		// With interval 1, sends come at tick 40 after the restart and then every 20 ticks, so 40
		// + 49 × 20 ticks give exactly 50 sends.
		List<String> received = broadcast(40 + 49 * 20);
		List<String> allowed = new ArrayList<String>();
		List<String> ordered = new ArrayList<String>();
		for (String message : lines(MESSAGES)) {
			allowed.add(sent(message));
		}
		for (int i = 0; i < received.size(); i++) {
			ordered.add(allowed.get(i % allowed.size()));
		}
		assertEquals(50, received.size());
		// Random order is checked loosely: not the plain cycle, more than one distinct message,
		// and nothing from outside the file.
		assertNotEquals(ordered, received);
		assertTrue(new HashSet<String>(received).size() > 1);
		assertTrue(allowed.containsAll(received), received.toString());
	}

	@Test
	void startCommand() {
		server.start();
		assertTrue(run("ram start").contains("Already running."));
		run("ram stop");
		// After stop and start, the first send waits starttime 2 seconds (40 ticks), not
		// startuptime.
		assertTrue(run("ram start").contains("Starting ...\n[RichAutoMessage] Successfully started."));
		assertEquals(List.of(), broadcast(39));
		assertEquals(1, broadcast(1).size());
		run("ram stop");
		run("ram sendmessages set false");
		// With sendmessages false, start refuses, and 3000 ticks (more than 400 plus 2400) pass
		// without a send.
		assertTrue(run("ram start").contains("'Send Messages' is set to false. You can't start the messages."));
		assertEquals(List.of(), broadcast(3000));
	}

	@Test
	void stopCommand() {
		server.start();
		assertTrue(run("ram stop").contains("Stopping ...\n[RichAutoMessage] Successfully stopped."));
		assertEquals(List.of(), broadcast(3000));
		assertTrue(run("ram stop").contains("Already stopped."));
	}

	@Test
	void reloadReadsMessagesAndLeavesOneTask() throws IOException {
		server.start();
		Files.writeString(MESSAGES.toPath(), "fresh\n");
		assertTrue(run("ram reload").contains("Reload Completed!"));
		// Exactly two sends of the new line within 2800 ticks: a second repeating task left behind
		// by reload would add more, and after stop none may remain.
		assertEquals(List.of(sent("fresh"), sent("fresh")), broadcast(400 + 2400));
		run("ram stop");
		assertEquals(List.of(), broadcast(3000));
	}

	@Test
	void infoAndVersion() {
		server.start();
		assertTrue(run("ram info").contains("[RichAutoMessage] by Sam Placeholder\n[RichAutoMessage] Version: 1.4.2"));
		assertTrue(run("ram version").contains("[RichAutoMessage] Version: 1.4.2"));
	}

	@Test
	void helpShowsTheUsage() {
		server.start();
		// The server strips a leading slash, and the help lines name the label as typed, ram or
		// richautomessage, with no tag in front.
		assertTrue(run("/ram help").contains("/ram msg show | add <text> | del <number> | edit <number> <text>"));
		assertTrue(run("richautomessage help").startsWith("/richautomessage start | stop"));
	}

	@Test
	void msgShow() {
		server.start();
		String out = run("ram msg show");
		assertTrue(out.startsWith("[RichAutoMessage] Prefix: &4[RichAutoMessage]\n[RichAutoMessage] Suffix: \n[RichAutoMessage] Messages: \n"), out);
		assertTrue(out.contains("[RichAutoMessage] 1: <default> Thank you") && out.contains("[RichAutoMessage] 4: <default> Also"), out);
	}

	@Test
	void msgAddGoesToTheListAndTheFile() throws IOException {
		server.start();
		run("ram msg add Hello &aWorld");
		assertEquals("Hello &aWorld ", lines(MESSAGES).get(4));
		assertEquals(sent("Hello §aWorld "), broadcast(400 + 4 * 2400).get(4));
	}

	@Test
	void msgDelRemovesFromTheFileAndTheList() throws IOException {
		server.start();
		List<String> messages = lines(MESSAGES);
		// Numbers count from 1, so del 2 removes list index 1.
		assertTrue(run("ram msg del 2").contains("Message 2 was deleted."));
		messages.remove(1);
		assertEquals(messages, lines(MESSAGES));
		// Two sends over 2800 ticks follow the shortened list, so the live list changes along with
		// the file.
		assertEquals(List.of(sent(messages.get(0)), sent(messages.get(1))), broadcast(400 + 2400));
	}

	@Test
	void msgDelRefusesBadNumbersAndTheLastMessage() throws IOException {
		server.start();
		List<String> messages = lines(MESSAGES);
		assertTrue(run("ram msg del 5").contains("Message 5 is out of bounds."));
		assertTrue(run("ram msg del 0").contains("Message 0 is out of bounds."));
		assertTrue(run("ram msg del x").contains("Could not remove the message."));
		assertEquals(messages, lines(MESSAGES));
		run("ram msg del 1");
		run("ram msg del 1");
		run("ram msg del 1");
		// Once a single message is left it can't be deleted; what stays is the original fourth.
		assertTrue(run("ram msg del 1").contains("The last Message isn't deletable."));
		assertEquals(List.of(messages.get(3)), lines(MESSAGES));
	}

	@Test
	void msgEditReplacesTheMessage() throws IOException {
		server.start();
		List<String> messages = lines(MESSAGES);
		assertTrue(run("ram msg edit 0 x").contains("Message 0 is out of bounds."));
		assertEquals(messages, lines(MESSAGES));
		// Edit 3 replaces index 2 and, like add, stores the text with a trailing space.
		assertTrue(run("ram msg edit 3 New text").contains("Message 3 was edited to New text "));
		messages.set(2, "New text ");
		assertEquals(messages, lines(MESSAGES));
	}

	@Test
	void prefixAndSuffix() throws IOException {
		server.start();
		assertTrue(run("ram prefix show").contains("Prefix:&4[RichAutoMessage]"));
		assertTrue(run("ram prefix set &a[P]").contains("Prefix was set to §a[P] "));
		// Setters add a trailing space and save the value as a string, which the YAML dump writes
		// in single quotes.
		assertTrue(read(CONFIG).contains("prefix: '&a[P] '"));
		assertTrue(run("ram suffix set &c!").contains("Suffix was set to §c! "));
		assertTrue(read(CONFIG).contains("suffix: '&c! '"));
		assertTrue(run("ram suffix show").contains("Suffix: &c! "));
		// Two spaces after [P]: one from the stored prefix, one from the layout. The 40 ticks are
		// the starttime wait after the setter's restart.
		assertTrue(broadcast(40).get(0).matches("§a\\[P\\]  §f.* §c! "));
	}

	@Test
	void intervalStarttimeAndStartuptime() throws IOException {
		server.start();
		assertTrue(run("ram interval show").contains("Interval: 120"));
		assertTrue(run("ram interval set 1").contains("Interval was set to 1"));
		assertEquals(List.of(), broadcast(39));
		// interval set 1 restarts the schedule with the 40-tick starttime, so ticks 40 and 60 fall
		// within 39 + 21 and give two sends.
		assertEquals(2, broadcast(21).size());
		assertTrue(run("ram starttime set 5").contains("Starttime was set to 5"));
		assertTrue(run("ram starttime show").contains("Starttime: 5"));
		// Starttime 5 means 100 ticks: nothing in 99, then one send on the 100th.
		assertEquals(List.of(), broadcast(99));
		assertEquals(1, broadcast(1).size());
		// The restart after a startuptime change waits the starttime, as after every setter.
		assertTrue(run("ram startuptime set 30").contains("Startuptime was set to 30"));
		assertTrue(run("ram startuptime show").contains("Startuptime: 30"));
		assertEquals(1, broadcast(100).size());
		String config = read(CONFIG);
		assertTrue(config.contains("interval: 1\n") && config.contains("starttime: 5") && config.contains("startuptime: 30"), config);
	}

	@Test
	void mistypedNumberKeepsTheBroadcast() {
		server.start();
		// A mistyped number leaves the running schedule alone: one send still comes within the
		// startuptime's 400 ticks.
		assertTrue(run("ram interval set abc").contains("An error is expected."));
		run("ram starttime set abc");
		run("ram startuptime set abc");
		assertEquals(1, broadcast(400).size());
	}

	@Test
	void randomAndSendmessages() throws IOException {
		server.start();
		assertTrue(run("ram random show").contains("Random: false"));
		assertTrue(run("ram random set maybe").contains("Wrong argument. Please type 'false' or 'true'"));
		assertTrue(run("ram random set TRUE").contains("Random was set to TRUE"));
		assertTrue(run("ram sendmessages set no").contains("Wrong argument. Please type 'false' or 'true'"));
		assertTrue(run("ram sendmessages set false").contains("Send messages was set to false"));
		assertTrue(run("ram sendmessages show").contains("Send messages: false"));
		// Values are kept as typed strings, TRUE in capitals included, and 3000 ticks stay silent
		// with sendmessages false.
		assertTrue(read(CONFIG).contains("random: 'TRUE'") && read(CONFIG).contains("sendmessages: 'false'"));
		assertEquals(List.of(), broadcast(3000));
	}

	@Test
	void deleteAfterTheLastSentMessageGoesOn() {
		server.start();
		// Four sends so far, at ticks 400 to 7600, so the fourth message was the last one sent.
		// After message 1 is deleted, one send must still come within 400 ticks.
		broadcast(400 + 3 * 2400);
		run("ram msg del 1");
		assertEquals(1, broadcast(400).size());
	}

	@Test
	void permissionFromTheThirdKey() throws Exception {
		server.start();
		server.dispatch("Alex: ram stop");
		// A denied player gets only the denial line, and the stop is not carried out: Steve still
		// gets a send at tick 400.
		assertEquals(List.of("Sorry, you don't have Permissions to perform this Command."), alex.received);
		assertEquals(1, broadcast(400).size());
		// The first server is stopped before another is built, since Bukkit.server is static and
		// the new server replaces it.
		server.stop();
		// Mod holds only this permission, trailing dot included, and that is enough for msg del; a
		// player's reply carries a yellow §e tag.
		server = new Server("Mod=richautomessage.ram.msg.delete.");
		server.start();
		Player mod = server.getOnlinePlayers()[0];
		server.dispatch("Mod: ram msg del 1");
		assertEquals(List.of("§e[RichAutoMessage] §fMessage 1 was deleted."), mod.received);
		assertEquals(3, lines(MESSAGES).size());
	}

	@Test
	void subcommandMatching() {
		server.start();
		assertTrue(run("ram startuptime show").contains("Startuptime: 20"));
		// startuptime must not be read as start, and START in capitals must still mean start; the
		// server lowercases only the command word, which is how RAM finds the command.
		assertTrue(run("RAM START").contains("Already running."));
	}

	@Test
	void missingOrUnknownArguments() {
		server.start();
		// Each of these lines lacks a subcommand or an argument, or names an unknown one, and must
		// print both lines of NOT_ENOUGH.
		for (String line : new String[] { "ram", "ram foo", "ram msg", "ram msg add", "ram msg edit 1", "ram interval set" }) {
			assertTrue(run(line).contains(NOT_ENOUGH), line);
		}
	}

	@Test
	void stopPrintsTheDeactivationLines() {
		server.start();
		assertTrue(console(server::stop).contains("[RichAutoMessage] by Sam Placeholder\n[RichAutoMessage] Version: 1.4.2\n[RichAutoMessage] deactivated"));
	}
}
