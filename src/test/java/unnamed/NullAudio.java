/*
 * Gives Java Sound one mixer whose source line takes audio at real-time pace and drops it. A
 * single dynamic proxy acts as both the Mixer and the SourceDataLine, and invoke answers each call
 * by its method name. The line's open flag and format are kept in fields, so later calls such as
 * write and getFormat see what open set.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card in the tests: one mixer whose output line takes the samples at the
 * pace of real time and drops them, so the host's MIDI players run on a machine without sound.
 */
public class NullAudio extends MixerProvider implements InvocationHandler {
    
    /**
     * The empty body makes an anonymous subclass, because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info( "null", "tests", "drops sound", "1" ) {};
    /**
     * 44.1 kHz, 16-bit, stereo, signed and little-endian, which gives 4-byte frames.
     */
    static final Line.Info  LINE = new DataLine.Info( SourceDataLine.class, new AudioFormat( 44100, 16, 2, true, false ) );
    
    /**
     * Implementing both interfaces lets getLine hand back the same object that serves as the
     * mixer.
     */
    private final Object device = Proxy.newProxyInstance( NullAudio.class.getClassLoader(),
            new Class[]{ Mixer.class, SourceDataLine.class }, this );
    private AudioFormat format;
    private boolean open;
    
    
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{ INFO };
    }
    
    
    public Mixer getMixer( Mixer.Info info ) {
        return (Mixer) device;
    }
    
    
    public Object invoke( Object proxy, Method m, Object[] a ) throws Exception {
        switch( m.getName() ) {
            case "getMixerInfo":      return INFO;
            case "getLineInfo":       return LINE;
            case "getSourceLineInfo": return new Line.Info[]{ LINE };
            case "getTargetLineInfo": return new Line.Info[0];
            case "getSourceLines":
            case "getTargetLines":    return new Line[0];
            case "getControls":       return new Control[0];
            // True for any requested class that SourceDataLine can be assigned to, such as Line,
            // DataLine or SourceDataLine itself.
            case "isLineSupported":   return ( (Line.Info) a[0] ).getLineClass().isAssignableFrom( SourceDataLine.class );
            case "getLine":           return proxy;
            // The no-argument open keeps the current format. open(format) and open(format, size)
            // store a[0].
            case "open":              open = true; if( a != null ) format = (AudioFormat) a[0]; return null;
            case "close":             open = false; return null;
            case "isOpen":            return open;
            case "getFormat":         return format;
            case "getBufferSize":
            case "available":         return 4096;
            case "write":
                // Sleeps for as long as the bytes would take to play. For example, 4096 bytes at
                // 44100 Hz with 4-byte frames gives 1000 * 4096 / 176400 = 23 ms after integer
                // division. It then reports every byte as written.
                Thread.sleep( 1000L * (Integer) a[2] / ( format.getFrameSize() * (int) format.getFrameRate() ) );
                return a[2];
            // Identity-based hashCode and equals let the proxy be compared and used as a key like
            // an ordinary object.
            case "hashCode":          return System.identityHashCode( proxy );
            case "equals":            return proxy == a[0];
            case "toString":          return "null audio";
        }
        // Any other method gets false or zero for its primitive return type and null otherwise,
        // since returning null for a primitive would fail when unboxed.
        Class<?> r = m.getReturnType();
        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
             : r == float.class ? (Object) 0f : null;
    }
}
