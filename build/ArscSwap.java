/*
 * Rewrites a built apk in place so that resource ids 0x7f01xxxx and 0x7f03xxxx trade types, then
 * makes the same trade in hex literals of the generated Java sources. main copies every zip entry
 * into an in-memory zip, patching resources.arsc with table and binary XML with xml. Both edit a
 * little-endian ByteBuffer in place, through swap for bare ids and value for typed values. Because
 * swap undoes itself, a second run on the same outputs restores the original ids.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Post-link step: aapt v1 keeps attrs at type 0x01, but the hand-written androidx/cardview/R.java
 * names them at 0x7f03xxxx. This swaps type ids 0x01 and 0x03 in resources.arsc, in every
 * compiled XML of the apk and in the generated R sources.
 * Usage: java ArscSwap.java resources.apk generated-r-dir
 */
public class ArscSwap {
    /**
     * Replaces the middle byte t by 4 - t, only for types 1 and 3 under top byte 0x7f. For example
     * 0x7f030012 becomes 0x7f010012, while 0x7f020005 and 0x01010000 come back unchanged.
     */
    static int swap(int id) {
        int type = (id >> 16) & 0xff;
        if ((id >>> 24) != 0x7f || (type != 1 && type != 3)) return id;
        return (id & 0xff00ffff) | ((4 - type) << 16);
    }

    /** A Res_value at p: references and attribute references point at the other type. */
    static void value(ByteBuffer b, int p) {
        // Only data types 1, 2, 7 and 8 go through swap, so data of any other type is never
        // touched, even if its bits look like an id.
        int dataType = b.get(p + 3) & 0xff;
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) b.putInt(p + 4, swap(b.getInt(p + 4)));
    }

    /**
     * Each chunk's successor starts further on by its 4-byte size, read at offset 4. In each
     * 0x0200 chunk, the first and third 4-byte slots after the header of the block at the offset
     * stored at 268 are exchanged, in step with the id swap below, and then the nested chunks are
     * walked.
     */
    static void table(ByteBuffer b) {
        for (int p = b.getShort(2); p < b.limit(); p += b.getInt(p + 4)) {
            if (b.getShort(p) != 0x0200) continue;
            int end = p + b.getInt(p + 4);
            int types = p + b.getInt(p + 268);
            int offsets = types + b.getShort(types + 2);
            int first = b.getInt(offsets);
            b.putInt(offsets, b.getInt(offsets + 8));
            b.putInt(offsets + 8, first);
            for (int c = p + b.getShort(p + 2); c < end; c += b.getInt(c + 4)) {
                int kind = b.getShort(c);
                // Both kinds keep a one-byte id at offset 8, which is relabelled here from 1 to 3
                // or back; only 0x0201 chunks go on to have their entries patched.
                if (kind == 0x0202 || kind == 0x0201) {
                    int id = b.get(c + 8) & 0xff;
                    if (id == 1 || id == 3) b.put(c + 8, (byte) (4 - id));
                }
                if (kind != 0x0201) continue;
                int count = b.getInt(c + 12), entries = c + b.getInt(c + 16), index = c + b.getShort(c + 2);
                for (int i = 0; i < count; i++) {
                    int offset = b.getInt(index + 4 * i);
                    // An index slot of -1 has no entry.
                    if (offset == -1) continue;
                    int e = entries + offset;
                    // With flags bit 0 clear, one value follows the entry header, whose size is
                    // the short at e. With it set, the entry holds a parent id at e + 8 and a
                    // count of 12-byte items, each an id followed by a value.
                    if ((b.getShort(e + 2) & 1) == 0) {
                        value(b, e + b.getShort(e));
                        continue;
                    }
                    b.putInt(e + 8, swap(b.getInt(e + 8)));
                    int maps = b.getInt(e + 12);
                    for (int m = 0, q = e + b.getShort(e); m < maps; m++, q += 12) {
                        b.putInt(q, swap(b.getInt(q)));
                        value(b, q + 4);
                    }
                }
            }
        }
    }

    /**
     * Uses the same chunk walk as table. 0x0180 chunks are runs of 4-byte ids up to the chunk end;
     * 0x0102 chunks list count items of size bytes, with a value 12 bytes into each; 0x0104 chunks
     * hold one value 4 bytes into the body.
     */
    static void xml(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            int kind = b.getShort(c), body = c + b.getShort(c + 2);
            if (kind == 0x0180) {
                for (int q = body; q < c + b.getInt(c + 4); q += 4) b.putInt(q, swap(b.getInt(q)));
            } else if (kind == 0x0102) {
                int start = body + (b.getShort(body + 8) & 0xffff), size = b.getShort(body + 10) & 0xffff;
                for (int a = 0, count = b.getShort(body + 12) & 0xffff; a < count; a++) value(b, start + a * size + 12);
            } else if (kind == 0x0104) {
                value(b, body + 4);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream z = new ZipOutputStream(out)) {
            for (ZipEntry old : Collections.list(zip.entries())) {
                ByteBuffer b = ByteBuffer.wrap(zip.getInputStream(old).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                if (old.getName().equals("resources.arsc")) table(b);
                else if (old.getName().endsWith(".xml") && b.limit() > 8 && b.getShort(0) == 0x0003) xml(b);
                ZipEntry e = new ZipEntry(old.getName());
                e.setMethod(old.getMethod());
                // ZipOutputStream rejects a STORED entry unless its size, compressed size and CRC
                // are set before putNextEntry; deflated entries get theirs while being written.
                if (old.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(b.array());
                    e.setSize(b.limit());
                    e.setCompressedSize(b.limit());
                    e.setCrc(crc.getValue());
                }
                z.putNextEntry(e);
                z.write(b.array());
                z.closeEntry();
            }
        }
        // Both zips are closed by now, so the output is complete and the input is no longer open
        // when it is replaced.
        Files.write(apk, out.toByteArray());
        Pattern id = Pattern.compile("0x7f0([13])([0-9a-f]{4})");
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Path.of(args[1]))) {
            sources = walk.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path f : sources) {
            // A single replaceAll pass rewrites each match once, so 0x7f03abcd becomes 0x7f01abcd
            // and is never turned back.
            String text = id.matcher(Files.readString(f)).replaceAll(m -> "0x7f0" + (4 - Integer.parseInt(m.group(1))) + m.group(2));
            Files.writeString(f, text);
        }
    }
}
