/*
 * Reads single files out of a ZIP archive over HTTP without downloading the whole archive. list
 * fetches a suffix range of the file and finds the end-of-central-directory record in it. It then
 * parses the central directory records into Entry objects keyed by name. extract takes one of
 * those entries and fetches its local header to learn where the data begins. It then fetches
 * exactly the compressed bytes, inflates or copies them into a .part file, and checks size and
 * CRC-32 before renaming that file over the target. extract relies on the offsets, sizes and CRC
 * that list recorded, so list comes first.
 */
package mh.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

/**
 * Lists and extracts entries of a remote ZIP archive using HTTP range
 * requests: the central directory is read from the tail of the file and each
 * entry is fetched on its own.
 */
final class RemoteZip {
    /**
     * Size of the suffix range asked for in list; the whole central directory must fall inside
     * these bytes, or list throws.
     */
    private static final int TAIL = 64 * 1024;

    /**
     * One central-directory record: compression method, CRC-32, compressed and uncompressed sizes,
     * and the absolute offset of the entry's local header within the archive.
     */
    static final class Entry {
        String name;
        int method;
        long crc;
        long compSize;
        long size;
        long localOffset;
    }

    private RemoteZip() {}

    /**
     * Entries come back in central-directory order, because the map is a LinkedHashMap; a later
     * record with a repeated name replaces the earlier value but keeps the first position.
     */
    static Map<String, Entry> list(String url, int timeout) throws IOException {
        HashMap<String, String> range = new HashMap<>();
        range.put("Range", "bytes=-" + TAIL);
        HttpURLConnection connection = Net.connect("GET", url, range, timeout, timeout);
        long total;
        byte[] tail;
        try {
            int status = connection.getResponseCode();
            // A 200 means the server ignored the Range header and would send the whole file, so it
            // is refused instead of read.
            if (status == 200) throw new IOException("这条线路不支持分段下载");
            if (status != 206) throw new IOException("HTTP " + status);
            // The total file length is needed to turn the directory's absolute offset into an
            // index inside tail; a value of zero or less is rejected below.
            total = Net.parseTotal(connection, 0);
            tail = Net.readBytes(connection, TAIL + 1024);
        } finally {
            connection.disconnect();
        }
        if (total <= 0) throw new IOException("拿不到文件大小");
        int eocd = -1;
        // Scans backwards from the last position where the 22-byte end record fits, so the match
        // nearest the end of the file wins.
        for (int offset = tail.length - 22; offset >= 0; offset--)
            if (readU32(tail, offset) == 0x06054b50L) { eocd = offset; break; }
        if (eocd < 0) throw new IOException("不是有效的压缩包");
        // The end record holds the directory size at +12 and its absolute offset at +16.
        // Subtracting the file position of tail[0] maps that offset into tail. Example: total
        // 1,000,000 and a 65,536-byte tail starting at 934,464 put a directory at 990,000 at index
        // 55,536.
        long directorySize = readU32(tail, eocd + 12);
        long directoryOffset = readU32(tail, eocd + 16) - (total - tail.length);
        if (directoryOffset < 0 || directoryOffset + directorySize > tail.length)
            throw new IOException("压缩包目录不在尾部");
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        int pos = (int) directoryOffset;
        int end = (int) (directoryOffset + directorySize);
        // Each record is 46 fixed bytes plus its name, extra and comment; the loop stops at the
        // directory end or at the first record without the central header signature.
        while (pos + 46 <= end && readU32(tail, pos) == 0x02014b50L) {
            Entry entry = new Entry();
            // Field offsets within a central record: method at 10, CRC at 16, compressed size at
            // 20, uncompressed size at 24, name/extra/comment lengths at 28/30/32, and local
            // header offset at 42.
            entry.method = readU16(tail, pos + 10);
            entry.crc = readU32(tail, pos + 16);
            entry.compSize = readU32(tail, pos + 20);
            entry.size = readU32(tail, pos + 24);
            int nameLength = readU16(tail, pos + 28);
            int extraLength = readU16(tail, pos + 30);
            int commentLength = readU16(tail, pos + 32);
            entry.localOffset = readU32(tail, pos + 42);
            entry.name = new String(tail, pos + 46, nameLength, "UTF-8");
            entries.put(entry.name, entry);
            pos += 46 + nameLength + extraLength + commentLength;
        }
        return entries;
    }

