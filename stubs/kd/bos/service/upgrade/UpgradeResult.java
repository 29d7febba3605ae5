// Stand-in for the host platform: the outcome of an upgrade script, with its log.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private final StringBuilder log = new StringBuilder();

    /** Adds a line to the log. */
    public void setLog(String line) {
        log.append(line).append('\n');
    }

    /** The log, a line per setLog. */
    @Override
    public String toString() {
        return log.toString();
    }
}
