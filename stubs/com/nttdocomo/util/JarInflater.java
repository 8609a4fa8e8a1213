// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.util;

import java.io.*;
import java.util.*;
import java.util.zip.*;

/** Unpacks a jar/zip archive into memory and hands out its entries. */
public class JarInflater {
    private Map<String, byte[]> entries = new HashMap<String, byte[]>();

    public JarInflater(byte[] jarData) throws JarFormatException {
        this(new ByteArrayInputStream(jarData));
    }

    /** Reads the whole archive from in, which is left open. */
    public JarInflater(InputStream in) throws JarFormatException {
        try {
            ZipInputStream zip = new ZipInputStream(in);
            byte[] buf = new byte[4096];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int n; (n = zip.read(buf)) != -1; ) out.write(buf, 0, n);
                if (!e.isDirectory()) entries.put(e.getName(), out.toByteArray());
            }
        } catch (IOException e) {
            throw new JarFormatException("bad jar data: " + e.getMessage());
        }
        if (entries.isEmpty()) throw new JarFormatException("no entries: not jar data");
    }

    /** The entry's contents, or null when there is no such entry. */
    public InputStream getInputStream(String name) {
        byte[] data = entry(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** The entry's size in bytes, or -1 when there is no such entry. */
    public long getSize(String name) {
        byte[] data = entry(name);
        return data == null ? -1 : data.length;
    }

    public synchronized void close() { entries = null; }

    private synchronized byte[] entry(String name) {
        if (entries == null) throw new IllegalStateException("JarInflater closed");
        return entries.get(name);
    }
}
