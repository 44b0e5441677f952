/*
 * Integration tests start GuardedApp in a separate JVM with the packaged agent jar, passing a
 * native-library directory as the agent argument. They capture the child's stdout and stderr in
 * temporary files and check its exit code and printed lines. runGuarded stores both outputs in
 * fields that each test reads after the call. The Java home, jar path and native directory come
 * from system properties.
 */
package com.milanix.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts GuardedApp in a child JVM with the packaged jar as its -javaagent.
 */
public class SentinelAgentIT {

    @Rule
    public TemporaryFolder tmpFolder = new TemporaryFolder();

    /**
     * Set by each runGuarded call and read by the test afterwards, so they always hold the latest
     * run's output.
     */
    private String strOut;
    private String strErr;

    // runs GuardedApp under the agent and returns its exit code; the JVM must exit by itself
    private int runGuarded(String strNativeDirectory, String... args) throws Exception {
        File fileOut = tmpFolder.newFile();
        File fileErr = tmpFolder.newFile();
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + System.getProperty("agent.jar") + "=" + strNativeDirectory,
                "-cp", "target/test-classes", GuardedApp.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process proc = new ProcessBuilder(cmd).redirectOutput(fileOut).redirectError(fileErr).start();
        // Closing stdin lets the child see end of input at once.
        proc.getOutputStream().close();
        boolean bExited = proc.waitFor(30, TimeUnit.SECONDS);
        // Kills a child that is still hanging after the timeout, so its output files can be read
        // and no process is left behind; it has no effect once the child has exited.
        proc.destroyForcibly();
        strOut = new String(Files.readAllBytes(fileOut.toPath()));
        strErr = new String(Files.readAllBytes(fileErr.toPath()));
        // Checked only after both outputs are read, so a failure message shows what the child
        // printed.
        assertTrue("JVM did not exit by itself:\n" + strOut + strErr, bExited);
        return proc.exitValue();
    }

    @Test
    public void startInstallsManagerThatAllowsEverythingAndLetsJvmExit() throws Exception {
        assertEquals(strErr, 0, runGuarded(System.getProperty("native.dir")));
        assertTrue(strOut, strOut.contains("manager: " + SentinelAgent.MySecurityManager.class.getName()));
        assertTrue(strOut, strOut.contains("used: true " + System.getProperty("java.version")));
    }

    @Test
    public void removedManagerIsPutBackAndNativeSideNotified() throws Exception {
        assertEquals(strErr, 0, runGuarded(System.getProperty("native.dir"), "remove"));
        assertTrue(strOut, strOut.contains("restored: true"));
        // The native side reports the removal on stderr.
        assertTrue(strErr, strErr.contains("JavaAgentNative stand-in: the security manager was removed"));
    }

    @Test
    public void daemonThreadLeftByProgramDoesNotKeepJvmAlive() throws Exception {
        assertEquals(strErr, 0, runGuarded(System.getProperty("native.dir"), "daemon"));
    }

    @Test
    public void libraryThatCannotBeLoadedLeavesProgramRunningUnguarded() throws Exception {
        // A fresh empty folder holds no library, so loading fails and the program runs with no
        // manager installed.
        assertEquals(strErr, 0, runGuarded(tmpFolder.newFolder().getAbsolutePath() + "/"));
        assertTrue(strOut, strOut.contains("manager: null"));
    }
}
