/*
 * Writes a zip in two passes. First every file under the folder is read, sorted by path, deflated
 * and given its offset, and the sizes of all headers are summed so the padding entry takes exactly
 * the bytes left to reach the requested length. Then a RandomAccessFile seeks to each offset to
 * write the local headers and data, writes the central directory and end record after the padding,
 * and sets the final length. The padding's data is never written, so its CRC is computed over
 * zeros to match.
 */
package com.elravo.mmandroid.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the main expansion file as the store would deliver it: a zip of the files under a folder (paths relative to
 * it), followed by a stored padding entry that brings the file to the exact length the preloader checks. The padding
 * is a hole of zeros, so the file takes little room on disk.
 */
public class ExpansionFile {

	private static final String PADDING = "padding.bin";
	private static final int LOCAL_HEADER = 30;
	private static final int CENTRAL_HEADER = 46;
	private static final int END_RECORD = 22;
	/** 1 January 1980, 00:00: the first date a zip can hold. */
	private static final int DOS_DATE = (1 << 5) | 1;

	/**
	 * One zip entry; data stays null only for the padding, which is stored, not deflated.
	 */
	private static class Entry {
		String name;
		byte[] data;
		int method;
		long crc;
		long size;
		long offset;
	}

	public static void build(File sourceDir, File zipFile, long length) throws IOException {
		List<String> names = new ArrayList<String>();
		collect(sourceDir, "", names);
		Collections.sort(names);

		List<Entry> entries = new ArrayList<Entry>();
		long pos = 0;
		for (String name : names) {
			byte[] raw = read(new File(sourceDir, name));
			Entry e = new Entry();
			e.name = name;
			e.size = raw.length;
			CRC32 crc = new CRC32();
			crc.update(raw);
			e.crc = crc.getValue();
			e.data = deflate(raw);
			e.method = 8;
			e.offset = pos;
			// Next offset: a 30-byte local header, the UTF-8 name and the deflated data; for a
			// first file a.txt deflated to 7 bytes, the next entry starts at 30 + 5 + 7 = 42.
			pos += LOCAL_HEADER + nameBytes(name).length + e.data.length;
			entries.add(e);
		}

		Entry padding = new Entry();
		padding.name = PADDING;
		padding.method = 0;
		padding.offset = pos;
		long central = 0;
		for (Entry e : entries) {
			central += CENTRAL_HEADER + nameBytes(e.name).length;
		}
		central += CENTRAL_HEADER + nameBytes(PADDING).length;
		// Every byte but the padding's data: with only that a.txt, central is (46 + 5) + (46 + 11)
		// = 108 and fixed is 42 + 30 + 11 + 108 + 22 = 213, so the padding gets length minus 213.
		long fixed = pos + LOCAL_HEADER + nameBytes(PADDING).length + central + END_RECORD;
		padding.size = length - fixed;
		// Sizes and offsets go into four-byte fields, so the whole file must not exceed 0xFFFFFFFF
		// bytes.
		if (padding.size < 0 || length > 0xFFFFFFFFL) {
			throw new IOException("The expansion files do not fit in " + length + " bytes");
		}
		padding.crc = zerosCrc(padding.size);
		entries.add(padding);

		zipFile.getParentFile().mkdirs();
		RandomAccessFile out = new RandomAccessFile(zipFile, "rw");
		try {
			// Drops any earlier content at this path, so stale bytes cannot remain where the
			// padding lies.
			out.setLength(0);
			for (Entry e : entries) {
				out.seek(e.offset);
				out.write(localHeader(e));
				if (e.data != null) {
					out.write(e.data);
				}
			}
			// Equals length minus the central directory and the 22-byte end record, since the
			// padding fills the gap exactly.
			long centralStart = padding.offset + LOCAL_HEADER + nameBytes(PADDING).length + padding.size;
			out.seek(centralStart);
			for (Entry e : entries) {
				out.write(centralHeader(e));
			}
			out.write(endRecord(entries.size(), central, centralStart));
			out.setLength(length);
		} finally {
			out.close();
		}
	}

	private static void collect(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing folder or one that can't be read; nothing is added
		// then.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Paths use / at every level, as zip names do, whatever the host's separator.
				collect(f, prefix + f.getName() + "/", names);
			} else {
				names.add(prefix + f.getName());
			}
		}
	}

	private static byte[] read(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static byte[] deflate(byte[] raw) {
		// nowrap gives raw deflate with no zlib header or checksum, the form zip's method 8 holds.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}

	private static long zerosCrc(long size) {
		CRC32 crc = new CRC32();
		byte[] zeros = new byte[1 << 16];
		// Feeds the zeros in 64 KiB chunks; 70000 bytes go as 65536 then 4464.
		for (long left = size; left > 0; left -= zeros.length) {
			crc.update(zeros, 0, (int) Math.min(zeros.length, left));
		}
		return crc.getValue();
	}

	private static byte[] nameBytes(String name) {
		return name.getBytes(StandardCharsets.UTF_8);
	}

	private static long compressedSize(Entry e) {
		return e.data != null ? e.data.length : e.size;
	}

	private static byte[] localHeader(Entry e) {
		byte[] name = nameBytes(e.name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int32(b, 0x04034b50);
		int16(b, 20);
		// Flag bit 11 marks the names as UTF-8.
		int16(b, 0x0800);
		int16(b, e.method);
		int16(b, 0);
		int16(b, DOS_DATE);
		int32(b, e.crc);
		int32(b, compressedSize(e));
		int32(b, e.size);
		int16(b, name.length);
		int16(b, 0);
		b.write(name, 0, name.length);
		return b.toByteArray();
	}

	private static byte[] centralHeader(Entry e) {
		byte[] name = nameBytes(e.name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int32(b, 0x02014b50);
		int16(b, 20);
		int16(b, 20);
		int16(b, 0x0800);
		int16(b, e.method);
		int16(b, 0);
		int16(b, DOS_DATE);
		int32(b, e.crc);
		int32(b, compressedSize(e));
		int32(b, e.size);
		int16(b, name.length);
		int16(b, 0);
		int16(b, 0);
		int16(b, 0);
		int16(b, 0);
		int32(b, 0);
		int32(b, e.offset);
		b.write(name, 0, name.length);
		return b.toByteArray();
	}

	private static byte[] endRecord(int count, long centralSize, long centralStart) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int32(b, 0x06054b50);
		int16(b, 0);
		int16(b, 0);
		int16(b, count);
		int16(b, count);
		int32(b, centralSize);
		int32(b, centralStart);
		int16(b, 0);
		return b.toByteArray();
	}

	/**
	 * Low byte first, as every zip field is little-endian.
	 */
	private static void int16(ByteArrayOutputStream b, int v) {
		b.write(v & 0xFF);
		b.write((v >>> 8) & 0xFF);
	}

	private static void int32(ByteArrayOutputStream b, long v) {
		int16(b, (int) (v & 0xFFFF));
		int16(b, (int) ((v >>> 16) & 0xFFFF));
	}
}
