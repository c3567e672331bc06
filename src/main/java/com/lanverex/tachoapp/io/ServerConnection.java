/*
 * Keeps one connection to a server open on the priority executor. The main loop gets an IoSource
 * from the factory and reads frames with the raw codec. It decodes each frame into a packet with
 * the protobuf codec and hands it to listeners as tasks on the other executor. When the loop fails
 * it closes the source and, unless a stop is under way, schedules itself again after
 * SLEEP_AFTER_ERROR seconds. Writes encode a packet through both codecs onto the current source's
 * output stream. stop() raises a flag, cancels the loop, closes the source and waits on a latch
 * the loop counts down; start() calls stop() first.
 */
package com.lanverex.tachoapp.io;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.io.codec.ProtobufPacketCodec;
import com.lanverex.tachoapp.io.codec.RawPacketCodec;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.io.packet.RawPacket;
import com.lanverex.tachoapp.io.source.IoSource;
import com.lanverex.tachoapp.io.source.IoSourceFactory;
import com.lanverex.tachoapp.util.CountDownLatchFactory;
import com.lanverex.tachoapp.util.Unsigned;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.slf4j.Logger;

public class ServerConnection
{
    private static final Logger logger = ServiceLocator.logger();

    /**
     * Delay before a failed loop runs again, applied with TimeUnit.SECONDS when the loop
     * reschedules itself.
     */
    public static final long SLEEP_AFTER_ERROR = 10; // in seconds.

    private final IoSourceFactory ioSourceFactory;

    private final CountDownLatchFactory countDownLatchFactory;

    private final RawPacketCodec rawCodec;

    private final ProtobufPacketCodec protoCodec;

    /**
     * Runs listener callbacks, so they never run on the loop thread.
     */
    protected final ScheduledThreadPoolExecutor executor;

    /**
     * Runs the main loop and its delayed retries.
     */
    protected final ScheduledThreadPoolExecutor priorityExecutor;

    // All members below are protected by initLock.
    private volatile boolean stop = false;

    /**
     * Replaced by each stop() with a new gate latch; the loop counts it down when it sees stop
     * set, and stop() waits until it opens.
     */
    private CountDownLatch stopLatch;

    // - All members above are protected by initLock.

    // All members below are protected by sourceLock.
    private IoSource source;

    // - All members above are protected by sourceLock.

    // All members below are protected by initLock.
    private ScheduledFuture<?> mainLoopFuture;

    // - All members above are protected by initLock.

    private final Object sourceLock = new Object();

    private final Object writeLock = new Object();

    private final Object initLock = new Object();

    public ServerConnection( IoSourceFactory ioSourceFactory,
                             ScheduledExecutorService executor,
                             ScheduledThreadPoolExecutor priorityExecutor,
                             CountDownLatchFactory countDownLatchFactory,
                             RawPacketCodec rawCodec,
                             ProtobufPacketCodec protoCodec )
    {
        this.ioSourceFactory = ioSourceFactory;
        // The cast throws ClassCastException at construction if the given executor is not a
        // ScheduledThreadPoolExecutor.
        this.executor = ( ScheduledThreadPoolExecutor ) executor;
        this.priorityExecutor = priorityExecutor;
        this.countDownLatchFactory = countDownLatchFactory;

        this.rawCodec = rawCodec;

        this.protoCodec = protoCodec;
    }

    public void start()
    {
        logger.info( "Starting server connection loop..." );

        stop();

        synchronized ( this.initLock )
        {
            // A delay of zero runs the loop once a priority thread is free; the future is kept so
            // stop() can cancel it, and the loop later replaces it with its retry.
            this.mainLoopFuture = priorityExecutor.schedule( this.mainLoop, 0, TimeUnit.MILLISECONDS );
        }

        logger.info( "Server connection loop started." );
    }

