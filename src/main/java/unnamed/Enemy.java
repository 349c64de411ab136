package unnamed;

/**
 * A button (kind 5): its label; property 4 is the focus animation frame 1..6.
 */
public final class Enemy extends Item {
    
    public Enemy( int id, int x, int y, String text, int action ) {
        super( id, 5, x, y, text, action );
    }
    
    
    /**
     * Moves the focus marker right by props[4], set through property id 5 << 24 | 4.
     */
    protected int focusFrame() {
        return props[4];
    }
}
