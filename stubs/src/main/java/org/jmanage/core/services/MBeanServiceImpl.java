/*
 * Stand-in for jManage's MBean service (a modified jManage that no registry serves): answers from
 * the JSR-160 connection of the ServiceContextImpl it is given.
 */
package org.jmanage.core.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

class MBeanServiceImpl implements MBeanService {

	public List queryMBeans(ServiceContext context, String objectPattern) {
		return new ArrayList<ObjectName>(queryNames(context, objectPattern));
	}

	public Set<ObjectName> queryNames(ServiceContext context, String objectPattern) {
		try {
			return ((ServiceContextImpl) context).getConnection().queryNames(new ObjectName(objectPattern), null);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("queryNames(" + objectPattern + "): " + e, e);
		}
	}

	public MBeanInfo getMBeanInfo2(ServiceContext context, ObjectName name) {
		try {
			return ((ServiceContextImpl) context).getConnection().getMBeanInfo(name);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("getMBeanInfo(" + name + "): " + e, e);
		}
	}

	public Object getAttribute(ServiceContext context, ObjectName name, String attributeName) {
		try {
			return ((ServiceContextImpl) context).getConnection().getAttribute(name, attributeName);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("getAttribute(" + name + ", " + attributeName + "): " + e, e);
		}
	}
}
