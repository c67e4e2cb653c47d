/*
 * Keeps at most one recipe-editing session per player UUID in a static map. Each session holds the
 * draft being edited, a revision number, whether the recipe is new, and whether anything has
 * changed. start replaces any earlier session for that player, get looks one up, and end or the
 * quit listener drops it. endAll clears every session at once.
 */
package world.bentobox.greenhouses.ui.admin.editor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.eclipse.jdt.annotation.NonNull;

import world.bentobox.greenhouses.greenhouse.RecipeDraft;

/**
 * One admin's recipe editing session, kept per player.
 *
 * <p>Sessions end when the player quits.</p>
 */
public class EditSession
{
    /**
     * Keyed by the admin's UUID and shared by every instance; the map holds at most one session
     * per player.
     */
    private static final Map<UUID, EditSession> SESSIONS = new HashMap<>();

    private final RecipeDraft draft;
    private int revision;
    private final boolean isNew;
    private boolean dirty;


    public EditSession(@NonNull RecipeDraft draft, int revision, boolean isNew)
    {
        this.draft = draft;
        this.revision = revision;
        this.isNew = isNew;
        // A new recipe starts out dirty, so it counts as unsaved before any field has been edited.
        this.dirty = isNew;
    }


    public static Optional<EditSession> get(UUID admin)
    {
        return Optional.ofNullable(SESSIONS.get(admin));
    }


    public static EditSession start(UUID admin, EditSession session)
    {
        // Silently replaces any session already stored for this player. It returns the same object
        // so the caller can keep using it.
        SESSIONS.put(admin, session);
        return session;
    }


    public static void end(UUID admin)
    {
        SESSIONS.remove(admin);
    }


    public static void endAll()
    {
        SESSIONS.clear();
    }


    public RecipeDraft getDraft()
    {
        return this.draft;
    }


    public String getKey()
    {
        return this.draft.getKey();
    }


    public int getRevision()
    {
        return this.revision;
    }


    public void setRevision(int revision)
    {
        this.revision = revision;
    }


    public boolean isNew()
    {
        return this.isNew;
    }


    public boolean isDirty()
    {
        return this.dirty;
    }


    public void changed()
    {
        // This is the only way dirty becomes true after construction, and nothing in this class
        // clears it.
        this.dirty = true;
    }


    /**
     * Ends a player's session when they disconnect.
     */
    public static class QuitListener implements Listener
    {
        /**
         * Takes effect only once the listener has been registered with the server's plugin
         * manager.
         */
        @EventHandler
        public void onQuit(PlayerQuitEvent e)
        {
            EditSession.end(e.getPlayer().getUniqueId());
        }
    }
}
