/*
 * Drives one started MIDlet through the start slides and the menu. The tests run in name order, so
 * each one starts where the last left off, mostly back on the main scene. Each key goes through
 * Host.press, which waits for the canvas thread to run frames. The focused item is read from the
 * active MenuState's world cursor. Private members of MenuState are reached by reflection to watch
 * its music player and to call its text wrapper directly.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The start and the main menu, run in order on one started MIDlet. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest extends Host {
    
    @BeforeClass
    public static void boot() {
        start();
    }
    
    
    static World world() {
        // Throws ClassCastException if the active state is not the menu at that moment.
        return ( (MenuState) GMidlet.activeState ).world;
    }
    
    
    static Item focus() {
        // The cursor keeps the scene's items in slots, and index is the focused one.
        return world().cursor.slots[world().cursor.index];
    }
    
    
    /** From the main scene's first item: n steps down, then FIRE. */
    static void open( int n ) {
        // Each step waits for frames, so the focus has moved before FIRE is sent.
        for( int i = 0; i < n; i++ ) press( DOWN );
        press( FIRE );
    }
    
    
    @Test
    public void a_startShowsTheSlidesThenTheMenu() {
        assertEquals( 0, GameCanvas.spriteIndex );
        press( FIRE );
        assertEquals( 1, GameCanvas.spriteIndex );
        press( FIRE );
        assertEquals( -1, GameCanvas.spriteIndex );
        
        // Paints into an off-screen image the size of the canvas, so pixels can be read without
        // the emulator's window.
        Image screen = Image.createImage( GameCanvas.width, GameCanvas.height );
        GMidlet.canvas.paint( screen.getGraphics() );
        int[] pixel = new int[1];
        screen.getRGB( pixel, 0, 1, 150, 5, 1, 1 );
        // The mask drops the alpha byte that getRGB returns.
        assertEquals( "the tiled backdrop", 0x101830, pixel[0] & 0xFFFFFF );
        assertEquals( 5, world().cursor.slots.length );
    }
    
    
    @Test
    public void b_focusMovesAnimatesAndOpensOptionsAndHelp() {
        press( DOWN );
        assertEquals( 1, world().cursor.index );
        press( UP );
        press( UP );
        // From index 1, the first UP reaches 0 and the second wraps to the last of the five slots.
        assertEquals( "wraps to Exit", 4, world().cursor.index );
        int frame = focus().props[4];
        // Only checks that props[4] changes over time, which shows the focused item is animated.
        waitFor( () -> focus().props[4] != frame );
        press( DOWN );
        
        // The third main item opens a scene whose focus is a Guard. SOFT2 goes back, and the five
        // main slots are checked to be shown again.
        open( 2 );
        assertTrue( focus() instanceof Guard );
        press( SOFT2 );
        assertEquals( 5, world().cursor.slots.length );
        
        open( 3 );
        Hero help = (Hero) focus();
        // The key is held rather than pressed, so scrolling repeats until the help has moved three
        // lines.
        GMidlet.canvas.keyPressed( DOWN );
        waitFor( () -> help.scroll >= 3 );
        GMidlet.canvas.keyReleased( DOWN );
        press( SOFT2 );
    }
    
    
    @Test
    public void c_switchesToggleAndAreKeptInPrefs() throws Exception {
        open( 2 );
        assertTrue( MenuState.hintsOn );
        press( FIRE );
        // FIRE on the first options item flips the static switch and shows it through props[1].
        assertFalse( MenuState.hintsOn );
        assertEquals( "shown off", 1, focus().props[1] );
        
        // leaving the menu saves the switches; coming back reads them
        press( SOFT2 );
        open( 0 );
        waitFor( () -> GMidlet.activeState instanceof PlayState && GMidlet.activeState.initialized );
        RecordStore rs = RecordStore.openRecordStore( "prefs", false );
        assertArrayEquals( new byte[]{ 0, 1, 1 }, rs.getRecord( 1 ) );
        rs.closeRecordStore();
        
        // Set by hand so that the assertFalse below proves the value came back from the saved
        // record and did not just stay in the static.
        MenuState.hintsOn = true;
        press( SOFT2 );
        press( SOFT2 );
        waitFor( () -> GMidlet.activeState instanceof MenuState && GMidlet.activeState.initialized );
        assertFalse( MenuState.hintsOn );
        assertEquals( 1, world().getItem( 30 ).props[1] );
    }
    
    
    @Test
    public void d_musicLoopsAndStopsWhenSwitchedOff() throws Exception {
        // player is private, so it is read through reflection.
        Field field = MenuState.class.getDeclaredField( "player" );
        field.setAccessible( true );
        MenuState menu = (MenuState) GMidlet.activeState;
        // The first wait takes any started player. The second wait needs a different one to start,
        // which shows the tune is replayed with a new Player.
        waitFor( () -> playing( field, menu, null ) );
        Player first = player( field, menu );
        waitFor( () -> playing( field, menu, first ) );
        
        open( 2 );
        press( DOWN );
        // In Options, one DOWN then FIRE flips the second switch, the music one.
        press( FIRE );
        assertFalse( MenuState.musicOn );
        assertNotEquals( Player.STARTED, player( field, menu ).getState() );
        press( SOFT2 );
    }
    
    
    /** A player other than old has started. */
    static boolean playing( Field field, MenuState menu, Player old ) {
        Player p = player( field, menu );
        return p != null && p != old && p.getState() == Player.STARTED;
    }
    
    
    /**
     * Turns the checked exception into an AssertionError, so this can be called inside the
     * BooleanSupplier lambdas passed to waitFor.
     */
    static Player player( Field field, MenuState menu ) {
        try {
            return (Player) field.get( menu );
        } catch( IllegalAccessException e ) {
            throw new AssertionError( e );
        }
    }
    
    
    @Test
    public void e_difficultyIsSetByEasyNormalHard() {
        open( 2 );
        // Five DOWNs from the first of the six options slots reach index 5, which sets difficulty
        // 2. Two UPs then reach index 3, which sets 0.
        for( int i = 0; i < 5; i++ ) press( DOWN );
        press( FIRE );
        assertEquals( 2, PlayState.difficulty );
        press( UP );
        press( UP );
        press( FIRE );
        assertEquals( 0, PlayState.difficulty );
        press( SOFT2 );
    }
    
    
    @Test
    public void f_newGameFillsTheTextTablesAndSwitches() throws Exception {
        open( 0 );
        waitFor( () -> GMidlet.activeState instanceof PlayState && GMidlet.activeState.initialized );
        assertEquals( "Mission complete", new String( PlayState.menuLabels[4] ) );
        assertEquals( 5, PlayState.hintLines.length );
        
        // wrapped at 16 characters a line, and '$' breaks one
        char[][] story = PlayState.storyLines[0];
        boolean fireOnItsOwn = false;
        for( int i = 0; i < story.length; i++ ) {
            // Each row is checked without its final character.
            String line = new String( story[i], 0, story[i].length - 1 );
            assertTrue( line, line.trim().length() <= 16 );
            // A row that starts with FIRE shows that the '$' forced a break before that word.
            fireOnItsOwn |= line.startsWith( "FIRE" );
        }
        assertTrue( fireOnItsOwn );
        char[][] hint = PlayState.hintLines[0];
        assertEquals( "no empty line after the text", "of him.", new String( hint[hint.length - 1] ).trim() );
        // The method is private and static, so it is invoked with a null receiver.
        Method wrap = MenuState.class.getDeclaredMethod( "wrapText", char[].class, int.class );
        wrap.setAccessible( true );
        assertEquals( "a short text stays one line", 1, ( (char[][]) wrap.invoke( null, "Walk on".toCharArray(), 16 ) ).length );
        // Two SOFT2 presses leave the game, so the last test starts on the menu.
        press( SOFT2 );
        press( SOFT2 );
    }
    
    
    @Test
    public void g_stateRegistryRejectsBadRegistrations() {
        GMidlet midlet = (GMidlet) GMidlet.instance;
        waitFor( () -> GMidlet.activeState instanceof MenuState && GMidlet.activeState.initialized );
        // Key 7 is not registered. So, apart from the null and duplicate cases, precacheState and
        // activateState with 7 must report false.
        assertFalse( midlet.registerState( 7, null ) );
        assertFalse( "same object", midlet.registerState( 7, GMidlet.activeState ) );
        assertFalse( "key in use", midlet.registerState( CovertOpsMidlet.STATE_GAME, new PlayState( null ) ) );
        assertFalse( midlet.precacheState( 7 ) );
        assertFalse( midlet.activateState( 7, true ) );
        GMidlet.stateLocked = true;
        // While stateLocked is set, activating even the unregistered key reports true. The flag is
        // cleared again so that it does not outlive the test.
        assertTrue( "locked", midlet.activateState( 7, true ) );
        GMidlet.stateLocked = false;
    }
}
