/*
 * Keeps the MIDlet's game states in a singly linked list keyed by int and relays the platform
 * lifecycle to abstract subclass hooks. The first startApp builds a full-screen GameCanvas, shows
 * it and starts the canvas thread. Later startApp calls after a pause only resume. A state change
 * is requested by setting activeState and raising GameCanvas.switchRequested. activateState can
 * then wait until that flag drops or the canvas stops running. All shared data lives in static
 * fields here and on GameCanvas, so one instance at a time is assumed.
 */
package com.garmevo.terrix.Application;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameState;

abstract public class GMidlet extends MIDlet {
    
    // STATIC REFERENCES: ***************************************************************************   
        static public MIDlet        instance    = null;
        static public Display       display     = null;
        /**
         * pauseApp calls onPause on this state when it is set; unregisterStates clears it.
         */
        static public GameState     pausedState = null;
        /**
         * Head of the list chained through GameState.nextState; registerState pushes at the front,
         * so the newest state is searched first.
         */
        static private GameState    stateList   = null;
        /**
         * The state last requested by activateState, or null after deactivateState; each
         * assignment is paired with raising GameCanvas.switchRequested.
         */
        static public GameState     activeState = null;
        static public GameCanvas    canvas      = null;
        static public boolean       debugmode   = true;
        /**
         * While true, activateState changes nothing and reports success.
         */
        static public boolean       stateLocked = false; 
    
    // MEMBERS: *************************************************************************************    
        public long                 lastTimerMs = 0;
        
    // STATE INTERFACE: *****************************************************************************
               
        public boolean registerState( int key, GameState state ) {
            
            // Returns false for null, for a state already in the list (silently) or for a key
            // another state holds (with an error). Otherwise it links the state and then calls
            // initialize().
            if( state == null ) return false;
            
            for( GameState st = stateList; st != null; st = st.nextState )
                if( st == state ) return false;
                else if( st.key == key ) {
                    error( "GMidlet::registerState()\nkey " + key + " already used." ); 
                    return false;
                }
           
            // Clearing nextState first matters for a state object that was linked before: with an
            // empty list it must not keep an old chain.
            state.nextState = null;
            state.key = key;
            if( stateList != null ) state.nextState = stateList;
            stateList = state;
            
            // initialize() runs after linking, so a state that fails stays registered under its
            // key while false is returned.
            if( !state.initialize() ) {
                error( "GMidlet::registerState()\nstate of key " + key + " failed to initialize." ); 
                return false;                    
            }
            
            return true;
        }
        
        /**
         * Walks from the head and calls release() only on states marked initialized, clearing the
         * flag. The list ends empty, so states must be registered again before use.
         */
        public void unregisterStates() {       
            pausedState = null;
            while( stateList != null ) {
                if( stateList.initialized ) {
                    stateList.release();
                    stateList.initialized = false;
                }
                stateList = stateList.nextState;
            }
        }
        
        /**
         * With no active state, the switch request tells the canvas to drop the current state.
         */
        public void deactivateState() {
            activeState = null;
            GameCanvas.switchRequested = true;
        }
            
        public boolean activateState( int key ) {
            return activateState( key, false );
        }
        
        /**
         * Loads the state on the first call and stores the result in initialized. A failed load
         * leaves it false, so the next call tries load() again; an unknown key reports an error.
         */
        public boolean precacheState( int key ) {
            
            for( GameState state = stateList; state != null; state = state.nextState )
                if( state.key == key ) {
                    if( !state.initialized )
                        state.initialized = state.load();  
                    return state.initialized;
                }
            
            error( "GMidlet::precacheState()\nstate key " + key + " unknown." ); 
            return false;
        }
        
        public boolean activateState( int key, boolean async ) {
            
            // A locked switch still returns true, so callers cannot tell it was ignored.
            if( stateLocked ) return true;
            
            for( GameState state = stateList; state != null; state = state.nextState )
                if( state.key == key ) {
                    
                    // activeState is set before the flag is raised, so whoever sees
                    // switchRequested also sees the new target.
                    activeState = state;
                    GameCanvas.switchRequested = true;
                    
                    // Async callers get true at once, before the switch has happened.
                    if( async ) return true;
                    
                    // Busy-waits up to 2000 ms. A timeout returns true even though the switch is
                    // still pending. If the canvas stops running, the loop ends and the state's
                    // flag is returned.
                    long start = System.currentTimeMillis();
                    // wait for the canvas thread to perform the switch, at most 2 seconds
                    while( GameCanvas.switchRequested && GameCanvas.running ) 
                        if( System.currentTimeMillis() - start > 2000 )
                            return true;
                                        
                    return state.initialized;
                }
            
            error( "GMidlet::activateState()\nstate key " + key + " unknown." ); 
            return false;
        }
        
        
    // INPUT INTERFACE: *****************************************************************************    
    