    public void stop()
    {
        synchronized ( this.initLock )
        {
            if ( null != this.mainLoopFuture )
            {
                logger.info( "Stopping server connection loop..." );

                // A fresh latch per stop, so a latch opened by an earlier stop cannot end this
                // wait early.
                this.stopLatch = this.countDownLatchFactory.createGateLatch();
                this.stop = true;
                // Cancelling alone may not unblock a read, so the source is closed next to make
                // the blocked read throw and reach the stop branch. A retry still waiting to run
                // never sees stop, so cancelling it counts as its acknowledgement.
                if ( this.mainLoopFuture.getDelay( TimeUnit.MILLISECONDS ) > 0 && this.mainLoopFuture.cancel( false ) )
                {
                    this.stopLatch.countDown();
                }
                // Interrupts a loop that is running now; for a task already cancelled above or
                // already finished this does nothing.
                this.mainLoopFuture.cancel( true );

                // With true the source is cleared and listeners are queued a disconnect, and a
                // blocked read fails.
                this.closeSource( true );

                try
                {
                    // Waits on initLock, which releases it: a loop that read stop as false just
                    // before it was set takes initLock in its retry branch, sees stop there and
                    // counts down instead of scheduling a retry.
                    while ( !this.stopLatch.await( 0, TimeUnit.MILLISECONDS ) )
                    {
                        this.initLock.wait( 100 );
                    }
                }
                catch ( InterruptedException ee )
                {
                    // An interrupt of the calling thread ends the wait early; the fields below are
                    // reset either way.
                    logger.info( "Server connection main loop terminated." );
                }

                // Cleared so a later stop() does nothing until start() schedules again, and so the
                // next run does not see the old flag.
                this.mainLoopFuture = null;
                this.stop = false;

                logger.info( "Server connection loop stopped." );
            }
        }
    }

    /**
     * The protobuf codec turns the packet into a RawPacket for the raw overload, which throws
     * IOException when no source is open; the log line is written only after a successful write.
     */
    public void write( Packet packet ) throws Exception
    {
        write( this.protoCodec.encode(packet) );

        Object payload = packet.getPayload();
        logger.debug( String.format( "[Packet.Out] 0x%02x: %s.", Unsigned.convert( packet.getId() ),
                ( null == payload ? "[empty]" : payload ) ) );
    }

    public void write( RawPacket packet ) throws Exception
    {
        // writeLock keeps frames from interleaving on the stream; source is read once under
        // sourceLock, so a close clearing it meanwhile fails the write on the closed stream.
        synchronized ( this.writeLock )
        {
            IoSource source;
            synchronized ( this.sourceLock )
            {
                source = this.source;
            }
            if (null == source)
            {
                throw new IOException( "Server connection unavailable." );
            }

            // Encoding and writing both happen under writeLock, so one frame's bytes go out in one
            // piece.
            byte[] rawPacketData = this.rawCodec.encode( packet );

            this.rawCodec.writePacketData( rawPacketData, source.out() );

            logger.debug( "[Packet.Out] {}.", ByteString.of( rawPacketData ).hex() );
        }
    }

    /**
     * Turns any write failure into a one-second sleep and a log entry, so a caller looping on it
     * while the connection is down is slowed instead of failing.
     */
    public void writeSilently( Packet packet )
    {
        try
        {
            write( packet );
        }
        catch ( Exception ee )
        {
            pause( 1000 );
            logger.error( "Error while doing sWrite packet data.", ee );
        }
    }

    /**
     * Any exception from sleep, an interrupt included, is ignored and the pause just ends early.
     */
    private static void pause( int millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch ( Exception ignored )
        {
        }
    }

    /**
     * True from a successful create in the main loop until closeSource(true) clears the source;
     * closeSource(false) leaves it true.
     */
    public boolean isAvailable()
    {
        synchronized ( this.sourceLock )
        {
            return null != this.source;
        }
    }

    public interface ConnectionListener
    {
        void onConnectionStatusChange( boolean connected );
    }

    public interface PacketListener
    {
        void onPacketReceived( Packet packet );
    }

    /**
     * Empty implementation; subclasses override the callback as needed.
     */
    public static abstract class AbstractConnectionListener implements ConnectionListener
    {
        @Override
        public void onConnectionStatusChange( boolean connected )
        {
        }
    }

    /**
     * Empty implementation; subclasses override the callback as needed.
     */
    public static abstract class AbstractPacketListener implements PacketListener
    {
        @Override
        public void onPacketReceived( Packet packet )
        {
        }
    }

