/*
 * Routes every plugin command to a handler chosen by the command's registered name, after a
 * per-command permission check in onCommand. Handlers report bad input by throwing
 * IllegalArgumentException, which onCommand turns into a red chat line, so usage and lookup
 * helpers can fail from any depth. The back map is written by teleport() and read by /back. The
 * frozen, muted and vanished sets are written by command handlers and read by the event handlers
 * at the bottom. register() must run before any command reaches this executor.
 */
package com.talmezo.command;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;
import com.talmezo.gui.AdminGui;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A single instance serves as executor and tab completer for every command, and as listener for
 * freeze, mute and vanish. The back, frozen, muted, god and vanished state lives only in these
 * in-memory collections.
 */
public final class CommandManager implements CommandExecutor, TabCompleter, Listener {
    /**
     * Each name must also be declared in plugin.yml, and each one forms the permission node
     * talmezo.command.<name>. Names starting with "fake" that no switch case claims are
     * routed to troll().
     */
    public static final List<String> COMMANDS=List.of("register","login","ultimate","adminmenu","skyblock","oneblock","npc","balance","pay","baltop","money","heal","feed","fly","god","speed","gamemode","gmc","gms","gmsp","gma","tp","tphere","tppos","spawn","setspawn","lobby","setlobby","setplayerspawn","back","invsee","endersee","clearinv","giveitem","repair","hat","workbench","enderchest","kick","ban","tempban","unban","mute","unmute","freeze","unfreeze","vanish","broadcast","sudo","killplayer","burn","extinguish","world","worldcreate","worlddelete","worldlist","weather","time","chunkinfo","playerinfo","ping","gc","fakeban","fakecrash","fakeop","faketnt","fakelightning","fakedeath","fakechat","fakelag","fakejoin","fakeleave");
    /**
     * Entries are removed only by the matching undo command or toggle, so a player who leaves and
     * rejoins is still frozen, muted, god or vanished. muted is a concurrent set because
     * onMutedChat runs on the async chat thread while mute and unmute write it from command
     * handling. The other collections are used only from command and move/join handlers.
     */
    private final TalmeZoPlugin plugin; private final Map<UUID,Location> back=new HashMap<>(); private final Set<UUID> frozen=new HashSet<>(),muted=ConcurrentHashMap.newKeySet(),god=new HashSet<>(),vanished=new HashSet<>();
    public CommandManager(TalmeZoPlugin plugin){this.plugin=plugin;}
    /**
     * Counts the declared names, whether or not register() found each one in plugin.yml.
     */
    public int count(){return COMMANDS.size();}
    /**
     * A name missing from plugin.yml is logged and skipped, so the remaining commands are still
     * bound.
     */
    public void register(){for(String n:COMMANDS){PluginCommand c=plugin.getCommand(n);if(c!=null){c.setExecutor(this);c.setTabCompleter(this);}else plugin.getLogger().warning("Command missing from plugin.yml: "+n);}}
    /**
     * The node is built from command.getName(), so an alias label is checked against the same node
     * as its main name. NumberFormatException is a subclass of IllegalArgumentException, so bad
     * numbers passed to parseInt, parseLong or parseDouble in any handler also end up as a red
     * message. Returning true on denial stops Bukkit from printing the plugin.yml usage.
     */
    @Override public boolean onCommand(CommandSender s,Command command,String label,String[] a){String c=command.getName().toLowerCase(Locale.ROOT);if(!s.hasPermission("talmezo.command."+c)){plugin.messages().send(s,"no-permission");return true;}try{return execute(s,c,a);}catch(IllegalArgumentException ex){s.sendMessage(Component.text(ChatColor.RED+ex.getMessage()));return true;}}
    /**
     * Every branch returns true, so Bukkit's usage text is never shown. Errors reach the sender
     * only through thrown exceptions or message keys.
     */
    private boolean execute(CommandSender s,String c,String[] a){
        return switch(c){
            // player(s) throws for console, so both auth commands are player-only.
            case "register","login"->auth(player(s),c,a);
            case "ultimate"->{
                // Only a first argument of reload, in any case, reloads. Any other argument, or
                // none, prints the version line.
                if(a.length>0&&a[0].equalsIgnoreCase("reload")){plugin.reloadAll();plugin.messages().send(s,"reloaded");}
                else s.sendMessage(Component.text("TalmeZo v"+plugin.getPluginMeta().getVersion()+" | /ultimate reload"));
                yield true;}
            // A fresh AdminGui is built on each call. The console gets "Players only." from
            // player(s).
            case "adminmenu"->{new AdminGui(plugin).open(player(s));yield true;}
            case "skyblock"->skyblock(s,a); case "oneblock"->oneblock(s,a); case "npc"->npc(s,a);
            case "balance"->balance(s,a); case "pay"->pay(s,a); case "baltop"->baltop(s); case "money"->money(s,a);
            case "lobby","setlobby","setplayerspawn"->teleportCommand(s,c);
            // self() casts the sender with player(s), so every one of these, including ping and
            // chunkinfo, rejects the console.
            case "heal","feed","fly","god","speed","gamemode","gmc","gms","gmsp","gma","clearinv","tppos","repair","hat","workbench","enderchest","spawn","setspawn","back","weather","time","chunkinfo","ping"->self(s,c,a);
            case "tp","tphere","invsee","endersee","giveitem","kick","mute","unmute","freeze","unfreeze","vanish","sudo","killplayer","burn","extinguish","playerinfo"->targetAction(s,c,a);
            case "ban","tempban","unban"->moderationCommand(s,c,a);
            // All arguments are joined with single spaces and sent as plain text to every
            // recipient of Bukkit.broadcast.
            case "broadcast"->{require(a,1,"/broadcast <message>");Bukkit.broadcast(Component.text(String.join(" ",a)));yield true;}
            // The move goes through teleport(), so /back afterwards returns to where the player
            // stood.
            case "world"->{require(a,1,"/world <name>");World w=Bukkit.getWorld(a[0]);if(w==null)throw new IllegalArgumentException("World not found.");teleport(player(s),w.getSpawnLocation());yield true;}
            // Only a second argument of void, in any case, makes a void world. "normal", a typo or
            // no second argument all create a normal world.
            case "worldcreate"->{require(a,1,"/worldcreate <name> [normal|void]");if(a.length>1&&a[1].equalsIgnoreCase("void"))plugin.worlds().createVoid(a[0],false);else plugin.worlds().createNormal(a[0]);plugin.messages().send(s,"done");yield true;}
            // The first loaded world is refused, as are an unknown name and a world the server
            // won't unload. The world is unloaded with saving; nothing here touches its folder.
            case "worlddelete"->{require(a,1,"/worlddelete <name>");World w=Bukkit.getWorld(a[0]);if(w==null||w.equals(Bukkit.getWorlds().getFirst())||!Bukkit.unloadWorld(w,true))throw new IllegalArgumentException("World cannot be unloaded.");plugin.messages().send(s,"done");yield true;}
            case "worldlist"->{s.sendMessage(Component.text("Worlds: "+String.join(", ",Bukkit.getWorlds().stream().map(WorldInfo::getName).toList())));yield true;}
            // Used memory is total minus free, and integer division by 1048576 turns bytes into
            // whole MiB. For example, 536870912 bytes used shows as 512. Entities are summed
            // across all loaded worlds. Nothing here requests a collection.
            case "gc"->{Runtime r=Runtime.getRuntime();s.sendMessage(Component.text("Memory: "+(r.totalMemory()-r.freeMemory())/1048576+"/"+r.maxMemory()/1048576+" MB, entities: "+Bukkit.getWorlds().stream().mapToInt(w->w.getEntities().size()).sum()));yield true;}
            // None of the fake* names in COMMANDS has a case above, so all of them reach troll().
            // Any other unmatched name is silently accepted.
            default->c.startsWith("fake")?troll(s,c,a):true;
        };
    }
    /**
     * No argument means home. Unknown subcommands fall to default, which repeats the home branch.
     * visit stores the back location itself because it does not go through teleport(). For perm,
     * the allow/deny word is parsed before setPermission is called, so a bad word aborts without a
     * change. The permission name in a[2] is passed through as typed. accept passes null as the
     * owner when no name is given.
     */
    private boolean skyblock(CommandSender s,String[] a){requirePlayer(s);Player p=player(s);String sub=a.length==0?"home":a[0].toLowerCase(Locale.ROOT);switch(sub){case"home","go"->{Location l=plugin.skyblock().home(p);requireLocation(l,"SkyBlock home is unavailable.");teleport(p,l);plugin.messages().send(s,"teleported");}case"gui","upgrade"->plugin.skyblock().openUpgradeGui(p);case"invite"->{require(a,2,"/skyblock invite <player>");Player t=online(a[1]);plugin.skyblock().invite(p,t);plugin.messages().send(s,"skyblock-invite-sent");}case"accept"->{String owner=a.length>1?a[1]:null;if(!plugin.skyblock().acceptInvite(p,owner))throw new IllegalArgumentException("No pending invite found.");plugin.messages().send(s,"skyblock-invite-accepted");}case"visit"->{require(a,2,"/skyblock visit <player>");back.put(p.getUniqueId(),p.getLocation());plugin.skyblock().visit(p,a[1]);plugin.messages().send(s,"teleported");}case"perm","permission"->{require(a,4,"/skyblock perm <player> <build|visit|manage> <allow|deny>");Player t=online(a[1]);boolean allow=parseBool(a[3]);plugin.skyblock().setPermission(p,t,a[2],allow);plugin.messages().send(s,"done");}case"reset"->{plugin.skyblock().reset(p);plugin.messages().send(s,"skyblock-reset");}case"delete"->{plugin.skyblock().delete(p);plugin.messages().send(s,"skyblock-deleted");}case"public"->{plugin.skyblock().togglePublicVisit(p);plugin.messages().send(s,"done");}case"info"->{var island=plugin.skyblock().island(p);if(island==null)throw new IllegalArgumentException("Island not found.");s.sendMessage(Component.text("Island "+island.ownerName()+" level="+island.level()+" radius="+island.radius()+" public="+island.publicVisit()));}case"members"->s.sendMessage(Component.text("Members: "+plugin.skyblock().members(p).stream().map(Database.SkyblockMember::name).toList()));default->{Location l=plugin.skyblock().home(p);requireLocation(l,"SkyBlock home is unavailable.");teleport(p,l);plugin.messages().send(s,"teleported");}}return true;}
    /**
     * record(p) may be null. The info branch checks this explicitly, while home and default hand
     * it to home(), and requireLocation rejects a null result. Unknown subcommands behave like
     * home.
     */
    private boolean oneblock(CommandSender s,String[] a){requirePlayer(s);Player p=player(s);String sub=a.length==0?"home":a[0].toLowerCase(Locale.ROOT);switch(sub){case"home","go"->{var r=plugin.oneblock().record(p);Location l=plugin.oneblock().home(r);requireLocation(l,"OneBlock home is unavailable.");teleport(p,l);plugin.messages().send(s,"teleported");}case"info","phase"->{var r=plugin.oneblock().record(p);if(r==null)throw new IllegalArgumentException("OneBlock island not found.");s.sendMessage(Component.text("OneBlock phase="+plugin.oneblock().phaseName(p)+" broken="+r.broken()));}default->{Location l=plugin.oneblock().home(plugin.oneblock().record(p));requireLocation(l,"OneBlock home is unavailable.");teleport(p,l);plugin.messages().send(s,"teleported");}}return true;}
    /**
     * list, or no argument, is open to anyone with the base node. create needs no admin
     * sub-permission, while remove, spawn, edit and teleport all do. Ids go through
     * Long.parseLong, so a non-numeric id is reported via onCommand. edit keeps the untouched
     * field by reading the existing record first. teleport uses p.teleport directly, so no back
     * location is stored, and the target Location has default yaw and pitch.
     */
    private boolean npc(CommandSender s,String[] a){requirePlayer(s);Player p=player(s);if(a.length==0||a[0].equalsIgnoreCase("list")){s.sendMessage(Component.text("NPCs: "+plugin.npcs().list().stream().map(n->n.id()+":"+n.name()).toList()));return true;}switch(a[0].toLowerCase(Locale.ROOT)){case"create"->{require(a,2,"/npc create <name> [message|command|gui] [value]");String name=a[1];String type=a.length>2?a[2]:"message";String value=a.length>3?joinFrom(a,3):"Hello %player%";plugin.npcs().create(p,name,type,value);plugin.messages().send(s,"npc-created");}case"remove"->{requireAdminNpc(s);require(a,2,"/npc remove <id>");plugin.npcs().remove(Long.parseLong(a[1]));plugin.messages().send(s,"npc-removed");}case"spawn"->{requireAdminNpc(s);require(a,2,"/npc spawn <id>");plugin.npcs().spawn(plugin.npcs().list().stream().filter(n->n.id()==Long.parseLong(a[1])).findFirst().orElseThrow(()->new IllegalArgumentException("NPC not found.")));plugin.messages().send(s,"done");}case"edit"->{requireAdminNpc(s);require(a,4,"/npc edit <id> <name|action> <value>");long id=Long.parseLong(a[1]);String field=a[2].toLowerCase(Locale.ROOT);var existing=plugin.npcs().list().stream().filter(n->n.id()==id).findFirst().orElseThrow(()->new IllegalArgumentException("NPC not found."));if(field.equals("name"))plugin.npcs().edit(id,joinFrom(a,3),existing.actionType(),existing.actionValue());else if(field.equals("action")){String[] action=splitAction(joinFrom(a,3));plugin.npcs().edit(id,existing.name(),action[0],action[1]);}else throw new IllegalArgumentException("Unknown NPC field.");plugin.messages().send(s,"npc-updated");}case"teleport","tp"->{requireAdminNpc(s);require(a,2,"/npc teleport <id>");long id=Long.parseLong(a[1]);var npc=plugin.npcs().list().stream().filter(n->n.id()==id).findFirst().orElseThrow(()->new IllegalArgumentException("NPC not found."));World w=Bukkit.getWorld(npc.world());if(w==null)throw new IllegalArgumentException("NPC world not found.");p.teleport(new Location(w,npc.x(),npc.y(),npc.z()));plugin.messages().send(s,"teleported");}default->throw new IllegalArgumentException("Usage: /npc create|remove|edit|spawn|teleport|list");}return true;}
    /**
     * With no argument, a player sees their own balance through the balance-current template, and
     * the console gets the usage error. With a name, the target must be online.
     */
    private boolean balance(CommandSender s,String[] a){if(a.length==0){if(s instanceof Player p){plugin.messages().send(s,"balance-current",Map.of("balance",formatMoney(plugin.economy().balance(p.getUniqueId(),p.getName()))));return true;}throw new IllegalArgumentException("Usage: /balance <player>");}Player p=online(a[0]);s.sendMessage(Component.text(p.getName()+" balance: "+formatMoney(plugin.economy().balance(p.getUniqueId(),p.getName()))));return true;}
    /**
     * Withdrawal happens first, and the deposit runs only if it succeeded, so a failed withdrawal
     * moves no money. Zero and negative amounts are rejected before either call.
     */
    private boolean pay(CommandSender s,String[] a){requirePlayer(s);require(a,2,"/pay <player> <amount>");Player from=player(s),to=online(a[0]);double amount=parseAmount(a[1]);if(amount<=0)throw new IllegalArgumentException("Amount must be positive.");if(!plugin.economy().withdraw(from.getUniqueId(),from.getName(),amount)){plugin.messages().send(s,"not-enough-money");return true;}plugin.economy().deposit(to.getUniqueId(),to.getName(),amount);plugin.messages().send(s,"balance-paid",Map.of("target",to.getName(),"amount",formatMoney(amount)));return true;}
    /**
     * Shows at most 10 entries, numbered from 1 in the order top() returns them.
     */
    private boolean baltop(CommandSender s){var top=plugin.economy().top(10);plugin.messages().send(s,"balance-top-header");for(int i=0;i<top.size();i++){var e=top.get(i);s.sendMessage(Component.text((i+1)+". "+e.name()+" - "+formatMoney(e.balance())));}return true;}
    /**
     * The target and amount are resolved before the mode is checked. So /money bogus Nobody 5
     * reports "Player not found." rather than the usage line. Here the amount only has to be a
     * finite number.
     */
    private boolean money(CommandSender s,String[] a){require(a,3,"/money <give|take|set> <player> <amount>");String mode=a[0].toLowerCase(Locale.ROOT);Player target=online(a[1]);double amount=parseAmount(a[2]);switch(mode){case"give"->{plugin.economy().deposit(target.getUniqueId(),target.getName(),amount);plugin.messages().send(s,"balance-given",Map.of("target",target.getName(),"amount",formatMoney(amount)));}case"take"->{if(!plugin.economy().withdraw(target.getUniqueId(),target.getName(),amount))plugin.messages().send(s,"not-enough-money");else plugin.messages().send(s,"balance-taken",Map.of("target",target.getName(),"amount",formatMoney(amount)));}case"set"->{plugin.economy().set(target.getUniqueId(),target.getName(),amount);plugin.messages().send(s,"balance-set",Map.of("target",target.getName(),"amount",formatMoney(amount)));}default->throw new IllegalArgumentException("Usage: /money <give|take|set> <player> <amount>");}return true;}
    /**
     * register requires two arguments and login one. The two register passwords must match
     * exactly, case included. login checks registration first, so an unknown player gets
     * not-registered rather than wrong-password.
     */
    private boolean auth(Player p,String c,String[] a){require(a,c.equals("register")?2:1,c.equals("register")?"/register <password> <password>":"/login <password>");if(c.equals("register")){if(!a[0].equals(a[1])){plugin.messages().send(p,"password-mismatch");return true;}plugin.messages().send(p,plugin.auth().register(p,a[0])?"registered":"already-registered");}else if(!plugin.auth().registered(p))plugin.messages().send(p,"not-registered");else plugin.messages().send(p,plugin.auth().login(p,a[0])?"logged-in":"wrong-password");return true;}
    /**
     * lobby goes through teleport(), so it records a back location. The two set commands store the
     * sender's current location. Every branch that returns sends "done".
     */
    private boolean teleportCommand(CommandSender s,String c){requirePlayer(s);Player p=player(s);switch(c){case"lobby"->{Location l=plugin.teleports().lobby();requireLocation(l,"Lobby is not configured.");teleport(p,l);}case"setlobby"->plugin.teleports().setLobby(p.getLocation());case"setplayerspawn"->plugin.teleports().setPlayerSpawn(p.getLocation());default->throw new IllegalArgumentException("Unknown teleport command.");}plugin.messages().send(s,"done");return true;}
    /**
     * heal reads the MAX_HEALTH attribute. A missing attribute raises NullPointerException, which
     * onCommand does not catch. fly sets flying to the new allow-flight value, so enabling it also
     * starts flight. speed clamps to 1–10 and divides by 10: "25" becomes 1.0, "3" becomes 0.3,
     * and "2.5" fails parseInt. It sets fly speed while flying and walk speed otherwise.
     */
    private boolean self(CommandSender s,String c,String[] a){Player p=player(s);switch(c){case"heal"->{p.setHealth(Objects.requireNonNull(p.getAttribute(Attribute.MAX_HEALTH)).getValue());p.setFireTicks(0);}case"feed"->{p.setFoodLevel(20);p.setSaturation(20);}case"fly"->{p.setAllowFlight(!p.getAllowFlight());p.setFlying(p.getAllowFlight());}case"god"->{toggle(god,p.getUniqueId());p.setInvulnerable(god.contains(p.getUniqueId()));}case"speed"->{require(a,1,"/speed <1-10>");float v=Math.max(1,Math.min(10,Integer.parseInt(a[0])))/10f;if(p.isFlying())p.setFlySpeed(v);else p.setWalkSpeed(Math.min(1f,v));}case"gamemode"->{require(a,1,"/gamemode <survival|creative|adventure|spectator>");p.setGameMode(parseMode(a[0]));}case"gmc"->p.setGameMode(GameMode.CREATIVE); case"gms"->p.setGameMode(GameMode.SURVIVAL); case"gmsp"->p.setGameMode(GameMode.SPECTATOR); case"gma"->p.setGameMode(GameMode.ADVENTURE);
            // Bukkit item meta is a copy, so the repaired meta must be written back with
            // setItemMeta. hat swaps the main-hand item and the helmet, so an empty hand leaves
            // the helmet slot empty.
            case"clearinv"->p.getInventory().clear(); case"repair"->{var it=p.getInventory().getItemInMainHand();if(it.getItemMeta()instanceof Damageable d){d.setDamage(0);it.setItemMeta(d);}} case"hat"->{var h=p.getInventory().getItemInMainHand();var old=p.getInventory().getHelmet();p.getInventory().setHelmet(h);p.getInventory().setItemInMainHand(old);}
            // workbench passes a null location with force true to open a crafting view without a
            // real table. setspawn updates both the world spawn and the plugin's player spawn.
            case"workbench"->p.openWorkbench(null,true); case"enderchest"->p.openInventory(p.getEnderChest()); case"spawn"->teleport(p,plugin.teleports().spawnFor(p)); case"setspawn"->{p.getWorld().setSpawnLocation(p.getLocation());plugin.teleports().setPlayerSpawn(p.getLocation());}
            // back moves with p.teleport rather than teleport(), so the stored location is not
            // overwritten and repeated /back returns to the same spot. tppos stays in the player's
            // current world.
            case"back"->{Location l=back.get(p.getUniqueId());if(l==null)throw new IllegalArgumentException("No previous location.");requireLocation(l,"No previous location.");p.teleport(l);} case"tppos"->{require(a,3,"/tppos <x> <y> <z>");teleport(p,new Location(p.getWorld(),Double.parseDouble(a[0]),Double.parseDouble(a[1]),Double.parseDouble(a[2])));}
            // Any word other than clear starts a storm, and only thunder enables thunder. So rain
            // gives a storm without thunder. time maps day to 1000 and night to 13000; anything
            // else must parse as a tick count.
            case"weather"->{require(a,1,"/weather <clear|rain|thunder>");p.getWorld().setStorm(!a[0].equalsIgnoreCase("clear"));p.getWorld().setThundering(a[0].equalsIgnoreCase("thunder"));} case"time"->{require(a,1,"/time <day|night|ticks>");p.getWorld().setTime(a[0].equalsIgnoreCase("day")?1000L:a[0].equalsIgnoreCase("night")?13000L:Long.parseLong(a[0]));}
            case"chunkinfo"->s.sendMessage(Component.text("Chunk "+p.getChunk().getX()+","+p.getChunk().getZ()+" | entities "+p.getChunk().getEntities().length)); case"ping"->s.sendMessage(Component.text("Ping: "+p.getPing()+"ms")); }
        // Every self command ends with "done", including the informational chunkinfo and ping.
        plugin.messages().send(s,"done");return true;}
    /**
     * The target must be online before any action runs. tp, tphere, invsee and endersee also need
     * a player sender. /sudo strips one leading slash. Burn lasts 200 ticks, i.e. 10 s at 20
     * ticks/s. Freeze locks the freeze ticks one short of the maximum, where freeze damage starts,
     * and pairs them with the move cancel in onFrozenMove.
     */
    private boolean targetAction(CommandSender s,String c,String[] a){require(a,1,"/"+c+" <player>");Player t=online(a[0]);switch(c){case"tp"->teleport(player(s),t.getLocation());case"tphere"->teleport(t,player(s).getLocation());case"invsee"->player(s).openInventory(t.getInventory());case"endersee"->player(s).openInventory(t.getEnderChest());case"giveitem"->{require(a,2,"/giveitem <player> <material> [amount]");Material m=Material.matchMaterial(a[1]);if(m==null)throw new IllegalArgumentException("Invalid material.");t.getInventory().addItem(new ItemStack(m,a.length>2?Integer.parseInt(a[2]):1));}case"kick"->t.kick(Component.text(a.length>1?joinFrom(a,1):"Kicked by an administrator."));case"mute"->muted.add(t.getUniqueId());case"unmute"->muted.remove(t.getUniqueId());case"freeze"->{frozen.add(t.getUniqueId());t.setFreezeTicks(t.getMaxFreezeTicks()-1);t.lockFreezeTicks(true);}case"unfreeze"->{frozen.remove(t.getUniqueId());t.lockFreezeTicks(false);t.setFreezeTicks(0);}case"vanish"->{toggle(vanished,t.getUniqueId());for(Player v:Bukkit.getOnlinePlayers())if(!v.equals(t))if(vanished.contains(t.getUniqueId()))v.hidePlayer(plugin,t);else v.showPlayer(plugin,t);}case"sudo"->{require(a,2,"/sudo <player> <command>");t.performCommand(joinFrom(a,1).replaceFirst("^/",""));}case"killplayer"->t.setHealth(0);case"burn"->t.setFireTicks(200);case"extinguish"->t.setFireTicks(0);case"playerinfo"->s.sendMessage(Component.text(t.getName()+" UUID="+t.getUniqueId()+" IP="+(t.getAddress()==null?"?":t.getAddress().getAddress().getHostAddress())+" world="+t.getWorld().getName()+" ping="+t.getPing()));}plugin.messages().send(s,"done");return true;}
    /**
     * Target names are passed as typed and need not be online. ban passes a null expiry, while
     * tempban adds the parsed duration to the current time. For instance, a 3600000 ms duration
     * expires one hour from now. unban throws when the moderation service reports no active ban.
     */
    private boolean moderationCommand(CommandSender s,String c,String[] a){switch(c){case"ban"->{require(a,1,"/ban <player> [reason]");plugin.moderation().ban(a[0],s.getName(),a.length>1?joinFrom(a,1):"Banned",null);plugin.messages().send(s,"ban-issued",Map.of("target",a[0],"reason",a.length>1?joinFrom(a,1):"Banned"));}case"tempban"->{require(a,2,"/tempban <player> <duration> [reason]");long duration=plugin.moderation().parseDurationMillis(a[1]);long expires=System.currentTimeMillis()+duration;String reason=a.length>2?joinFrom(a,2):"Temporarily banned";plugin.moderation().ban(a[0],s.getName(),reason,expires);plugin.messages().send(s,"tempban-issued",Map.of("target",a[0],"reason",reason,"expires",plugin.moderation().formatExpiry(expires)));}case"unban"->{require(a,1,"/unban <player>");if(!plugin.moderation().unban(a[0]))throw new IllegalArgumentException("No active ban found.");plugin.messages().send(s,"unban-issued",Map.of("target",a[0]));}default->throw new IllegalArgumentException("Unknown moderation command.");}return true;}
    /**
     * Both troll.enabled and the per-command flag troll.commands.<name> must be true. fakechat
     * requires text as a second argument, while the others need only the target. fakecrash shows
     * its title with no fade-in, a 3 s stay and a 0.5 s fade-out.
     */
    private boolean troll(CommandSender s,String c,String[] a){if(!plugin.getConfig().getBoolean("troll.enabled")||!plugin.getConfig().getBoolean("troll.commands."+c)){plugin.messages().send(s,"troll-disabled");return true;}require(a,c.equals("fakechat")?2:1,"/"+c+" <player> [text]");Player t=online(a[0]);switch(c){case"fakeban"->t.showTitle(Title.title(Component.text("Banned"),Component.text("Just kidding!"))); case"fakecrash"->t.showTitle(Title.title(Component.text("Connection lost"),Component.text("Fake crash"),Title.Times.times(Duration.ZERO,Duration.ofSeconds(3),Duration.ofMillis(500)))); case"fakeop"->t.sendMessage(Component.text(ChatColor.YELLOW+"You are now op! (not really)")); case"faketnt"->{t.playSound(t,Sound.ENTITY_TNT_PRIMED,1,1);t.spawnParticle(Particle.SMOKE,t.getLocation(),40);} case"fakelightning"->t.getWorld().strikeLightningEffect(t.getLocation()); case"fakedeath"->t.playSound(t,Sound.ENTITY_PLAYER_DEATH,1,1); case"fakechat"->Bukkit.broadcast(Component.text("<"+t.getName()+"> "+joinFrom(a,1)));
        // Slowness lasts 60 ticks at amplifier 2, and a barrier is sent only to this client under
        // the player's feet. After 40 ticks (2 s at 20 ticks/s), the real block data at the
        // barrier's position is sent back.
        case"fakelag"->{t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,60,2,false,false));Location under=t.getLocation().subtract(0,1,0);t.sendBlockChange(under,Material.BARRIER.createBlockData());Bukkit.getScheduler().runTaskLater(plugin,()->t.sendBlockChange(under,under.getBlock().getBlockData()),40);}
        // These broadcast yellow join/leave-style lines to everyone, while the player's connection
        // is untouched.
        case"fakejoin"->Bukkit.broadcast(Component.text(ChatColor.YELLOW+t.getName()+" joined the game")); case"fakeleave"->Bukkit.broadcast(Component.text(ChatColor.YELLOW+t.getName()+" left the game"));}
        // "done" goes to the sender after any successful prank.
        plugin.messages().send(s,"done");return true;}
    /**
     * Checks run from the most specific command to the general lists, and the first match is
     * returned. Anything unmatched gets an empty list, so no default name completion appears. For
     * skyblock accept, each pending invite is mapped to its island owner's name. Invites whose
     * island lookup fails become blank and are filtered out. giveitem offers lowercase names of
     * item materials only.
     */
    @Override public List<String> onTabComplete(CommandSender s,Command cmd,String label,String[] a){String c=cmd.getName().toLowerCase(Locale.ROOT);if(c.equals("skyblock")){if(a.length==1)return match(a[0],Stream.of("home","go","gui","upgrade","invite","accept","visit","perm","permission","reset","delete","public","info","members"));if(a.length==2&&a[0].equalsIgnoreCase("visit"))return match(a[1],Bukkit.getOnlinePlayers().stream().map(Player::getName));if(a.length==2&&a[0].equalsIgnoreCase("invite"))return match(a[1],Bukkit.getOnlinePlayers().stream().map(Player::getName));if(a.length==2&&a[0].equalsIgnoreCase("accept")&&s instanceof Player p)return match(a[1],plugin.skyblock().invites(p).stream().map(i->plugin.database().skyblockIslandById(i.islandId()).map(Database.SkyblockIsland::ownerName).orElse("")).filter(n->!n.isBlank()));if(a.length==2&&Set.of("perm","permission").contains(a[0].toLowerCase(Locale.ROOT)))return match(a[1],Bukkit.getOnlinePlayers().stream().map(Player::getName));if(a.length==3&&Set.of("perm","permission").contains(a[0].toLowerCase(Locale.ROOT)))return match(a[2],Stream.of("build","visit","manage"));if(a.length==4&&Set.of("perm","permission").contains(a[0].toLowerCase(Locale.ROOT)))return match(a[3],Stream.of("allow","deny"));}if(c.equals("oneblock")&&a.length==1)return match(a[0],Stream.of("home","go","info","phase"));if(c.equals("npc")){if(a.length==1)return match(a[0],Stream.of("create","remove","edit","spawn","teleport","tp","list"));if(a.length==2&&Set.of("remove","edit","spawn","teleport","tp").contains(a[0].toLowerCase(Locale.ROOT)))return match(a[1],plugin.npcs().list().stream().map(n->String.valueOf(n.id())));if(a.length==3&&a[0].equalsIgnoreCase("edit"))return match(a[2],Stream.of("name","action"));if(a.length==4&&a[0].equalsIgnoreCase("edit")&&a[2].equalsIgnoreCase("action"))return match(a[3],Stream.of("message","command","gui"));}if(c.equals("balance")&&a.length==1)return match(a[0],Bukkit.getOnlinePlayers().stream().map(Player::getName));if(c.equals("pay")&&a.length==1)return match(a[0],Bukkit.getOnlinePlayers().stream().map(Player::getName));if(c.equals("money")){if(a.length==1)return match(a[0],Stream.of("give","take","set"));if(a.length==2)return match(a[1],Bukkit.getOnlinePlayers().stream().map(Player::getName));}if(a.length==1&&Set.of("tp","tphere","invsee","endersee","giveitem","kick","ban","tempban","mute","unmute","freeze","unfreeze","vanish","sudo","killplayer","burn","extinguish","playerinfo","fakeban","fakecrash","fakeop","faketnt","fakelightning","fakedeath","fakechat","fakelag","fakejoin","fakeleave").contains(c))return match(a[0],Bukkit.getOnlinePlayers().stream().map(Player::getName));if(a.length==2&&c.equals("tempban"))return match(a[1],Stream.of("30m","1h","1d","7d"));if(a.length==1&&c.equals("world"))return match(a[0],Bukkit.getWorlds().stream().map(WorldInfo::getName));if(a.length==1&&c.equals("gamemode"))return match(a[0],Stream.of("survival","creative","adventure","spectator"));if(a.length==1&&c.equals("weather"))return match(a[0],Stream.of("clear","rain","thunder"));if(a.length==1&&c.equals("time"))return match(a[0],Stream.of("day","night"));if(a.length==2&&c.equals("worldcreate"))return match(a[1],Stream.of("normal","void"));if(a.length==2&&c.equals("giveitem"))return match(a[1],Arrays.stream(Material.values()).filter(Material::isItem).map(m->m.name().toLowerCase(Locale.ROOT)));if(a.length==1&&c.equals("ultimate"))return match(a[0],Stream.of("reload"));return List.of();}
    /**
     * Matching ignores case and drops null or blank values, then sorts and keeps at most 100. For
     * example, "Ho" matches "home" but not "go".
     */
    private static List<String> match(String prefix,Stream<String> values){String p=prefix.toLowerCase(Locale.ROOT);return values.filter(v->v!=null&&!v.isBlank()&&v.toLowerCase(Locale.ROOT).startsWith(p)).sorted().limit(100).toList();}
    /**
     * Returns the sender as a Player or throws, so callers can use it both as a cast and as a
     * guard.
     */
    private static Player player(CommandSender s){if(s instanceof Player p)return p;throw new IllegalArgumentException("Players only.");}
    private static void requirePlayer(CommandSender s){if(!(s instanceof Player))throw new IllegalArgumentException("Players only.");}
    /**
     * This sub-permission is needed on top of talmezo.command.npc, which onCommand already
     * checked.
     */
    private void requireAdminNpc(CommandSender s){if(!s.hasPermission("talmezo.command.npc.admin"))throw new IllegalArgumentException("No permission.");}
    /**
     * Rejects both a null location and one whose world is null, using the caller's message.
     */
    private void requireLocation(Location location,String message){if(location==null||location.getWorld()==null)throw new IllegalArgumentException(message);}
    /**
     * Only online players resolve. Offline names fail with "Player not found."
     */
    private static Player online(String name){Player p=Bukkit.getPlayer(name);if(p==null)throw new IllegalArgumentException("Player not found.");return p;}
    /**
     * Only a minimum count is enforced, and extra arguments are ignored by the caller.
     */
    private static void require(String[] a,int n,String usage){if(a.length<n)throw new IllegalArgumentException("Usage: "+usage);}
    /**
     * Joins the arguments from index start onward. ["Bob","hi","there"] from 1 gives "hi there",
     * and a start equal to the length gives an empty string.
     */
    private static String joinFrom(String[] a,int start){return String.join(" ",Arrays.copyOfRange(a,start,a.length));}
    /**
     * Validates the destination before touching back, so a failed teleport keeps the previous back
     * location. The current location is stored before moving so /back can return to it.
     */
    private void teleport(Player p,Location l){requireLocation(l,"Teleport target is unavailable.");back.put(p.getUniqueId(),p.getLocation());p.teleport(l);}
    /**
     * Set.remove returns whether the id was present, so one call flips membership: present ids are
     * removed, absent ones are added.
     */
    private static void toggle(Set<UUID> s,UUID id){if(!s.remove(id))s.add(id);}
    /**
     * Needs the full enum name in any case, so "creative" works but "c" or "1" is rejected.
     */
    private static GameMode parseMode(String v){try{return GameMode.valueOf(v.toUpperCase(Locale.ROOT));}catch(Exception e){throw new IllegalArgumentException("Invalid game mode.");}}
    /**
     * Accepts four words for each value, in any case. Anything else throws instead of defaulting.
     */
    private static boolean parseBool(String v){return switch(v.toLowerCase(Locale.ROOT)){case"allow","true","yes","on"->true;case"deny","false","no","off"->false;default->throw new IllegalArgumentException("Use allow or deny.");};}
    /**
     * Double.parseDouble accepts "NaN" and turns "1e309" into infinity, so the isFinite check
     * rejects both.
     */
    private static double parseAmount(String v){double d;try{d=Double.parseDouble(v);}catch(NumberFormatException ex){throw new IllegalArgumentException("Invalid amount.");}if(!Double.isFinite(d))throw new IllegalArgumentException("Invalid amount.");return d;}
    /**
     * Locale.ROOT keeps a dot separator and two decimals: 1234.5 becomes "1234.50".
     */
    private static String formatMoney(double amount){return String.format(Locale.ROOT,"%.2f",amount);}
    /**
     * Splits at the first space after trimming. "command spawn now" gives {"command","spawn now"},
     * and "gui" gives {"gui",""}.
     */
    private static String[] splitAction(String value){String trimmed=value.trim();int space=trimmed.indexOf(' ');if(space<0)return new String[]{trimmed,""};return new String[]{trimmed.substring(0,space),trimmed.substring(space+1)};}
    /**
     * Only a change of block X or Z is cancelled. Looking around, moving within the same block
     * column (10.2 to 10.9) and vertical motion still pass.
     */
    @EventHandler public void onFrozenMove(PlayerMoveEvent e){if(!frozen.contains(e.getPlayer().getUniqueId()))return;if(e.getFrom().getBlockX()!=e.getTo().getBlockX()||e.getFrom().getBlockZ()!=e.getTo().getBlockZ())e.setCancelled(true);}
    /**
     * Runs on the async chat thread, which is why muted is a concurrent set. The muted player is
     * told, and nobody else sees the message.
     */
    @EventHandler public void onMutedChat(AsyncPlayerChatEvent e){if(muted.contains(e.getPlayer().getUniqueId())){e.setCancelled(true);e.getPlayer().sendMessage(Component.text(ChatColor.RED+"You are muted."));}}
    /**
     * Vanished players stay hidden from a player who joins, and one who rejoins vanished is hidden
     * again from everyone online.
     */
    @EventHandler public void onVanishedJoin(PlayerJoinEvent e){Player j=e.getPlayer();for(Player o:Bukkit.getOnlinePlayers())if(!o.equals(j)){if(vanished.contains(o.getUniqueId()))j.hidePlayer(plugin,o);if(vanished.contains(j.getUniqueId()))o.hidePlayer(plugin,j);}}
}
