/*
 * Stand-in for jManage's org.jmanage.core.services.MBeanService (a modified jManage that no
 * registry serves): only the members the PMM code calls, without checked exceptions.
 */
package org.jmanage.core.services;

import java.util.List;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

public interface MBeanService {

	List queryMBeans(ServiceContext context, String objectPattern);

	Set<ObjectName> queryNames(ServiceContext context, String objectPattern);

	MBeanInfo getMBeanInfo2(ServiceContext context, ObjectName name);

	Object getAttribute(ServiceContext context, ObjectName name, String attributeName);
}