    /**
     * Each listener collection serves as its own monitor for adding, removing and dispatch.
     */
    private final List<ConnectionListener> connectionListeners = new ArrayList< ConnectionListener >();

    /**
     * Listeners that get every incoming packet, whatever its id.
     */
    private final List<PacketListener> packetListeners = new ArrayList< PacketListener >();

    /**
     * Listeners keyed by packet id; a list is created on the first add for an id and kept even
     * after remove empties it.
     */
    private final Map<Byte, List<PacketListener>> packetTypeListeners = new HashMap< Byte, List<PacketListener> >();

    public void addConnectionListener( ConnectionListener l )
    {
        synchronized ( this.connectionListeners )
        {
            this.connectionListeners.add( l );
        }

        // The new listener hears the current state at once on the caller's thread, outside the
        // list lock; later changes reach it through the executor.
        l.onConnectionStatusChange( isAvailable() );
    }

    public void addPacketTypeListener( byte packetId, PacketListener l )
    {
        synchronized ( this.packetTypeListeners )
        {
            List<PacketListener> listeners = this.packetTypeListeners.get( packetId );
            if ( null == listeners )
            {
                listeners = new ArrayList< PacketListener >();
                this.packetTypeListeners.put( packetId, listeners );
            }

            listeners.add( l );
        }
    }

    public void removePacketTypeListener( byte packetId, PacketListener l )
    {
        synchronized (this.packetTypeListeners)
        {
            List<PacketListener> listeners = this.packetTypeListeners.get(packetId);
            if (null != listeners)
            {
                listeners.remove( l );
            }
        }
    }

    /**
     * The whole round of callbacks runs inside the list's monitor, so adding a connection listener
     * from another thread waits until the round ends.
     */
    protected void onConnectionStatusChange( final boolean connected )
    {
        this.executor.execute( new Runnable()
        {
            public void run()
            {
                synchronized ( ServerConnection.this.connectionListeners )
                {
                    for ( ConnectionListener l : ServerConnection.this.connectionListeners )
                    {
                        l.onConnectionStatusChange( connected );
                    }
                }
            }
        } );
    }

    /**
     * Two separate tasks are queued, one for the listeners of this packet's id and one for the
     * all-packet listeners, so on a multi-thread executor the two groups may run in either order
     * or at the same time.
     */
    private void onPacketReceived( final Packet packet )
    {
        this.executor.execute( new Runnable()
        {
            public void run()
            {
                synchronized ( ServerConnection.this.packetTypeListeners )
                {
                    List<PacketListener> listeners = ServerConnection.this.packetTypeListeners.get( packet.getId() );
                    if ( null != listeners )
                    {
                        ServerConnection.this.onPacketReceived( packet, listeners );
                    }
                }
            }
        } );

        this.executor.execute( new Runnable()
        {
            public void run()
            {
                synchronized ( ServerConnection.this.packetListeners )
                {
                    ServerConnection.this.onPacketReceived( packet, ServerConnection.this.packetListeners );
                }
            }
        } );
    }

    /**
     * Iterates the list directly; both callers hold the list's monitor while it runs.
     */
    private void onPacketReceived( final Packet packet, final List<PacketListener> listeners )
    {
        for ( PacketListener l : listeners )
        {
            l.onPacketReceived( packet );
        }
    }

    /**
     * Returns false when no source is open and true otherwise; a failing close is only logged.
     * With propagateState false the streams are closed but the field stays set and no one is told,
     * while true clears it and queues a disconnect to listeners.
     */
    protected boolean closeSource( boolean propagateState )
    {
        logger.debug( "Close source enter. {}", propagateState );

        synchronized ( this.sourceLock )
        {
            if ( null == this.source )
            {
                return false;
            }

            try
            {
                logger.debug( "Closing source." );
                this.source.close();
                logger.debug( "Closing source. OK." );
            }
            catch ( Exception ee )
            {
                logger.error( "Unexpected error while closing source.", ee );
            }

            if ( !propagateState )
            {
                return true;
            }

            this.source = null;

            this.onConnectionStatusChange( false );

            return true;
        }
    }

