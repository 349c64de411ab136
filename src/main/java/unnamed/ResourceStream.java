package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a resource; reset() rewinds to the start, so a player can read them again.
 */
public final class ResourceStream extends ByteArrayInputStream {
    
    public ResourceStream( String name ) throws IOException {
        // All bytes are read before the stream is built, so available() is the whole length.
        super( read( name ) );
    }
    
    
    static private byte[] read( String name ) throws IOException {
        InputStream in = ResourceStream.class.getResourceAsStream( name );
        // A missing resource becomes an IOException, the one failure callers handle.
        if( in == null ) throw new IOException( name );
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while( ( n = in.read( buf ) ) > 0 ) out.write( buf, 0, n );
        in.close();
        return out.toByteArray();
    }
}
