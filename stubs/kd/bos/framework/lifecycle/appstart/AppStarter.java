/* Stand-in for the ERP platform: marks a class that is started when its application starts. */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
}
