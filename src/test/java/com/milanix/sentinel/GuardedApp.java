package com.milanix.sentinel;

import java.io.File;

/**
 * Small program that the tests start under the agent. With "daemon" it leaves a daemon thread
 * running; with any other argument it removes the security manager and waits for the watcher to
 * put the same one back.
 */
public class GuardedApp {

    public static void main(String[] args) throws Exception {
        SecurityManager smInstalled = System.getSecurityManager();
        System.out.println("manager: " + (smInstalled == null ? null : smInstalled.getClass().getName()));

        // things a manager could refuse
        File fileTemp = File.createTempFile("guarded", ".tmp");
        // Prints true only if the file could be both created and deleted.
        System.out.println("used: " + fileTemp.delete() + " " + System.getProperty("java.version"));

        if (args.length > 0 && args[0].equals("daemon")) {
            // a daemon thread still running when main returns
            Thread thdLeft = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                }
            });
            // Must be set before start(); a non-daemon thread here would keep the JVM alive after
            // main returns.
            thdLeft.setDaemon(true);
            thdLeft.start();
        } else if (args.length > 0) {
            System.setSecurityManager(null);
            // Waits at most 40 x 50 ms = 2 s; the identity check counts only the instance that was
            // removed, not any other manager.
            for (int i = 0; i < 40 && System.getSecurityManager() != smInstalled; i++) {
                Thread.sleep(50);
            }
            System.out.println("restored: " + (System.getSecurityManager() == smInstalled));
        }
    }
}
