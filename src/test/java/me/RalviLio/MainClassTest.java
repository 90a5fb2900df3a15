/*
 * Packs the compiled plug-in into a jar, then loads and enables it through Bukkit's real plug-in
 * manager and command map, backed by a mocked server. Tests drive it by dispatching command lines.
 * They watch the mocked player's messages, sounds and teleports, and read the config.yml the
 * plug-in writes to disk. Permissions are decided per call from the `denied` set, so a test can
 * revoke one partway through.
 */
package me.RalviLio;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Loads the built plug-in as CraftBukkit does and types its commands as a player; only the server, player and world are mocks.
public class MainClassTest {
	
	/**
	 * Static because `Bukkit.setServer` accepts a server only once per JVM, so every test shares
	 * this mock.
	 */
	private static final Server server = mock(Server.class);
	private static final World world = mock(World.class);
	/**
	 * Fractional, negative and non-zero yaw and pitch values, so each saved field can be told
	 * apart.
	 */
	private static final Location HOME = new Location(world, 1.5, 64, -3.25, 90, 10);
	
	/**
	 * Gives each test a fresh plugins folder, so a config.yml written by one test never reaches
	 * the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File jar;
	private Plugin plugin;
	private SimpleCommandMap commands;
	private Player player = mock(Player.class);
	private List<String> said = new ArrayList<String>();
	/**
	 * Permissions the player lacks; every other permission check answers true.
	 */
	private Set<String> denied = new HashSet<String>();
	
	@BeforeClass
	public static void startServer() {
		// The real plug-in manager and loader log through the server's logger, so the mock returns
		// a real one rather than null.
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		when(world.getName()).thenReturn("world");
		// Lets a saved world name of "world" resolve back to the mocked world.
		when(server.getWorld("world")).thenReturn(world);
		Bukkit.setServer(server);
	}
	
	@Before
	public void loadPlugin() throws Exception {
		// The plug-in's data folder is a sibling of its jar named after the plug-in, which is
		// where `saved()` looks.
		jar = new File(tmp.newFolder("plugins"), "SlashWarp.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Reads from target/classes, so the main classes must be compiled before the tests
			// run.
			for (String name : new String[] { "plugin.yml", "me/RalviLio/MainClass.class" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(new File("target/classes", name).toPath()));
			}
		}
		enable();
		when(player.getLocation()).thenReturn(HOME);
		// The answer reads `denied` on each call, so later changes to the set take effect at once.
		when(player.hasPermission(anyString())).thenAnswer(i -> !denied.contains(i.getArgument(0)));
		doAnswer(i -> said.add(i.getArgument(0))).when(player).sendMessage(anyString());
	}
	
	// What SimplePluginManager does for each plug-in when the server starts
	private void enable() throws Exception {
		// A fresh map and manager are built on each call, so re-enabling after a disable registers
		// the commands again.
		commands = new SimpleCommandMap(server);
		SimplePluginManager pm = new SimplePluginManager(server, commands);
		when(server.getPluginManager()).thenReturn(pm);
		pm.registerInterface(JavaPluginLoader.class);
		plugin = pm.loadPlugin(jar);
		pm.enablePlugin(plugin);
	}
	
	private void type(CommandSender sender, String line) {
		// `dispatch` returns false when no registered command matches the label; the failing line
		// is then shown.
		assertTrue(line, commands.dispatch(sender, line));
	}
	
	private YamlConfiguration saved() {
		return YamlConfiguration.loadConfiguration(new File(jar.getParentFile(), "SlashWarp/config.yml"));
	}
	
	@Test
	public void enablingWritesTheDefaultSetting() {
		// The fallback is true, so a missing key fails rather than passing as false.
		assertFalse(saved().getBoolean("BasicSettings.PerWarpPermissions", true));
	}
	
	@Test
	public void setwarpSavesTheLocationToDisk() throws Exception {
		type(player, "setwarp Home");
		// "Home" is expected back lowercased as "home".
		assertTrue(said.get(0).startsWith("§7Created warp \"§bhome"));
		verify(player).playSound(HOME, Sound.LEVEL_UP, 5, 5);
		// Disabling and enabling a freshly loaded copy forces the warp to be read back from the
		// file rather than from memory.
		plugin.getPluginLoader().disablePlugin(plugin);
		enable();
		YamlConfiguration config = saved();
		assertEquals("world", config.getString("WarpLocations.home.WorldName"));
		assertEquals(1.5, config.getDouble("WarpLocations.home.X"), 0);
		assertEquals(64, config.getDouble("WarpLocations.home.Y"), 0);
		assertEquals(-3.25, config.getDouble("WarpLocations.home.Z"), 0);
		assertEquals(90, config.getDouble("WarpLocations.home.Yaw"), 0);
		assertEquals(10, config.getDouble("WarpLocations.home.Pitch"), 0);
	}
	
