/*
 * Standard MBean interface; the platform MBean server needs its name to be the implementing class
 * name plus MBean.
 */
package de.dfki.catwiesel.synchronizer;

public interface DataSynchronizationServerMBean {

	public String showStatistics();

}
