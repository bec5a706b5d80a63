/*
 * Inflates a whole GZIP byte array in memory. Input without a GZIP header raises ZipException,
 * which is an IOException.
 */
package com.sylaza.safe.util.compression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * GZIP 解压
 */
public class GZip {

    public static byte[] decompress(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
