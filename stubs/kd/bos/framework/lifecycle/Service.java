/* Stand-in for the ERP platform: a service with a name that can be started and stopped. */
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
