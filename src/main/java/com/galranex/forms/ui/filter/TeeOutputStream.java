/*
 * Sends every byte written to it first to the main stream and then, when one was given, to the
 * copy stream. Before the first byte, a preWrite hook runs once on the copy stream.
 */
package com.galranex.forms.ui.filter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/*
 * OutputStream which can simultaneously send content to two different output streams.
 */
public class TeeOutputStream extends ServletOutputStream {

    private OutputStream out;
    private OutputStream copy;
    private boolean started;

    public TeeOutputStream(OutputStream out, OutputStream copy) {
        this.out = out;
        this.copy = copy;
    }

    @Override
    public void write(byte[] bytes, int start, int end) throws IOException {
        // The third argument is passed to both streams as the length, as in
        // OutputStream.write(byte[], int, int).
        writeDebugHeader();
        out.write(bytes, start, end);
        if (copy != null) {
            copy.write(bytes, start, end);
        }
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        writeDebugHeader();
        out.write(bytes);
        if (copy != null) {
            copy.write(bytes);
        }
    }

    @Override
    public void write(int i) throws IOException {
        writeDebugHeader();
        out.write(i);
        if (copy != null) {
            copy.write(i);
        }
    }

    private void writeDebugHeader() throws IOException {
        if (!started) {
            started = true;
            // Runs once, on the first write of any form. The copy stream may be null here, so an
            // override must accept null.
            preWrite(copy);
        }
    }

    protected void preWrite(OutputStream os) throws IOException {
    }

    /**
     * The stream reports itself always ready and does not support a write listener, so it only
     * serves blocking writes.
     */
    public boolean isReady() {
        return true;
    }

    public void setWriteListener(WriteListener writeListener) {
        throw new UnsupportedOperationException();
    }

}
