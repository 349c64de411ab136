/*
 * Holds one map entity: position, animation frames, movement and patrol path, plus next/prev links
 * into a doubly linked chain. The constructor copies type and position from a NodeData, shifted by
 * 16. It then sets facing from the path and sets animation, speed and view range by type. link
 * inserts into a chain and unlink removes from one.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Actor {
    public int x;
    public int y;
    public int width;
    public int facing;
    public int type;
    public int originX;
    public int originY;
    public int animFrame;
    public int animFrameCount;
    public int speed;
    public int state;
    public int stateTime;
    public int alertState;
    public int animFrameRange;
    public int viewRange;
    public int hitCount;
    public Actor next;
    public Actor prev;
    public boolean free;
    public boolean flag;
    public Image[] anim;
    public int[] pathX;
    public int[] pathY;
    public int waypoint;
    public boolean active;

    public Actor( NodeData d ) {
        if( d == null ) return;

        type = d.type;
        
        // The node position is offset by 16 on both axes; originX/originY keep this start point.
        x = d.x + 16;
        y = d.y + 16;

        originX = x;
        originY = y;

        // The path arrays are shared with the NodeData, not copied. Facing needs at least two
        // points. If x equals pathX[1], facing is 2 when the target is below (greater y) and 0
        // otherwise. Otherwise it is 1 when the target lies to the right and 3 when to the left,
        // e.g. x 48 with pathX[1] 80 gives 1.
        if( d.pathX != null ) {
            pathX = d.pathX;
            pathY = d.pathY;
            // initial facing towards the second path point
            if( x == pathX[1] ) {
                if( y < pathY[1] ) facing = 2;
                else facing = 0;
            } else if(x <= pathX[1]) {
                facing = 1;
            } else {
                facing = 3;
            }
                
        } else {
            // -1 marks an actor with no path.
            waypoint = -1;	
        }

        state   = 0;
        
        // Speed rises with PlayState.difficulty, e.g. type 2 at difficulty 2 moves at 9. A type
        // other than 1–3 keeps zero speed, frame count and view range.
        switch( type ) {
            case 1:
                animFrame = 0;
                animFrameCount = 2;
                animFrameRange = animFrameCount;

                speed = 3 + PlayState.difficulty;
                viewRange = 96;
              break;

            case 2:
                animFrame = 0;
                animFrameCount = 4;
                animFrameRange = animFrameCount;

                speed = 7 + PlayState.difficulty;
                viewRange = 96;
              break;
            
            case 3:
                animFrame = 0;
                animFrameCount = 15;
                animFrameRange = animFrameCount;

                speed = 14 + PlayState.difficulty;
                viewRange = 32;
              break;
        }
    }


    /**
     * With end true, this actor is appended after the last actor of a's chain; otherwise it is
     * inserted right after a. Both neighbours are relinked, and free is cleared.
     */
    final public void link( Actor a, boolean end ) {
        if( a == null ) return;

        if( end ) while( a.next != null ) a = a.next;

        next    = a.next;
        prev    = a;
        if( a.next != null ) a.next.prev = this;
        a.next  = this;

        free = false;
    }


    public final void configure( int x, int y, Image[] anim, int animFrameCount, int frame ) {
        this.x = x;
        this.y = y;
        
        // -10000 passed for frame count or frame keeps the current value.
        if( animFrameCount != -10000 ) { this.animFrameCount = animFrameCount; }
        if( frame != -10000 ) this.animFrame = frame;				
        this.anim = anim;
    }


    /**
     * Joins the neighbours to each other, then clears this actor's own links.
     */
    final public void unlink() {
        if( next != null ) next.prev = prev;
        if( prev != null ) prev.next = next;
        next = null; prev = null;
    }


    /**
     * Clears the next/prev links of every actor after this one, breaking the rest of the chain
     * apart.
     */
    public final void clearChain() {
        Actor a = next, c;
        while( a != null ) {
            c = a;
            a = a.next;
            c.next = null;
            c.prev = null;
        }
    }
}
