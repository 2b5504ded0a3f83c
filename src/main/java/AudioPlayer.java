/**
 * Music: a tune per slot, loaded from a resource, one of them selected and played.
 */
public interface AudioPlayer {
    /** Loads slot's tune from resource id; loops -1 repeats it endlessly, 1 plays it once. */
    void load(int slot, int id, int loops, int unused);

    /** Selects the slot the next play(int) starts; -1 selects none. */
    void select(int slot);

    void play(int slot);

    void stop();

    void setEnabled(boolean enabled);
}