    /**
     * One Runnable instance serves both start() and the retries, which reschedule it through this.
     */
    private final Runnable mainLoop = new Runnable()
    {
        public void run()
        {
            logger.debug( "Started main loop for Server connection. {}", ServerConnection.this.executor );

            // A run that begins after stop() raised the flag opens the latch and ends without
            // connecting.
            if ( ServerConnection.this.stop )
            {
                ServerConnection.this.stopLatch.countDown();

                return;
            }

            try
            {
                synchronized ( ServerConnection.this.sourceLock )
                {
                    logger.debug("Main loop. getting server connection.");
                    // create() runs while holding sourceLock, so writers, isAvailable and
                    // closeSource wait until the connection attempt returns; a failure here goes
                    // to the outer catch and a retry.
                    ServerConnection.this.source = ServerConnection.this.ioSourceFactory.create();
                    logger.debug("Main loop. getting server connection done.");
                }

                ServerConnection.this.onConnectionStatusChange( true );

                logger.debug("Main loop. connection status change delegated. Entering processing stage.");

                // Ends only when something other than a ProcessingException is thrown, such as the
                // read failing after stop() or a write error closes the source.
                while ( true )
                {
                    byte[] rawPacketData;
                    RawPacket rawPacket;

                    try
                    {
                        rawPacketData = ServerConnection.this.rawCodec.readPacketData( ServerConnection.this.source.in() );

                        logger.debug( "[Packet.In] {}.", ByteString.of( rawPacketData ).hex() );

                        rawPacket = ServerConnection.this.rawCodec.decode( rawPacketData );
                    }
                    catch ( RawPacketCodec.ProcessingException ee )
                    {
                        // A malformed frame is logged and skipped; the stream stays open and the
                        // next frame is read.
                        logger.error( "Error while reading raw packet.", ee );
                        continue;
                    }

                    try
                    {
                        Packet packet = ServerConnection.this.protoCodec.decode( rawPacket );

                        Object payload = packet.getPayload();
                        logger.debug( String.format( "[Packet.In] 0x%02x: %s.", Unsigned.convert( packet.getId() ),
                                ( null == payload ? "[empty]" : payload ) ) );

                        ServerConnection.this.onPacketReceived( packet );
                    }
                    catch ( Exception ee )
                    {
                        // A decode or dispatch failure drops only this packet; the connection
                        // stays up.
                        logger.error( "Error while processing packet.", ee );
                    }
                }
            }
            catch ( Exception ee )
            {
                // Reached on a failed create or read, including the one caused by stop() closing
                // the source.
                logger.debug("Error encountered. Closing source streams.");

                // Returns false without telling listeners again when stop() has already closed and
                // cleared the source.
                ServerConnection.this.closeSource( true );

                // Checked without initLock first; if stop() has raised the flag, the latch is
                // opened and no retry is scheduled.
                if ( ServerConnection.this.stop )
                {
                    logger.debug( "Main loop error. stopLatch.countDown()" );

                    ServerConnection.this.stopLatch.countDown();
                }
                else
                {
                    // usual case occurring when server is down.
                    if ( ee instanceof ConnectException)
                    {
                        logger.debug( "Server connection unavailable.", ee );
                    }
                    else
                    {
                        logger.error( "Execution error.", ee );
                    }

                    // Storing the retry future under initLock lets a later stop() find it while it
                    // is still a delayed task and cancel it.
                    synchronized ( ServerConnection.this.initLock )
                    {
                        if ( ServerConnection.this.stop )
                        {
                            ServerConnection.this.stopLatch.countDown();

                            return;
                        }

                        logger.debug( "Scheduling new server connection loop. {}", ServerConnection.this.executor );

                        // A refused connection is thus tried again every 10 seconds, plus the time
                        // each attempt takes.
                        ServerConnection.this.mainLoopFuture = ServerConnection.this.priorityExecutor
                                .schedule( this, SLEEP_AFTER_ERROR, TimeUnit.SECONDS );
                        logger.debug( "New server connection loop scheduled. {}", ServerConnection.this.executor );
                    }
                }
            }
        }
    };
}
