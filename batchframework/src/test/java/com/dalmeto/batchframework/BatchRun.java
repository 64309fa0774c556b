package com.dalmeto.batchframework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the programs in a JVM of its own, as a user does, with a settings folder first on
 * the class path. The batch keeps static state, so each run needs its own JVM.
 */
public class BatchRun {

    public final File dir;
    public int exitCode;
    public String output;
    /** How long the run goes before its stdin is written. */
    public int stdinDelaySeconds;

    /** A new working folder whose settings folder is put first on the class path. */
    public BatchRun() throws IOException {
        dir = Files.createTempDirectory("batch").toFile();
        new File(dir, "settings").mkdir();
    }

    /** Writes a file under the working folder; the lines end with a newline each. */
    public File write(String name, String... lines) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Writes settings/{name}.properties, a bundle on the run's class path. */
    public void settings(String name, String... lines) throws IOException {
        write("settings/" + name + ".properties", lines);
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the main class in the working folder, feeds it stdin, and waits at most the given seconds. */
    public BatchRun start(String mainClass, String stdin, int seconds, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File(dir, "settings").getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = copy(process.getInputStream(), out);
        OutputStream in = process.getOutputStream();
        if (stdin != null) {
            Thread.sleep(stdinDelaySeconds * 1000L);
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
            in.flush();
        } else {
            in.close();
        }
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            reader.join();
            throw new AssertionError("no end within " + seconds + " s:\n" + out);
        }
        reader.join();
        exitCode = process.exitValue();
        output = out.toString("UTF-8");
        return this;
    }

    public BatchRun batch(String... args) throws Exception {
        return start(BatchController.class.getName(), null, 120, args);
    }

    private static Thread copy(final InputStream from, final OutputStream to) {
        Thread t = new Thread() {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = from.read(buffer)) > 0;) {
                        to.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // the process ended
                }
            }
        };
        t.start();
        return t;
    }
}
