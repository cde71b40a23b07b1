/*
 * Fixed-size executor sized from the CPU count, whose workers can be held before each task by a
 * pause flag. The size is computed once at class load from the cpuN entries under the sysfs CPU
 * directory, or else from the JVM's processor count. create() uses that size and createSingle()
 * uses one thread.
 */
package app.threading;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class CpuThreadPool extends ThreadPoolExecutor {

    private static final int corePoolSize = computePoolSize();

    /**
     * While true, each worker about to start a task waits on resumed inside beforeExecute.
     */
    private boolean paused;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition resumed = pauseLock.newCondition();

    private CpuThreadPool(int corePoolSize,
                         int maximumPoolSize) {
        // Core equals maximum, so the thread count is fixed; with all threads busy and 100 tasks
        // queued, further submissions are rejected.
        super(corePoolSize, maximumPoolSize, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(100));
    }

    // Two threads per CPU core plus one, or a single thread if the core count is unknown
    private static int computePoolSize() {
        // matches() needs the whole name, so cpu0 counts and cpufreq does not.
        int count = countMatchingEntries("/sys/devices/system/cpu/", "cpu[0-9]+");

        if (count <= 0) {
            // determine using information returned by the JRE
            count = Runtime.getRuntime().availableProcessors();
        }

        // Four counted cores give 1 + 4 * 2 = 9 threads.
        return count > 0 ? 1 + (count * 2) : 1;
    }

    private static int countMatchingEntries(@NonNull String path, @NonNull String regex) {
        final Pattern pattern = Pattern.compile(regex);  // patten to check for names

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return pattern.matcher(file.getName()).matches();  // returns whether pattern matches filename of file
            }
        };

        int count = 0;

        try {
            File dir = new File(path);
            // Null when the path is not a readable directory, leaving 0 so the caller falls back.
            File[] files = dir.listFiles(filter);
            if (files != null) {
                count = files.length;
            }
        } catch (SecurityException ignored) {
        }

        return count;
    }

    public static CpuThreadPool create() {
        return new CpuThreadPool(corePoolSize, corePoolSize);
    }

    public static CpuThreadPool createSingle() {
        return new CpuThreadPool(1, 1);
    }

    @Override
    protected void beforeExecute(@NonNull Thread t, @NonNull Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            while (paused) resumed.await();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and returns, so the task still runs.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }


}