        static public final int GKEY_NONE       =  0;
        /**
         * Key codes used as indexes into GameCanvas.keyStates; all lie below 50, the bound used by
         * killKeys and isKeyPressed. Gaps such as 1–9 and 22–23 have no named key.
         */
        static public final int GKEY_NUM0       = 10;
        static public final int GKEY_NUM1       = 11;
        static public final int GKEY_NUM2       = 12;
        static public final int GKEY_NUM3       = 13;
        static public final int GKEY_NUM4       = 14;
        static public final int GKEY_NUM5       = 15;
        static public final int GKEY_NUM6       = 16;
        static public final int GKEY_NUM7       = 17;
        static public final int GKEY_NUM8       = 18;
        static public final int GKEY_NUM9       = 19;
        static public final int GKEY_STAR       = 20;
        static public final int GKEY_HASH       = 21;
        static public final int GKEY_LEFT       = 24;
        static public final int GKEY_RIGHT      = 25;
        static public final int GKEY_UP         = 26;
        static public final int GKEY_DOWN       = 27;
        static public final int GKEY_FIRE       = 32;
        static public final int GKEY_GAME_A     = 40;
        static public final int GKEY_GAME_B     = 41;
        static public final int GKEY_GAME_C     = 42;
        static public final int GKEY_GAME_D     = 43;
        static public final int GKEY_SOFTKEY1   = 48;
        static public final int GKEY_SOFTKEY2   = 49;
        
        
        /**
         * Marks every one of the 50 tracked keys as released, e.g. so a key held across a state
         * change does not stay active.
         */
        public void killKeys() {            
            for( int i = 0; i < 50; i++ ) {
                GameCanvas.keyStates[i] = false;
            }
        }
        
        public boolean isKeyPressed( int key ) {
            // Returns false before the canvas exists and for codes outside 0–49, instead of
            // indexing out of range.
            if( canvas == null || key < 0 || key >= 50 ) return false;
            return GameCanvas.keyStates[key];
        }
        
        
    // MIDLET INTERFACE: *****************************************************************************
        
        public void startApp() {
            // The first call builds everything. The canvas is made current before instance is set,
            // and the thread starts last, after the frame time is set.
            if( instance == null ) {
                
                canvas = new GameCanvas( this );
                canvas.setFullScreenMode( true );
                display = Display.getDisplay( this );
                display.setCurrent( canvas );
                
                instance = this;
                
                // start
                GameCanvas.setFrameTime( 200 );
                GameCanvas.thread = new Thread( canvas );
                GameCanvas.thread.start();
                
            } else if( GameCanvas.paused ) {
                // The paused flag is cleared before the subclass hook runs, so the hook sees the
                // app as running.
                GameCanvas.paused = false;                
                lSuperUnpauseapp();
            } 
        }
        
        public void pauseApp() {
            // A repeated pauseApp is a no-op until startApp clears the flag.
            if( GameCanvas.paused ) return;

            GameCanvas.paused = true;
              
            if( pausedState != null ) pausedState.onPause();  
            
            lSuperPauseapp();
            
            if( pausedState != null ) pausedState.onPause(); 
        }
    
        public void destroyApp( boolean unconditional ) {
            // While the canvas loop runs, this only requests an exit. The full teardown in the
            // else branch happens on a call made once GameCanvas.running is false, and any
            // Throwable there is swallowed.
            if( GameCanvas.running ) terminate();
            else try {
                if( canvas != null ) GameCanvas.running = false;
                
                debug( "SYSTEM::destroying resources.." );
                
                // States are released before the subclass exit hook and before the canvas thread
                // is stopped.
                unregisterStates();
                lExitapp();                                
                if( canvas != null ) {
                    GameCanvas.thread = null;
                    GameCanvas.stopThread();
                }
                canvas = null; display = null;
                
                notifyDestroyed();
                
                this.instance = null;
            } catch( Throwable e ) {}
        }
       
        /**
         * Only raises GameCanvas.exitRequested and returns at once; it does not wait.
         */
        public void terminate() {
            debug( "SYSTEM::waiting for application to terminate.." );    
            GameCanvas.exitRequested = true;
        }
       
        public GameCanvas getCanvas() {
            return canvas;
        }
    

    // DEBUG INTERFACE: ***************************************************************************** 
    
        public void error( String message ) {            
        }
        
        public void debug( String message ) {
            if( !debugmode ) return;
        }
        

    // TIME INTERFACE: *******************************************************************************        
        
        public long getLastDtms() {
            // Returns 0 until the canvas exists.
            if( canvas == null ) return 0;
            return GameCanvas.lastDtMs;
        }
    
        /**
         * Returns the ms since the previous call and advances lastTimerMs by that amount, e.g.
         * lastTimerMs 1000 with the clock at 1250 returns 250 and stores 1250.
         */
        public long timer() {
            long dt = System.currentTimeMillis() - lastTimerMs;
            lastTimerMs += dt;
            return dt;
        }
         
        public long getLastTime() {
            if( canvas == null ) return 0;
            return GameCanvas.lastTime;
        }
        
        /**
         * Returns 0 before the canvas exists; resetTotalTime sets the counter back to 0.
         */
        public int getTotalTime() {
            if( canvas == null ) return 0;
            return GameCanvas.totalTime;
        }
        
        public void resetTotalTime() {
            if( canvas == null ) return;
            GameCanvas.totalTime = 0;
        }
    
        
    // OVERRIDABLES: ******************************************************************************** 
        
        abstract public boolean lInitapp( GameCanvas canvas );
        /**
         * Called by destroyApp after every state has been released.
         */
        abstract public void    lExitapp();
        
        /**
         * pauseApp calls this between its two onPause calls on pausedState.
         */
        abstract public void    lSuperPauseapp();
        /**
         * Called by startApp when resuming from a pause.
         */
        abstract public void    lSuperUnpauseapp();
    
        abstract public boolean lSuperKeypress( int src, int key );
        abstract public boolean lSuperKeyrelease( int src, int key );
        
        abstract public void    lSuperUpdate( int dtms );
        
        abstract public void    lSuperDraw( Graphics g );
                                
}
