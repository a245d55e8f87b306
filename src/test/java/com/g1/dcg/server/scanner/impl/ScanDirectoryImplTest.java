/*
 * Checks a directory scanner built by ScanDirectoryFactoryImpl with two deployers and a 50 ms
 * interval. A new entry goes to the first deployer that accepts it, a changed file is undeployed
 * and deployed again, and a deleted entry is undeployed. Deployer calls are collected in one
 * synchronized list, which await polls and compares without regard to order.
 */
package com.g1.dcg.server.scanner.impl;

import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.scanner.ScanDirectory;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScanDirectoryImplTest {

    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** The first accepting deployer takes an entry; a change redeploys it; a removal undeploys it there. */
    @Test
    void handsEntriesToTheFirstAcceptingDeployer() throws Exception {
        File dir = new File("target/scanDirectoryImplTest");
        // Removes what an earlier run left behind, so only the files written here are seen.
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
        ScanDirectoryFactoryImpl factory = new ScanDirectoryFactoryImpl();
        // A accepts names ending in .a; B's empty suffix accepts every URL, because any string
        // ends with "". So x.a goes to A, which comes first, and the folder y.b goes to B.
        factory.setDeployers(Arrays.asList(deployer("A", ".a"), deployer("B", "")));
        factory.setInterval(50);
        ScanDirectory scanner = factory.createScanDirectory(dir);
        scanner.start();
        try {
            File a = new File(dir, "x.a");
            write(a, new byte[] {1});
            await(Arrays.asList("A deploy x.a"));
            File b = new File(dir, "y.b");
            Files.createDirectory(b.toPath());
            await(Arrays.asList("A deploy x.a", "B deploy y.b"));
            // Cleared so that the next await counts only the change and the deletion.
            calls.clear();
            write(a, new byte[] {1, 2});
            Files.delete(b.toPath());
            await(Arrays.asList("A deploy x.a", "A undeploy x.a", "B undeploy y.b"));
            // await sorts before comparing, so the order of undeploy before deploy for the change
            // is checked here against the list's own order.
            assertTrue(calls.indexOf("A undeploy x.a") < calls.indexOf("A deploy x.a"), calls.toString());
            Files.delete(a.toPath());
        } finally {
            scanner.stop();
        }
    }

    /** Whole at once, as a copy into a scanned folder should be: the scanner never sees it half written. */
    private static void write(File file, byte[] bytes) throws Exception {
        // The temporary file sits in the scanned folder's parent: outside the scan, but on the
        // same file store, which ATOMIC_MOVE needs.
        File part = new File(file.getParentFile().getParentFile(), file.getName() + ".part");
        Files.write(part.toPath(), bytes);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private Deployer deployer(String name, String suffix) {
        return new Deployer() {
            public boolean accepts(URL url) {
                return url.getFile().endsWith(suffix);
            }

            public void deploy(URL url) {
                // Records the deployer and the URL's file name, for example A deploy x.a.
                calls.add(name + " deploy " + new File(url.getFile()).getName());
            }

            public void undeploy(URL url) {
                calls.add(name + " undeploy " + new File(url.getFile()).getName());
            }
        };
    }

    private void await(List<String> expected) throws InterruptedException {
        // Waits up to 100 × 50 ms = 5 s for enough calls, then 200 ms more so that any extra calls
        // still show up and fail the comparison.
        for (int i = 0; i < 100 && calls.size() < expected.size(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        List<String> sorted = new ArrayList<>(calls);
        Collections.sort(sorted);
        List<String> want = new ArrayList<>(expected);
        Collections.sort(want);
        assertEquals(want, sorted);
    }
}
