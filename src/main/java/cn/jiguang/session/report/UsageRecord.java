/*
 * Holds one page name with the whole seconds spent on it, as serialized into the cached report.
 */
package cn.jiguang.session.report;

public final class UsageRecord {
    public String pageName;
    public long durationSeconds;

    public UsageRecord(String pageName, long durationSeconds) {
        this.pageName = pageName;
        this.durationSeconds = durationSeconds;
    }
}
