/*
 * writeTo wraps the real output stream in a CountingOutputStream before the inherited multipart
 * writer runs. Every byte of the encoded body, boundaries and part headers included, therefore
 * passes through the filter, which adds it to a running total and hands that total to the
 * listener.
 */
package com.lannozo.lovelock.utility;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports how many of its bytes have been written, for an upload progress
 * bar.
 */
@SuppressWarnings("deprecation")
public class AndroidMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public interface ProgressListener {
        /**
         * @param num bytes written so far
         */
        void transferred(long num);
    }

    public AndroidMultiPartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(new CountingOutputStream(outputStream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Starts at zero on each writeTo call, because each call makes a new CountingOutputStream.
         */
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Needed because FilterOutputStream's own block write passes the bytes to write(int) one
         * at a time.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The total and the callback come after the write, so a write that throws is not
            // counted.
            out.write(b, off, len);
            transferred += len;
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
