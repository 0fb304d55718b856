package app.media;

/**
 * Mutable holder. The constructor sets only code and label; retries starts at 0 and enabled at
 * false.
 */
public class StatusInfo {
    public int code;
    public String label;
    public int retries = 0;
    public boolean enabled = false;
    public StatusInfo(int code, String label){
        this.code = code;
        this.label = label;
    }
}
