// Plain stand-in for the serial port library (android_serialport_api): opens the device path as a file, so a FIFO or a file can play the scale.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Baud rate and flags mean nothing for a file and are ignored. Opened read-write, so a FIFO
 * opens without waiting for the other end. Like a port, reading never ends: at the end of the
 * data it waits for more, until the port is closed.
 */
public class SerialPort {
    private final RandomAccessFile file;
    private final InputStream in;
    private final OutputStream out;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        if (!device.exists()) {
            throw new FileNotFoundException(device.getPath());
        }
        file = new RandomAccessFile(device, "rw");
        FileInputStream src = new FileInputStream(file.getFD());
        in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                read(one, 0, 1);
                return one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n;
                while ((n = src.read(b, off, len)) == -1) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return n;
            }
        };
        out = new FileOutputStream(file.getFD());
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
            // Nothing more can be done for a port that fails to close.
        }
    }
}
