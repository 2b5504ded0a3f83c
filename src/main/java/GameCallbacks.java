/**
 * What level contents call on the running game.
 */
public interface GameCallbacks {
}
