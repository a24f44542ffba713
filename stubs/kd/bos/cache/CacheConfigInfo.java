/* Stand-in for the ERP platform: the settings a local memory cache is created with. */
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxMemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