	@Test
	public void warpsListsWarpsInTheOrderMade() {
		type(player, "setwarp home");
		type(player, "setwarp shop");
		said.clear();
		type(player, "warps");
		assertEquals("[§7Available Warps: §bhome, shop]", said.toString());
	}
	
	@Test
	public void warpTeleportsBehindTheRightPermission() {
		type(player, "setwarp home");
		// Moves the player, so the teleport target can only come from the saved warp.
		when(player.getLocation()).thenReturn(new Location(world, 0, 0, 0));
		type(player, "warp HOME");
		verify(player).teleport(HOME);
		assertEquals("§7Warped to \"§bhome§7\".", said.get(said.size() - 1));
		
		// Changes only the in-memory configuration, which takes effect without a reload.
		plugin.getConfig().set("BasicSettings.PerWarpPermissions", true);
		denied.add("slashwarp.warp.home");
		type(player, "warp home");
		assertEquals("§cYou do not have permission for this specific warp.", said.get(said.size() - 1));
		denied.clear();
		// With per-warp permissions on, lacking the general permission is expected not to block;
		// `times(2)` also counts the first teleport.
		denied.add("slashwarp.warp");
		type(player, "warp home");
		verify(player, times(2)).teleport(HOME);
	}
	
	@Test
	public void warpinfoAndInfowarpShowTheWarp() {
		type(player, "setwarp home");
		for (String line : new String[] { "warpinfo Home", "infowarp home" }) {
			said.clear();
			type(player, line);
			// The whole numbers 64, 90 and 10 are expected to appear as doubles, for example
			// "64.0".
			assertEquals("[§7Displaying information about warp \"§bhome§7\"., §7World Name: §bworld, §7X: §b1.5, §7Y: §b64.0, "
					+ "§7Z: §b-3.25, §7Yaw: §b90.0, §7Pitch: §b10.0]", said.toString());
		}
	}
	
	@Test
	public void delwarpRemovesTheWarp() {
		type(player, "setwarp home");
		type(player, "delwarp Home");
		assertFalse(saved().contains("WarpLocations.home"));
		verify(player).playSound(HOME, Sound.ENDERDRAGON_HIT, 5, 5);
		said.clear();
		type(player, "warps");
		// Even with no warps, the list header is still sent.
		assertEquals("[§7Available Warps: §b]", said.toString());
	}
	
	@Test
	public void consoleIsRefused() {
		ConsoleCommandSender console = mock(ConsoleCommandSender.class);
		type(console, "warps");
		verify(console).sendMessage("§cOnly players may use SlashWarp commands.");
	}
	
	@Test
	public void missingNameShowsUsage() {
		type(player, "setwarp home");
		for (String cmd : new String[] { "setwarp", "delwarp", "warp", "warpinfo" }) {
			said.clear();
			type(player, cmd);
			assertEquals("§cCorrect Usage: /" + cmd + " <name of warp>", said.get(0));
			// Only "warp" and "warpinfo" match here; they are expected to add the warp list after
			// the usage line.
			if (cmd.startsWith("warp")) {
				assertEquals("§7Available Warps: §bhome", said.get(1));
			}
		}
		// The bare "setwarp" and "delwarp" must have left the existing warp untouched.
		assertTrue(saved().contains("WarpLocations.home"));
	}
	
	@Test
	public void unknownWarpDoesNotExist() {
		for (String cmd : new String[] { "warp", "warpinfo", "delwarp" }) {
			said.clear();
			type(player, cmd + " nowhere");
			assertEquals("[§cThis warp does not exist.]", said.toString());
		}
		verify(player, never()).teleport(any(Location.class));
	}
	
	@Test
	public void withoutPermissionNothingChanges() {
		type(player, "setwarp home");
		when(player.getLocation()).thenReturn(new Location(world, 7, 7, 7));
		for (String cmd : new String[] { "warps", "warp", "setwarp", "delwarp", "warpinfo" }) {
			// Both listing and warping are expected to be gated by the list permission.
			String permission = cmd.equals("warps") || cmd.equals("warp") ? "slashwarp.warps.list" : "slashwarp." + cmd;
			denied.add(permission);
			said.clear();
			type(player, cmd + " home");
			assertEquals("[§cYou do not have permission.]", said.toString());
			denied.remove(permission);
		}
		denied.add("slashwarp.warp");
		type(player, "warp home");
		verify(player, never()).teleport(any(Location.class));
		// X is still 1.5 although the player stood at 7, so the refused "setwarp home" overwrote
		// nothing.
		assertEquals(1.5, saved().getDouble("WarpLocations.home.X"), 0);
	}
}
