package com.zalvalio.uhplugin.netprint;

import com.mividex.yunbox.BytesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * One TCP connection to an ESC/POS network printer.
 */
public class Pos {
    private final Socket socket;
    private final OutputStream out;
    private final String encoding;

    public Pos(String ip, int port, String encoding) throws UnknownHostException, IOException {
        // Connects in the constructor, so an unknown host or a refused port throws here, before
        // any write.
        this.socket = new Socket(ip, port);
        this.out = socket.getOutputStream();
        this.encoding = encoding;
    }

    /** Writes the bytes that the hex string stands for; null or empty writes nothing. */
    public void hexPush(String hex) throws IOException {
        byte[] data = BytesUtil.hexStringToBytes(hex);
        if (data != null) {
            out.write(data);
        }
        // Flushes even when nothing was written.
        out.flush();
    }

    /** Prints a short fixed test line. */
    public void pushTestLine() throws IOException {
        // ESC @ resets the printer before the line.
        out.write(new byte[]{0x1B, 0x40});
        // An unknown encoding name throws here, as an IOException.
        out.write("Printer test\n".getBytes(encoding));
        out.flush();
    }

    public void feedAndCut() throws IOException {
        // GS V with m 66 and n 0: feed to the cut position, then cut.
        out.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
        out.flush();
    }

    public void closeIOAndSocket() throws IOException {
        out.close();
        socket.close();
    }
}
