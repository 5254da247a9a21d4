/*
 * Stand-in for the host application server's journal store (jeus.store.journal): a small
 * append-only file journal. Records live in segment files <baseDir>/journal/NNNNNN.log. Each write
 * is one frame (int payload length, int CRC32 of the payload, payload); a payload holds one or
 * more entries (byte op, long rid, and for an insert int length and the bytes), so a batch is
 * written all-or-nothing. start() replays the segments, cuts a torn or corrupt tail, drops the
 * records that were not persistent, and hands every live record to the recovery listeners in rid
 * order. A segment is rolled at the configured size; the oldest segment goes once nothing in it is
 * live, and when more than the maximum count exist its live records are copied into the current
 * one.
 */
package jeus.store.journal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import jeus.store.DataUnit;
import jeus.store.DeleteUnit;
import jeus.store.InsertUnit;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRecoveryListener;
import jeus.store.StoreRid;

public class JournalStore {
    private static final byte INSERT = 1;
    private static final byte INSERT_VOLATILE = 2;
    private static final byte DELETE = 3;

    private final JournalStoreConfig config;
    private final File dir;
    private final TreeMap<Integer, Segment> segments = new TreeMap<Integer, Segment>();
    private final TreeMap<Long, Location> index = new TreeMap<Long, Location>();
    private final List<Connection> connections = new ArrayList<Connection>();
    private Segment current;
    private long nextRid = 1;
    private boolean open;

    public JournalStore(JournalStoreConfig config) {
        this.config = config;
        this.dir = new File(config.getBaseDir(), "journal");
    }

    public synchronized StoreConnection createConnection(String name) {
        Connection connection = new Connection(name);
        connections.add(connection);
        return connection;
    }

    public synchronized void start() throws StoreException {
        try {
            dir.mkdirs();
            File[] files = dir.listFiles((d, n) -> n.matches("\\d{6}\\.log"));
            Arrays.sort(files);
            long maxRid = 0;
            List<Long> volatileRids = new ArrayList<Long>();
            for (File file : files) {
                Segment segment = new Segment(Integer.parseInt(file.getName().substring(0, 6)), file);
                segments.put(segment.seq, segment);
                maxRid = Math.max(maxRid, replay(segment, volatileRids));
            }
            nextRid = maxRid + 1;
            current = segments.isEmpty() ? newSegment(1) : segments.lastEntry().getValue();
            open = true;
            if (!volatileRids.isEmpty()) {
                List<DataUnit> deletes = new ArrayList<DataUnit>();
                for (Long rid : volatileRids) {
                    if (index.containsKey(rid)) {
                        deletes.add(new DeleteUnit(new StoreRid(rid)));
                    }
                }
                write(deletes.toArray(new DataUnit[deletes.size()]), true, true);
            }
            for (Map.Entry<Long, Location> entry : new TreeMap<Long, Location>(index).entrySet()) {
                StoreRid rid = new StoreRid(entry.getKey());
                for (Connection connection : connections) {
                    for (StoreRecoveryListener listener : connection.listeners) {
                        listener.recovered(rid, readLocation(entry.getValue()));
                    }
                }
            }
        } catch (IOException e) {
            throw new StoreException("failed to start the journal in " + dir, e);
        }
    }

    /**
     * Applies the frames of one segment to the index and returns the highest rid seen. A frame
     * that is short or fails its CRC ends the segment: the file is cut there.
     */
    private long replay(Segment segment, List<Long> volatileRids) throws IOException {
        long maxRid = 0;
        long size = segment.channel.size();
        long pos = 0;
        ByteBuffer head = ByteBuffer.allocate(8);
        while (pos + 8 <= size) {
            head.clear();
            segment.channel.read(head, pos);
            head.flip();
            int length = head.getInt();
            int crc = head.getInt();
            if (length <= 0 || pos + 8 + length > size) {
                break;
            }
            ByteBuffer payload = ByteBuffer.allocate(length);
            segment.channel.read(payload, pos + 8);
            if (crc(payload.array(), length) != crc) {
                break;
            }
            payload.flip();
            while (payload.hasRemaining()) {
                byte op = payload.get();
                long rid = payload.getLong();
                maxRid = Math.max(maxRid, rid);
                if (op == DELETE) {
                    remove(rid);
                } else {
                    int dataLength = payload.getInt();
                    put(rid, new Location(segment, pos + 8 + payload.position(), dataLength));
                    payload.position(payload.position() + dataLength);
                    if (op == INSERT_VOLATILE) {
                        volatileRids.add(rid);
                    }
                }
            }
            pos += 8 + length;
        }
        if (pos < size) {
            segment.channel.truncate(pos);
        }
        segment.size = pos;
        return maxRid;
    }

