/*
 * Stand-in for net.ypresto.qtfaststart.QtFastStart, which no registry here serves; written from
 * VideoProcessor's call. It moves an MP4's index (the moov atom) in front of its media data (mdat)
 * so that playback can start before the whole file has been read.
 */
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class QtFastStart {

    /**
     * Writes out with moov moved before the first mdat and every chunk offset shifted to match.
     * Returns false, writing nothing, when moov already comes first. Throws for a file that is
     * not an MP4 (no moov, or an atom size that doesn't fit the file).
     */
    public static boolean fastStart(File in, File out) throws IOException {
        try (FileChannel source = FileChannel.open(in.toPath(), StandardOpenOption.READ)) {
            // Each top-level atom as {offset, size, header size}.
            List<long[]> atoms = new ArrayList<>();
            int moovIndex = -1, mdatIndex = -1;
            ByteBuffer header = ByteBuffer.allocate(16);
            for (long position = 0; position < source.size(); ) {
                readFully(source, header, position, 8);
                long size = header.getInt(0) & 0xffffffffL;
                String type = new String(header.array(), 4, 4, StandardCharsets.ISO_8859_1);
                int headerSize = 8;
                if (size == 1) {
                    readFully(source, header, position, 16);
                    size = header.getLong(8);
                    headerSize = 16;
                } else if (size == 0) {
                    size = source.size() - position;
                }
                if (size < headerSize || position + size > source.size()) {
                    throw new IOException("Broken atom '" + type + "' at offset " + position);
                }
                if (type.equals("moov")) {
                    moovIndex = atoms.size();
                } else if (type.equals("mdat") && mdatIndex < 0) {
                    mdatIndex = atoms.size();
                }
                atoms.add(new long[] {position, size, headerSize});
                position += size;
            }
            if (moovIndex < 0) {
                throw new IOException("No moov atom in " + in);
            }
            if (mdatIndex < 0 || moovIndex < mdatIndex) {
                return false;
            }

            long[] moovAtom = atoms.get(moovIndex);
            ByteBuffer moov = ByteBuffer.allocate((int) moovAtom[1]);
            readFully(source, moov, moovAtom[0], moov.capacity());
            shiftChunkOffsets(moov, (int) moovAtom[2], moov.capacity(), moovAtom[1]);

            try (FileChannel target = FileChannel.open(out.toPath(), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                for (int i = 0; i < atoms.size(); i++) {
                    if (i == mdatIndex) {
                        moov.rewind();
                        while (moov.hasRemaining()) {
                            target.write(moov);
                        }
                    }
                    if (i != moovIndex) {
                        long[] atom = atoms.get(i);
                        for (long done = 0; done < atom[1]; ) {
                            done += source.transferTo(atom[0] + done, atom[1] - done, target);
                        }
                    }
                }
            }
            return true;
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position, int length) throws IOException {
        buffer.clear().limit(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("Unexpected end of file at offset " + position);
            }
        }
    }

    /** Adds delta to each offset of the stco and co64 tables found below start..end of moov. */
    private static void shiftChunkOffsets(ByteBuffer moov, int start, int end, long delta) throws IOException {
        for (int position = start; position + 8 <= end; ) {
            int size = moov.getInt(position);
            String type = new String(moov.array(), position + 4, 4, StandardCharsets.ISO_8859_1);
            if (size < 8 || position + size > end) {
                throw new IOException("Broken atom '" + type + "' in moov");
            }
            switch (type) {
                case "trak":
                case "mdia":
                case "minf":
                case "stbl":
                    shiftChunkOffsets(moov, position + 8, position + size, delta);
                    break;
                case "stco":
                    for (int i = 0, at = position + 16; i < moov.getInt(position + 12); i++, at += 4) {
                        long offset = (moov.getInt(at) & 0xffffffffL) + delta;
                        if (offset > 0xffffffffL) {
                            throw new IOException("Chunk offset past 4 GiB in stco");
                        }
                        moov.putInt(at, (int) offset);
                    }
                    break;
                case "co64":
                    for (int i = 0, at = position + 16; i < moov.getInt(position + 12); i++, at += 8) {
                        moov.putLong(at, moov.getLong(at) + delta);
                    }
                    break;
            }
            position += size;
        }
    }
}
