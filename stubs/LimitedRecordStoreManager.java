import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * A stand-in for a full phone, not part of the game: MicroEmulator's file record store with room
 * for only 16384 bytes in each store, so the boot's storage check (50000 bytes in record 21) is
 * refused and the game shows its save-error screen. README.md says how to start the game with it.
 */
public class LimitedRecordStoreManager extends FileRecordStoreManager {
    public int getSizeAvailable(RecordStoreImpl rs) {
        try {
            return Math.max(0, 16384 - rs.getSize());
        } catch (Exception e) {
            return 0;
        }
    }
}
