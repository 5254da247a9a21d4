/*
 * Stand-in for the host application server's journal store (jeus.store.journal): its settings.
 * The initial log file count and the waiting thread count are kept but not used by this small
 * journal (it neither pre-allocates files nor groups commits).
 */
package jeus.store.journal;

import java.util.Properties;

public class JournalStoreConfig {
    private final String baseDir;
    private int initialLogFileCount = 2;
    private int maxLogFileCount = 10;
    private long logFileSize = 16L * 1024 * 1024;
    private int maxWaitingThreadCount = 20;
    private final Properties properties = new Properties();

    public JournalStoreConfig(String baseDir) {
        this.baseDir = baseDir;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public int getInitialLogFileCount() {
        return initialLogFileCount;
    }

    public void setInitialLogFileCount(int initialLogFileCount) {
        this.initialLogFileCount = initialLogFileCount;
    }

    public int getMaxLogFileCount() {
        return maxLogFileCount;
    }

    public void setMaxLogFileCount(int maxLogFileCount) {
        this.maxLogFileCount = maxLogFileCount;
    }

    public long getLogFileSize() {
        return logFileSize;
    }

    public void setLogFileSize(long logFileSize) {
        this.logFileSize = logFileSize;
    }

    public int getMaxWaitingThreadCount() {
        return maxWaitingThreadCount;
    }

    public void setMaxWaitingThreadCount(int maxWaitingThreadCount) {
        this.maxWaitingThreadCount = maxWaitingThreadCount;
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
        if ("jeus.store.journal.max-waiting-thread-count".equals(key.trim())) {
            maxWaitingThreadCount = Integer.parseInt(value.trim());
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
