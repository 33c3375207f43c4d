/*
 * Works out the expected table classes without the tool by scanning the source text for the
 * annotation. It then builds a scratch working directory, runs the tool in a child JVM, and
 * compares the written dataClass lines with that scanned set.
 */
package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * DatabaseConfigUtil, run as the README runs it (its own JVM, working directory
 * src/main), writes res/raw/ormlite_config.txt with every @DatabaseTable class. Here it runs in a
 * copy of src/main (the sources linked, an empty res/raw), so the checkout is left as it was.
 */
public class DatabaseConfigUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheConfigOfEveryAnnotatedTableIntoResRaw() throws Exception {
        // Resolved against the test's working directory, which therefore has to be the module
        // root.
        Path sources = Paths.get("src/main/java").toAbsolutePath();
        Set<String> tables = new TreeSet<>();
        try (Stream<Path> files = Files.walk(sources)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                // A plain text match: only files containing the annotation followed by an opening
                // parenthesis count.
                if (Files.readString(f).contains("@DatabaseTable(")) {
                    String name = sources.relativize(f).toString();
                    // Drops ".java" and turns separators into dots, so com/obdaro/x/Item.java
                    // gives com.obdaro.x.Item.
                    tables.add(name.substring(0, name.length() - 5).replace(File.separatorChar, '.'));
                }
            }
        }
        File main = tmp.getRoot();
        // The link lets the child find java/ under its working directory without copying sources;
        // the filesystem must support symbolic links.
        Files.createSymbolicLink(main.toPath().resolve("java"), sources);
        File raw = new File(main, "res/raw");
        // mkdirs returns true only when it creates the directory, which confirms the output starts
        // from an empty res/raw.
        assertTrue(raw.mkdirs());

        // Same java binary and class path as the test JVM, so the tool sees the same compiled
        // classes.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), DatabaseConfigUtil.class.getName())
                .directory(main).redirectErrorStream(true).start();
        // Reading all output before waiting keeps a child that fills the pipe from blocking.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        // The child's output is the failure message, so a non-zero exit shows the tool's log.
        assertEquals(out, 0, p.exitValue());

        List<String> config = Files.readAllLines(new File(raw, "ormlite_config.txt").toPath());
        Set<String> written = new TreeSet<>();
        for (String line : config) {
            if (line.startsWith("dataClass=")) {
                written.add(line.substring("dataClass=".length()));
            }
        }
        // Pinning the count at 7 makes a scan that finds nothing fail, rather than two empty sets
        // comparing equal.
        assertEquals(7, tables.size());
        assertEquals(tables, written);
    }
}
