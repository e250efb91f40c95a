/*
 * Stand-in for the phone's media player (stubs/): replaces MicroEmulator's own Manager on the
 * class path. It plays MIDI on an unconnected javax.sound.midi sequencer, so no sound device is
 * needed and none is heard, and its players follow the MIDP states: back to PREFETCHED at the end
 * of the media. It is never packed into the MIDlet JAR.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new MediaException("no stream");
        }
        return new MidiPlayer(stream, type);
    }

    static final class MidiPlayer implements Player, MetaEventListener {
        private final InputStream stream;
        private final String type;
        private Sequence sequence;
        private Sequencer sequencer;
        private volatile int state = UNREALIZED;

        MidiPlayer(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        /*
         * The sequencer is opened here, well before its first start: a start that comes while the
         * play thread that open() begins is still in its first pass is lost, and the tune never ends.
         */
        public void realize() throws MediaException {
            if (state == UNREALIZED) {
                try {
                    sequence = MidiSystem.getSequence(new BufferedInputStream(stream));
                    sequencer = MidiSystem.getSequencer(false);
                    sequencer.open();
                    sequencer.setSequence(sequence);
                    sequencer.addMetaEventListener(this);
                } catch (Exception e) {
                    throw new MediaException(e.toString());
                }
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException {
            prefetch();
            if (state == PREFETCHED) {
                state = STARTED;
                sequencer.setTickPosition(0);
                sequencer.start();
            }
        }

        /* End of track: the media has ended, so the player goes back to PREFETCHED. */
        public void meta(MetaMessage message) {
            if (message.getType() == 0x2F && state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void stop() {
            if (state == STARTED) {
                sequencer.stop();
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            deallocate();
            if (sequencer != null) {
                sequencer.close();
            }
            state = CLOSED;
        }

        public int getState() {
            return state;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return sequencer == null ? 0 : sequencer.getMicrosecondPosition();
        }

        public long getDuration() {
            return sequence == null ? TIME_UNKNOWN : sequence.getMicrosecondLength();
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String controlType) {
            return null;
        }
    }
}
