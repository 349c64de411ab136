/*
 * Checks Actor, PlayState's static patrol and sight rules, and World's map handling directly,
 * without the emulator. The guard helper builds a NodeData from an optional two-point path and
 * places the node 16 before the first point. The actor made from it then stands on that point, and
 * with no path it stands at 100,100. The sight cases put a guard at 100,100 and place the hero
 * around it.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules under the jobs, without the host: actors, the map's actions, patrols and sight. */
public class RulesTest {
    
    static Actor guard( int type, int... path ) {
        NodeData d = new NodeData();
        d.type = type;
        // The node is placed 16 before the first point, so the actor begins on it. For example,
        // path 16,16 gives node 0,0 and actor x 16.
        d.x = path.length > 0 ? path[0] - 16 : 84;
        d.y = path.length > 0 ? path[1] - 16 : 84;
        if( path.length > 0 ) {
            d.pathX = new int[]{ path[0], path[2] };
            d.pathY = new int[]{ path[1], path[3] };
        }
        return new Actor( d );
    }
    
    
    @Test
    public void actorsChainAndFaceTheirSecondPathPoint() {
        Actor a = new Actor( null ), b = new Actor( null ), c = new Actor( null );
        // link with true appends after the chain's last actor, giving a, b, c. Unlinking b joins a
        // and c again.
        b.link( a, true );
        c.link( a, true );
        assertSame( c, b.next );
        assertSame( b, c.prev );
        b.unlink();
        assertSame( c, a.next );
        assertSame( a, c.prev );
        a.clearChain();
        assertNull( c.prev );
        
        // Facing follows the step to the second point: +x is 1, -x is 3, +y is 2 and -y is 0.
        assertEquals( 1, guard( 1, 16, 16, 48, 16 ).facing );
        assertEquals( 3, guard( 1, 48, 16, 16, 16 ).facing );
        assertEquals( 2, guard( 1, 16, 16, 16, 48 ).facing );
        assertEquals( 0, guard( 1, 16, 48, 16, 16 ).facing );
        assertEquals( -1, guard( 1 ).waypoint );
    }
    
    
    @Test
    public void guardsPatrolPointToPointLoopingAtTheirSpeed() {
        // Difficulty 1 gives speed 4, that is 4 pixels per 100 ms.
        PlayState.difficulty = 1;
        Actor a = guard( 1, 16, 16, 56, 16 );
        PlayState.patrol( a, 100 );
        assertEquals( "at the start it takes the next point", 1, a.waypoint );
        // Ten 10 ms steps add up to the same 4 pixels as one 100 ms step, moving x from 16 to 20.
        for( int i = 0; i < 10; i++ ) PlayState.patrol( a, 10 );
        assertEquals( "speed 4 a 100 ms, in small steps too", 20, a.x );
        while( a.waypoint == 1 ) PlayState.patrol( a, 100 );
        assertEquals( 56, a.x );
        // Past the last point the patrol loops back. The guard faces left and moves from 56 to 52.
        PlayState.patrol( a, 100 );
        assertEquals( 3, a.facing );
        assertEquals( 52, a.x );
        
        Actor standing = guard( 1 );
        PlayState.patrol( standing, 100 );
        // Without a path, the guard stays at x 100.
        assertEquals( 100, standing.x );
    }
    
    
    @Test
    public void aGuardSeesOnlyAheadWithinRangeAndSixteenToASide() {
        Actor g = guard( 1 ), h = new Actor( null );
        g.facing = 1;
        // Facing +x from 100,100, the hero is seen up to 96 ahead and 16 to either side. It is not
        // seen 97 ahead, at zero distance, 17 to the side or behind.
        int[][] seen = { { 196, 116 }, { 101, 84 } }, unseen = { { 197, 100 }, { 100, 100 }, { 150, 117 }, { 60, 100 } };
        for( int i = 0; i < seen.length; i++ ) {
            h.x = seen[i][0];
            h.y = seen[i][1];
            assertTrue( h.x + "," + h.y, PlayState.sees( g, h ) );
        }
        for( int i = 0; i < unseen.length; i++ ) {
            h.x = unseen[i][0];
            h.y = unseen[i][1];
            assertFalse( h.x + "," + h.y, PlayState.sees( g, h ) );
        }
        g.facing = 0;
        h.x = 100;
        h.y = 4;
        // Facing 0 looks toward -y, so 96 above is still in range.
        assertTrue( PlayState.sees( g, h ) );
    }
    
    
    @Test
    public void theMapRunsItsActions() {
        World w = new World();
        w.loadMap( "/covertops.mmf" );
        w.activateScene( 0 );
        assertEquals( 5, w.cursor.slots.length );
        w.performAction( 9 );
        // Action 9 on the main scene queues 999, and nextAction returns 0 once the queue is empty.
        assertEquals( "soft key 2 exits", 999, w.nextAction() );
        assertEquals( 0, w.nextAction() );
        
        w.performAction( 5 );
        w.performAction( 5 );
        w.performAction( 2 );
        assertEquals( "Options", 6, w.cursor.slots.length );
        Item hints = w.cursor.slots[0];
        // A property id whose top byte names another kind of item is ignored. With top byte 0x02,
        // the same low part sets props[1].
        hints.setProperty( 0x05000001, 1 );
        assertEquals( "another kind's property", 0, hints.props[1] );
        hints.setProperty( 0x02000001, 1 );
        assertEquals( 1, hints.props[1] );
        w.inputLocked = true;
        // While input is locked, action 9 is ignored and Options stays open.
        w.performAction( 9 );
        assertEquals( 6, w.cursor.slots.length );
        w.inputLocked = false;
        w.performAction( 9 );
        assertEquals( 5, w.cursor.slots.length );
        
        w.activateScene( 2 );
        Hero help = (Hero) w.cursor.slots[0];
        // Action 4 at the top leaves the scroll at 0. Repeated action 5 stops at the last line.
        w.performAction( 4 );
        assertEquals( 0, help.scroll );
        for( int i = 0; i < 50; i++ ) w.performAction( 5 );
        assertEquals( "stops at the last of 18 lines", 17, help.scroll );
        
        w.activateScene( 12 );
        // Scene 12 loads five nodes. Node 2 carries a four-point path, and node 4 is of type 4.
        assertEquals( 5, w.nodes.length );
        assertEquals( 4, w.nodes[2].pathX.length );
        assertEquals( 4, w.nodes[4].type );
    }
}