    private void put(long rid, Location location) {
        remove(rid);
        index.put(rid, location);
        location.segment.live++;
    }

    private void remove(long rid) {
        Location old = index.remove(rid);
        if (old != null) {
            old.segment.live--;
        }
    }

    private synchronized StoreRid insert(boolean sync, boolean persistent, ByteBuffer[] data) throws StoreException {
        InsertUnit unit = new InsertUnit(data);
        write(new DataUnit[] { unit }, sync, persistent);
        return unit.getRid();
    }

    /**
     * Writes the units as one frame. Deleting a record that is already gone changes nothing.
     */
    private synchronized void write(DataUnit[] units, boolean sync, boolean persistent) throws StoreException {
        write(units, sync, persistent, true);
    }

    private synchronized void write(DataUnit[] units, boolean sync, boolean persistent, boolean roll) throws StoreException {
        if (!open) {
            throw new StoreException("the journal is not started");
        }
        if (units.length == 0) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(0L); // room for the frame head
            long[] offsets = new long[units.length];
            int[] lengths = new int[units.length];
            for (int i = 0; i < units.length; i++) {
                DataUnit unit = units[i];
                if (unit instanceof InsertUnit) {
                    if (unit.getRid() == null) {
                        unit.setRid(new StoreRid(nextRid++));
                    }
                    ByteBuffer[] data = ((InsertUnit) unit).getData();
                    out.writeByte(persistent ? INSERT : INSERT_VOLATILE);
                    out.writeLong(unit.getRid().getId());
                    for (ByteBuffer buffer : data) {
                        lengths[i] += buffer.remaining();
                    }
                    out.writeInt(lengths[i]);
                    offsets[i] = out.size();
                    for (ByteBuffer buffer : data) {
                        ByteBuffer copy = buffer.duplicate();
                        byte[] array = new byte[copy.remaining()];
                        copy.get(array);
                        out.write(array);
                    }
                } else {
                    out.writeByte(DELETE);
                    out.writeLong(unit.getRid().getId());
                }
            }
            out.flush();
            byte[] frame = bytes.toByteArray();
            int length = frame.length - 8;
            ByteBuffer head = ByteBuffer.wrap(frame, 0, 8);
            head.putInt(length).putInt(crc(Arrays.copyOfRange(frame, 8, frame.length), length));
            if (roll && current.size > 0 && current.size + frame.length > config.getLogFileSize()) {
                current = newSegment(current.seq + 1);
            }
            long pos = current.size;
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            while (buffer.hasRemaining()) {
                current.channel.write(buffer, pos + buffer.position());
            }
            current.size += frame.length;
            if (sync) {
                current.channel.force(false);
            }
            for (int i = 0; i < units.length; i++) {
                DataUnit unit = units[i];
                if (unit instanceof InsertUnit) {
                    put(unit.getRid().getId(), new Location(current, pos + offsets[i], lengths[i]));
                } else {
                    remove(unit.getRid().getId());
                }
            }
            cleanUp();
        } catch (IOException e) {
            throw new StoreException("failed to write the journal in " + dir, e);
        }
    }

    /**
     * Deletes the oldest segments that hold nothing live. When more segments than the maximum are
     * left, the live records of the oldest are copied into the current segment first.
     */
    private void cleanUp() throws IOException, StoreException {
        while (segments.size() > 1) {
            Segment oldest = segments.firstEntry().getValue();
            if (oldest.live > 0 && segments.size() > config.getMaxLogFileCount()) {
                List<DataUnit> copies = new ArrayList<DataUnit>();
                for (Map.Entry<Long, Location> entry : index.entrySet()) {
                    if (entry.getValue().segment == oldest) {
                        InsertUnit unit = new InsertUnit(new ByteBuffer[] { readLocation(entry.getValue()) });
                        unit.setRid(new StoreRid(entry.getKey()));
                        copies.add(unit);
                    }
                }
                // copied into the current segment as it is, so the count goes down by one
                write(copies.toArray(new DataUnit[copies.size()]), true, true, false);
                continue;
            }
            if (oldest.live > 0 || oldest == current) {
                return;
            }
            segments.remove(oldest.seq);
            oldest.channel.close();
            oldest.file.delete();
        }
    }

    private Segment newSegment(int seq) throws IOException {
        Segment segment = new Segment(seq, new File(dir, String.format("%06d.log", seq)));
        segments.put(seq, segment);
        return segment;
    }

    private ByteBuffer readLocation(Location location) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(location.length);
        while (buffer.hasRemaining()) {
            if (location.segment.channel.read(buffer, location.offset + buffer.position()) < 0) {
                throw new IOException("journal record cut short in " + location.segment.file);
            }
        }
        buffer.flip();
        return buffer;
    }

    private synchronized ByteBuffer read(StoreRid rid) throws StoreException {
        Location location = index.get(rid.getId());
        if (location == null) {
            throw new StoreException("no such record: " + rid);
        }
        try {
            return readLocation(location);
        } catch (IOException e) {
            throw new StoreException("failed to read " + rid, e);
        }
    }

    private static int crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return (int) crc.getValue();
    }

    public synchronized void close() {
        open = false;
        for (Segment segment : segments.values()) {
            try {
                segment.channel.close();
            } catch (IOException ignore) {
            }
        }
        segments.clear();
        index.clear();
    }

    @Override
    public String toString() {
        return "JournalStore[" + dir + "]";
    }

    private static final class Segment {
        final int seq;
        final File file;
        final FileChannel channel;
        long size;
        int live;

        Segment(int seq, File file) throws IOException {
            this.seq = seq;
            this.file = file;
            this.channel = new RandomAccessFile(file, "rw").getChannel();
            this.size = channel.size();
        }
    }

    private static final class Location {
        final Segment segment;
        final long offset;
        final int length;

        Location(Segment segment, long offset, int length) {
            this.segment = segment;
            this.offset = offset;
            this.length = length;
        }
    }

    private final class Connection implements StoreConnection {
        private final String name;
        private final List<StoreRecoveryListener> listeners = new ArrayList<StoreRecoveryListener>();

        Connection(String name) {
            this.name = name;
        }

        @Override
        public void registerRecoveryListener(StoreRecoveryListener listener) {
            listeners.add(listener);
        }

        @Override
        public StoreRid insert(boolean sync, boolean persistent, ByteBuffer[] data) throws StoreException {
            return JournalStore.this.insert(sync, persistent, data);
        }

        @Override
        public void batchInsert(InsertUnit[] units) throws StoreException {
            write(units, true, true);
        }

        @Override
        public void batchDelete(StoreRid[] rids) throws StoreException {
            DataUnit[] units = new DataUnit[rids.length];
            for (int i = 0; i < rids.length; i++) {
                units[i] = new DeleteUnit(rids[i]);
            }
            write(units, false, true);
        }

        @Override
        public void batch(DataUnit[] units) throws StoreException {
            write(units, true, true);
        }

        @Override
        public void delete(StoreRid rid) throws StoreException {
            write(new DataUnit[] { new DeleteUnit(rid) }, false, true);
        }

        @Override
        public ByteBuffer read(StoreRid rid) throws StoreException {
            return JournalStore.this.read(rid);
        }

        @Override
        public void close() {
            synchronized (JournalStore.this) {
                connections.remove(this);
            }
        }

        @Override
        public String toString() {
            return "StoreConnection[" + name + "]@" + JournalStore.this;
        }
    }
}
