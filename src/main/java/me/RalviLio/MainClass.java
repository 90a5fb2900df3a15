/*
 * A Bukkit plugin that keeps named warp points in its own config file and serves five player
 * commands over them. /setwarp writes the player's current world name, coordinates, yaw and pitch
 * under WarpLocations.<name>. /warp reads those values back and teleports, /delwarp removes the
 * whole entry, and /warps and /warpinfo list or print what is stored. The config is the only
 * shared state, and each command that changes it calls saveConfig so the change reaches disk.
 * onEnable seeds BasicSettings.PerWarpPermissions, which /warp reads to choose between one shared
 * permission node and one node per warp.
 */
package me.RalviLio;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MainClass extends JavaPlugin implements Listener {
	
	@Override
	public void onEnable() {
		// Registering the default and then copying defaults before saveConfig writes the key into
		// the saved file when it is absent, so an admin can find it and switch it to true.
		getConfig().addDefault("BasicSettings.PerWarpPermissions", false);
		getConfig().options().copyDefaults(true);
		saveConfig();
		getLogger().info("SlashWarp has been enabled.");
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(this, this);
	}
	
	@Override
	public void onDisable() {
		getLogger().info("SlashWarp has been disabled.");
	}
	
	// Names of all saved warps; empty when none have been created yet
	private Set<String> getWarpNames() {
		// getConfigurationSection returns null when no WarpLocations path exists yet, which is why
		// the null branch is needed. getKeys(false) returns only the direct children, meaning the
		// warp names and not their WorldName or X entries.
		ConfigurationSection section = getConfig().getConfigurationSection("WarpLocations.");
		return section == null ? Collections.<String>emptySet() : section.getKeys(false);
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Every branch below casts the sender to Player, so this check must stay ahead of all of
		// them.
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "Only players may use SlashWarp commands.");
			return true;
		}
		
		// Command names are matched case-insensitively. This branch has no return of its own and
		// ends at the final return true.
		if (cmd.getName().equalsIgnoreCase("warps")) {
			Player player = (Player) sender;
			if (!player.hasPermission("slashwarp.warps.list")) {
				player.sendMessage("§cYou do not have permission.");
				return true;
			}
			Set<String> warps = getWarpNames();
			String[] warpList = warps.toArray(new String[warps.size()]);
			// StringUtils.join over the whole array puts ", " between names. For keys spawn and
			// shop it prints "spawn, shop". With no warps it joins to an empty string, so only the
			// label is shown.
			player.sendMessage(new StringBuilder().append("§7Available Warps: §b").append(StringUtils.join(warpList, ", ", 0, warpList.length)).toString());
		}
		
		if (cmd.getName().equalsIgnoreCase("warp")) {
			Player player = (Player) sender;
			// /warp first needs the list permission, and then a second node chosen at the
			// PerWarpPermissions check below.
			if (!player.hasPermission("slashwarp.warps.list")) {
				player.sendMessage("§cYou do not have permission.");
				return true;
			}
			if (args.length == 0) {
				player.sendMessage("§cCorrect Usage: /warp <name of warp>");
				Set<String> warps = getWarpNames();
				String[] warpList = warps.toArray(new String[warps.size()]);
				player.sendMessage(new StringBuilder().append("§7Available Warps: §b").append(StringUtils.join(warpList, ", ", 0, warpList.length)).toString());
				return true;
			}
			// Lowercasing makes "Spawn" and "spawn" the same warp. It matches /setwarp, which
			// stores keys lowercased. The per-warp permission node is built from this value, for
			// example slashwarp.warp.spawn.
			String warpname = args[0].toLowerCase();
			// When true, each warp needs its own slashwarp.warp.<name> node. When false, the
			// single slashwarp.warp node covers all warps.
			if (getConfig().getBoolean("BasicSettings.PerWarpPermissions")) {
				if (!player.hasPermission(new StringBuilder().append("slashwarp.warp.").append(warpname).toString())) {
					player.sendMessage("§cYou do not have permission for this specific warp.");
					return true;
				}
			} else {
				if (!player.hasPermission("slashwarp.warp")) {
					player.sendMessage("§cYou do not have permission.");
					return true;
				}
			}
			// A saved warp is a config section holding six fields, so the section's absence is the
			// test for an unknown name.
			if (getConfig().getConfigurationSection(new StringBuilder().append("WarpLocations.").append(warpname).toString()) == null) {
				player.sendMessage("§cThis warp does not exist.");
				return true;
			}
			World w = Bukkit.getServer().getWorld(getConfig().getString(new StringBuilder().append("WarpLocations.").append(warpname).append(".WorldName").toString()));
			double x = getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".X").toString());
			double y = getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Y").toString());
			double z = getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Z").toString());
			// Yaw and pitch are stored as floats but read back as doubles, so they are cast to fit
			// the Location constructor.
			float yaw = (float) getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Yaw").toString());
			float pitch = (float) getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Pitch").toString());
			player.teleport(new Location(w, x, y, z, yaw, pitch));
			player.sendMessage(new StringBuilder().append("§7Warped to \"§b").append(warpname).append("§7\".").toString());
		}
		
		if (cmd.getName().equalsIgnoreCase("setwarp")) {
			Player player = (Player) sender;
			if (!player.hasPermission("slashwarp.setwarp")) {
				player.sendMessage("§cYou do not have permission.");
				return true;
			}
			if (args.length == 0) {
				player.sendMessage("§cCorrect Usage: /setwarp <name of warp>");
				player.sendMessage("§6NOTICE: §eAny current warps will be overriden.");
				return true;
			}
			// Existing keys under this name are overwritten field by field, which is what the
			// usage notice warns about.
			String warpname = args[0].toLowerCase();
			
			// Saves Targeted Warp Location Data
			getConfig().set(new StringBuilder().append("WarpLocations.").append(warpname).append(".WorldName").toString(), player.getLocation().getWorld().getName());
			// All six fields are set in memory first and written to disk by the single saveConfig
			// after the last one.
			getConfig().set(new StringBuilder().append("WarpLocations.").append(warpname).append(".X").toString(), player.getLocation().getX());
			getConfig().set(new StringBuilder().append("WarpLocations.").append(warpname).append(".Y").toString(), player.getLocation().getY());
			getConfig().set(new StringBuilder().append("WarpLocations.").append(warpname).append(".Z").toString(), player.getLocation().getZ());
			getConfig().set(new StringBuilder().append("WarpLocations.").append(warpname).append(".Yaw").toString(), player.getLocation().getYaw());
			getConfig().set(new StringBuilder().append("WarpLocations.").append(warpname).append(".Pitch").toString(), player.getLocation().getPitch());
			saveConfig();
			player.sendMessage(new StringBuilder().append("§7Created warp \"§b").append(warpname).append("§7\" at your location.").toString());
			player.sendMessage(new StringBuilder().append("§7Use /infowarp ").append(warpname).append(" for info about this warp.").toString());
			// The sound plays at the player's own location with volume 5 and pitch 5.
			player.playSound(player.getLocation(), Sound.LEVEL_UP, 5, 5);
			return true;
		}
		
		if (cmd.getName().equalsIgnoreCase("delwarp")) {
			Player player = (Player) sender;
			if (!player.hasPermission("slashwarp.delwarp")) {
				player.sendMessage("§cYou do not have permission.");
				return true;
			}
			if (args.length == 0) {
				player.sendMessage("§cCorrect Usage: /delwarp <name of warp>");
				return true;
			}
			String warpname = args[0].toLowerCase();
			if (getConfig().getConfigurationSection(new StringBuilder().append("WarpLocations.").append(warpname).toString()) == null) {
				player.sendMessage("§cThis warp does not exist.");
				return true;
			}
			// Setting the section path to null drops the whole entry and its six fields, so the
			// name no longer appears in getWarpNames.
			getConfig().set(new StringBuilder().append("WarpLocations.").append(warpname).toString(), null);
			saveConfig();
			player.sendMessage(new StringBuilder().append("§7Removed warp \"§b").append(warpname).append("§7\".").toString());
			player.playSound(player.getLocation(), Sound.ENDERDRAGON_HIT, 5, 5);
			return true;
			
		}
		
		// The stored fields are read the same way as in /warp but only displayed. This branch
		// checks only the slashwarp.warpinfo node, never the per-warp nodes.
		if (cmd.getName().equalsIgnoreCase("warpinfo")) {
			Player player = (Player) sender;
			if (!player.hasPermission("slashwarp.warpinfo")) {
				player.sendMessage("§cYou do not have permission.");
				return true;
			}
			if (args.length == 0) {
				player.sendMessage("§cCorrect Usage: /warpinfo <name of warp>");
				Set<String> warps = getWarpNames();
				String[] warpList = warps.toArray(new String[warps.size()]);
				player.sendMessage(new StringBuilder().append("§7Available Warps: §b").append(StringUtils.join(warpList, ", ", 0, warpList.length)).toString());
				return true;
			}
			String warpname = args[0].toLowerCase();
			if (getConfig().getConfigurationSection(new StringBuilder().append("WarpLocations.").append(warpname).toString()) == null) {
				player.sendMessage("§cThis warp does not exist.");
				return true;
			}
			World w = Bukkit.getServer().getWorld(getConfig().getString(new StringBuilder().append("WarpLocations.").append(warpname).append(".WorldName").toString()));
			double x = getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".X").toString());
			double y = getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Y").toString());
			double z = getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Z").toString());
			float yaw = (float) getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Yaw").toString());
			float pitch = (float) getConfig().getDouble(new StringBuilder().append("WarpLocations.").append(warpname).append(".Pitch").toString());
			player.sendMessage(new StringBuilder().append("§7Displaying information about warp \"§b").append(warpname).append("§7\".").toString());
			player.sendMessage(new StringBuilder().append("§7World Name: §b").append(w.getName()).toString());
			player.sendMessage(new StringBuilder().append("§7X: §b").append(x).toString());
			player.sendMessage(new StringBuilder().append("§7Y: §b").append(y).toString());
			player.sendMessage(new StringBuilder().append("§7Z: §b").append(z).toString());
			player.sendMessage(new StringBuilder().append("§7Yaw: §b").append(yaw).toString());
			player.sendMessage(new StringBuilder().append("§7Pitch: §b").append(pitch).toString());
		}
		
		// Returning true for every path, including names no branch matched, means Bukkit never
		// prints the command's usage text.
		return true;
	}

}
