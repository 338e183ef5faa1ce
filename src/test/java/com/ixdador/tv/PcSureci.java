/*
 * Runs the program in stubs/Bilgisayar.java as a child JVM on PORT, so tests can play the PC side
 * and see its connections. It feeds lines to the child's standard input and collects what the
 * child prints. The constructor returns only after the child has printed its first line; close
 * ends the child's input so it exits.
 */
package com.ixdador.tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** stubs/Bilgisayar.java, the PC's stand-in, run as a process in this test JVM's namespace. */
final class PcSureci implements AutoCloseable {
    static final int PORT = 9100;
    /** Where the app finds it. */
    static final String ADRES = "10.77.0.1:" + PORT;
    /** What the stand-in printed, a line each. */
    final List<String> cikti = new CopyOnWriteArrayList<>();
    private final Process p;
    private final Writer girdi;

    PcSureci(String... wav) throws Exception {
        // The source file runs on the launcher of the current JVM, by a path relative to the
        // working directory. Extra arguments follow the port, and the child takes a non-numeric
        // one as the WAV path.
        List<String> komut = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/Bilgisayar.java", String.valueOf(PORT)));
        komut.addAll(List.of(wav));
        // Errors are merged into the output, so a failed start shows up in the exception message.
        p = new ProcessBuilder(komut).redirectErrorStream(true).start();
        girdi = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // A daemon thread drains the output, so the child never blocks on a full pipe and the
        // thread never holds up the JVM's exit.
        Thread t = new Thread(() -> {
            try { for (String s; (s = r.readLine()) != null; ) cikti.add(s); } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
        // Waits up to 20 s for the first line, which the child prints after binding its sockets;
        // if the child dies first, this fails at once.
        for (long son = System.currentTimeMillis() + 20000; cikti.isEmpty(); Thread.sleep(20))
            if (System.currentTimeMillis() > son || !p.isAlive()) throw new IllegalStateException("stand-in: " + cikti);
    }

    /** One line typed into the stand-in. */
    void yolla(String satir) throws Exception {
        girdi.write(satir + "\n");
        girdi.flush();
    }

    /** Ends its input: the stand-in goes away. */
    @Override public void close() throws Exception {
        girdi.close();
        // Closing stdin ends the child's read loop so it exits; after 5 s it is killed.
        if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
    }

    /** A WAV file of PCM16 at the given rate and channels, holding the given data. */
    static File wav(int hiz, int kanal, byte[] pcm) throws Exception {
        // A 44-byte header comes before the data. For 8000 Hz and 2 channels the byte rate is
        // 32000 and the block align is 4, and the RIFF size is 36 plus the data length.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
         .putInt(16).putShort((short) 1).putShort((short) kanal).putInt(hiz).putInt(hiz * kanal * 2)
         .putShort((short) (kanal * 2)).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        File f = File.createTempFile("ses", ".wav");
        f.deleteOnExit();
        Files.write(f.toPath(), b.array());
        return f;
    }
}
