/*
 * Stand-in for the addon framework's DataObject: an object stored under its unique id.
 */
package world.bentobox.bentobox.database.objects;

public interface DataObject {

    String getUniqueId();
}