    /**
     * Progress is reported to meter as the fraction of compressed bytes received. An existing
     * target is replaced only after the new data passes the size and CRC checks.
     */
    static void extract(String url, Entry entry, File target, int timeout, Meter meter) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        // HTTP ranges are inclusive, so offset to offset+29 asks for the 30 fixed bytes of the
        // local header. The local name and extra lengths can differ from the central record, so
        // the data offset is taken from here.
        headers.put("Range", "bytes=" + entry.localOffset + "-" + (entry.localOffset + 29));
        HttpURLConnection local = Net.connect("GET", url, headers, timeout, timeout);
        byte[] header;
        try {
            if (local.getResponseCode() != 206) throw new IOException("HTTP " + local.getResponseCode());
            header = Net.readBytes(local, 64);
        } finally {
            local.disconnect();
        }
        if (header.length < 30 || readU32(header, 0) != 0x04034b50L)
            throw new IOException("压缩包条目损坏");
        int nameLength = readU16(header, 26);
        int extraLength = readU16(header, 28);
        // Example: a local header at 1,000 with a 10-byte name and a 28-byte extra field puts the
        // data at 1,068.
        long dataOffset = entry.localOffset + 30 + nameLength + extraLength;
        if (entry.compSize == 0 && entry.size == 0) {
            // An empty entry has no bytes to ask for, and a range ending before its start would be
            // refused.
            Files.writeAll(target, new byte[0]);
            return;
        }
        // Inclusive range of exactly compSize bytes; data at 1,068 with compSize 500 asks for
        // bytes 1,068 to 1,567.
        headers.put("Range", "bytes=" + dataOffset + "-" + (dataOffset + entry.compSize - 1));
        HttpURLConnection data = Net.connect("GET", url, headers, timeout, timeout);
        // The sibling .part file leaves an existing target untouched until the download has been
        // verified.
        File temp = new File(target.getAbsolutePath() + ".part");
        Files.ensureParent(temp);
        CRC32 crc = new CRC32();
        try {
            if (data.getResponseCode() != 206) throw new IOException("HTTP " + data.getResponseCode());
            InputStream input = data.getInputStream();
            FileOutputStream output = new FileOutputStream(temp);
            // Method 8 is deflate; anything else is copied as stored.
            Inflater inflater = entry.method == 8 ? new Inflater(true) : null;
            try {
                byte[] in = new byte[64 * 1024];
                byte[] out = new byte[128 * 1024];
                long read = 0;
                int count;
                while ((count = input.read(in)) > 0) {
                    read += count;
                    meter.report(read / (double) entry.compSize, null);
                    if (inflater != null) {
                        inflater.setInput(in, 0, count);
                        int produced;
                        // Drains all output available for this input chunk; inflate returns 0 once
                        // it needs more input or the stream has finished.
                        while ((produced = inflater.inflate(out)) > 0) {
                            output.write(out, 0, produced);
                            crc.update(out, 0, produced);
                        }
                    } else {
                        output.write(in, 0, count);
                        crc.update(in, 0, count);
                    }
                }
            } finally {
                if (inflater != null) inflater.end();
                output.close();
                input.close();
            }
        } finally {
            data.disconnect();
        }
        // Both the byte count and the CRC of what was written must match the central record; on a
        // mismatch the partial file is deleted.
        if (temp.length() != entry.size || crc.getValue() != entry.crc) {
            temp.delete();
            throw new IOException("下载的文件校验失败，换条线路再试");
        }
        // The old target is deleted first, because renameTo may refuse to overwrite an existing
        // file.
        if (target.exists()) target.delete();
        if (!temp.renameTo(target)) throw new IOException("无法保存 " + target.getName());
    }

    /**
     * ZIP fields are little-endian; masking each byte with 0xffL keeps the result unsigned in the
     * range 0 to 2^32-1.
     */
    private static long readU32(byte[] data, int offset) {
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    private static int readU16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }
}
