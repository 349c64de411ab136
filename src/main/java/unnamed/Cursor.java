package unnamed;

/**
 * The focus of a scene: slots holds its Hero, Enemy and Guard items in map order, or null.
 */
public final class Cursor {
    /**
     * Index into slots; activateScene resets it to 0.
     */
    public int      index;
    /**
     * Null when the scene has no item of a kind other than 0.
     */
    public Item[]   slots;
}
