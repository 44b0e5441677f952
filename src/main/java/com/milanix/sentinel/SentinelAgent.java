/*
 * Runs as a Java agent at startup: it loads a native library picked by CPU architecture from the
 * directory given as agent arguments, installs a security manager that allows every check, then
 * starts a watcher thread. The watcher polls System.getSecurityManager every 50 ms. When it finds
 * none, it calls the native notifyExploit and puts the same manager instance back. premain must
 * run first, because the watcher needs the native library loaded and smSecurityManager set.
 */
package com.milanix.sentinel;

import java.io.FileDescriptor;
import java.lang.instrument.Instrumentation;
import java.security.Permission;

/**
 * Java agent that installs its own security manager and a watcher thread which
 * notifies native code and reinstalls the security manager whenever it has been removed.
 */
public class SentinelAgent implements Runnable {

    /**
     * Bound to the library loaded in premain; the watcher starts only after that load succeeds, so
     * calls from run have an implementation to resolve to.
     */
    public native void notifyExploit();

    /**
     * Every override, both checkPermission forms included, returns without throwing, so installing
     * this manager denies nothing. Each check funnels into reportToAgent, passing the Permission
     * when one is given and null otherwise.
     */
    protected static class MySecurityManager extends SecurityManager {
        @Override
        public void checkAccess(Thread t) {
            reportToAgent(null);
        }

        @Override
        public void checkAccess(ThreadGroup g) {
            reportToAgent(null);
        }

        @Override
        public void checkAccept(String host, int port) {
            reportToAgent(null);
        }

        @Override
        public void checkConnect(String host, int port) {
            reportToAgent(null);
        }

        @Override
        public void checkConnect(String host, int port, Object context) {
            reportToAgent(null);
        }

        @Override
        public void checkListen(int port) {
            reportToAgent(null);
        }

        @Override
        public void checkCreateClassLoader() {
            reportToAgent(null);
        }

        @Override
        public void checkDelete(String file) {
            reportToAgent(null);
        }

        @Override
        public void checkLink(String lib) {
            reportToAgent(null);
        }

        @Override
        public void checkRead(FileDescriptor fd) {
            reportToAgent(null);
        }

        @Override
        public void checkRead(String file) {
            reportToAgent(null);
        }

        @Override
        public void checkRead(String file, Object context) {
            reportToAgent(null);
        }

        @Override
        public void checkWrite(FileDescriptor fd) {
            reportToAgent(null);
        }

        @Override
        public void checkWrite(String file) {
            reportToAgent(null);
        }

        @Override
        public void checkExec(String cmd) {
            reportToAgent(null);
        }

        @Override
        public void checkExit(int status) {
            reportToAgent(null);
        }

        @Override
        public void checkPackageAccess(String pkg) {
            reportToAgent(null);
        }

        @Override
        public void checkPackageDefinition(String pkg) {
            reportToAgent(null);
        }

        @Override
        public void checkPropertiesAccess() {
            reportToAgent(null);
        }

        @Override
        public void checkPropertyAccess(String key) {
            reportToAgent(null);
        }

        @Override
        public void checkSetFactory() {
            reportToAgent(null);
        }

        @Override
        public void checkSystemClipboardAccess() {
            reportToAgent(null);
        }

        @Override
        public void checkSecurityAccess(String target) {
            reportToAgent(null);
        }

        @Override
        public void checkMemberAccess(Class<?> clazz, int which) {
            reportToAgent(null);
        }

        @Override
        public void checkPermission(Permission perm) {
            reportToAgent(perm);
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
            reportToAgent(perm);
        }

        // every check is allowed; nothing is reported here
        protected void reportToAgent(Permission perm) {
        }
    }

    protected static Thread thdExploitDetectionThread;
    /**
     * The one instance that premain installs and run reinstalls whenever it finds no manager, so
     * the same object comes back each time.
     */
    protected static MySecurityManager smSecurityManager;

    public static void premain(String agentArgs, Instrumentation inst){
        String strKernelModuleDirectory;
        try {

            // Used as a raw path prefix: the file name is appended directly, so the argument must
            // end with a path separator; a null argument becomes the text null.
            strKernelModuleDirectory = agentArgs;

            String strCPUName = System.getProperty("os.arch");

            //
            // load the JavaAgentNative lib
            //
            if (strCPUName.equals("x86") == false) {
                // Any os.arch value other than exactly x86, amd64 for example, selects the 64-bit
                // library.
                System.load(strKernelModuleDirectory + "JavaAgentNative64.dll");
            } else {
                System.load(strKernelModuleDirectory + "JavaAgentNative32.dll");
            }

            smSecurityManager = new MySecurityManager();

            try {
                // Installed before the watcher starts, so its first poll finds a manager instead
                // of reporting at once; if this throws, no watcher is started.
                System.setSecurityManager(smSecurityManager);
                // create our thread routine
                thdExploitDetectionThread = new Thread(new SentinelAgent());
                // elevate our priority to high
                thdExploitDetectionThread.setPriority(Thread.MAX_PRIORITY);
                // a daemon, so threads the program leaves behind can never keep the JVM alive
                thdExploitDetectionThread.setDaemon(true);
                // start the thread
                thdExploitDetectionThread.start();
            } catch (Exception e) {
            }
        }catch(Exception | UnsatisfiedLinkError e){
        }
    }

    public static void agentmain(String args, Instrumentation inst) throws Exception {
    }
    public void run(){
        // Counts completed 50 ms sleeps; an interrupted sleep does not advance it.
        int i=0;
        while (true) {
            SecurityManager s = System.getSecurityManager();
            if (s != null) {
                /* SecurityManager is loaded. Wait for 50ms and check again */
                try {
                    Thread.sleep(50);
                    i++;
                } catch (Exception e) {
                }
                // check thread count every 5 seconds
                if (i %100==0){
                    // With 100 sleeps of 50 ms between checks, this runs about every five seconds.
                    // activeCount estimates the threads in the current thread's group; a count of
                    // two ends the loop and the thread for good, after which removals are no
                    // longer noticed.
                    if (Thread.activeCount() == 2){
                        break;
                    }
                }
            } else {
                // This branch has no sleep, so after reinstalling, the loop polls again at once.
                try {
                    // JNI call to notify native code that the security manager was removed
                    notifyExploit();
                    // reinstall our security manager
                    System.setSecurityManager(smSecurityManager);
                } catch (Exception e) {
                }
            }
        }
    }
}
