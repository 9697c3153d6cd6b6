/*
 * Builds the INSERT OR REPLACE statement that stores the given identity hash in room_master_table
 * under a constant id.
 */
package app.db;

public abstract class RoomMasterSql {
    public static String buildInsertIdentity(String identityHash) {
        return "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + identityHash + "')";
    }
}
