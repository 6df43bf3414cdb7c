/*
 * Loads one sound resource into memory and wraps it in a MIDP Player. The constructor reads the
 * resource's format byte and remaining bytes and picks the player's content type. prepare realizes
 * and prefetches the player and sets its volume, play starts one pass and stop halts it. Media
 * errors pass up unchecked through rethrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器类
 * 
 */
public final class SoundPlayer {
    public Player player;
    private byte[] soundData;

    /**
     * 资源文件首字节为格式：0 wav，1 midi，2 amr，3 mp3
     */
    public SoundPlayer( final String name )
    {
        // The resource path is "/" + name + ".b". A read or player error reaches the caller
        // through rethrow.
        try {
            InputStream input = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".b").toString());
            int format = input.read();
            // The audio bytes run to the end of the resource.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            // read returns -1 at the end, so the loop stops there.
            while ( ( count = input.read( chunk ) ) > 0 )
            {
                data.write( chunk, 0, count );
            }
            this.soundData = data.toByteArray();
            input.close();
            ByteArrayInputStream stream = new ByteArrayInputStream( this.soundData );
            // A format byte other than 0 to 3 leaves player null, which prepare reports as false
            // and stop ignores.
            switch(format) {
                case 0:
                    this.player = Manager.createPlayer( stream, "audio/x-wav" );
                    break;
                case 1:
                    this.player = Manager.createPlayer( stream, "audio/midi" );
                    break;
                case 2:
                    this.player = Manager.createPlayer( stream, "audio/amr" );
                    break;
                case 3:
                    this.player = Manager.createPlayer( stream, "audio/mpeg" );
                default:
            }
        } catch (Throwable re) {
            throw rethrow( re );
        }
    }

    public final boolean prepare()
    {
        if ( this.player == null )
        {
            return false;
        }
        else
        {
            try
            {
                this.player.realize();
                this.player.prefetch();
            }
            catch ( MediaException ex )
            {
                throw rethrow( ex );
            }

            // The volume is set from Painter.soundLevel only when the player offers a
            // VolumeControl.
            VolumeControl control = ( VolumeControl ) this.player.getControl( "VolumeControl" );

            if ( control != null )
            {
                control.setLevel( Painter.soundLevel );
            }

            return true;
        }
    }

    public final void stop()
    {
        if ( this.player == null )
        {
            return;
        }
        else
        {
            try
            {
                this.player.stop();
            }
            catch ( MediaException ex )
            {
                throw rethrow( ex );
            }

        }
    }

    public final boolean play()
    {
        try
        {
            // A loop count of 1 plays the sound once per call.
            this.player.setLoopCount( 1 );
            this.player.start();
            return true;
        }
        catch ( MediaException ex )
        {
            throw rethrow( ex );
        }
    }

    /**
     * 不经声明地向上抛出受检异常
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( final Throwable thrown ) throws T
    {
        // The cast to T is erased, so a checked exception such as MediaException leaves without
        // being declared. The RuntimeException return type lets callers write throw rethrow(e), so
        // the compiler treats the path as ended.
        throw ( T ) thrown;
    }
}
