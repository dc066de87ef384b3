package com.zentera.pmm.jmxpm.tree.mock;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jmanage.core.data.AttributeListData;
import org.jmanage.core.data.MBeanData;
import org.jmanage.core.data.OperationResultData;
import org.jmanage.core.management.ObjectAttribute;
import org.jmanage.core.management.ObjectAttributeInfo;
import org.jmanage.core.management.ObjectInfo;
import org.jmanage.core.management.ObjectNotificationInfo;
import org.jmanage.core.management.ObjectOperationInfo;
import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;
import org.jmanage.core.services.ServiceException;

public class MBeanServiceMock implements MBeanService {

	@Override
	public Set queryNames(ServiceContext serviceContext, String appName) {
		// Raw HashSet matching the raw Set in the interface signature; the three names are
		// distinct, so the set holds three entries whenever every constructor succeeds.
		Set collection = new HashSet<>();
		try {
			// Each ObjectName constructor can throw; if one does, the names after it are not
			// added, and the partly filled set is still returned once the stack trace is printed.
			collection.add(new ObjectName("somedomain:name=A,type=someType,server=server1"));
			// Unlike the other two, this name sits in mydomain and carries a me key instead of a
			// type key.
			collection.add(new ObjectName("mydomain:name=B,me=u,server=server1"));
			collection.add(new ObjectName("somedomain:name=B,type=otherType,server=server1"));
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return collection;
	}

	@Override
	public MBeanInfo getMBeanInfo2(ServiceContext serviceContext, ObjectName name) throws ServiceException {
		// MBeanInfo accepts the four null arrays and treats them as empty, so the result reports
		// no attributes, constructors, operations or notifications.
		return new MBeanInfo("myclass", "mydesc", null, null, null, null);
	}

	@Override
	public ObjectAttribute getObjectAttribute(ServiceContext serviceContext, String attrName) throws ServiceException {
		// This and the following stubs return null rather than throwing, so a caller must
		// null-check the result before using it.
		return null;
	}

	@Override
	public ObjectOperationInfo getOperationInfo(ServiceContext serviceContext, String operationName,
			String[] operationSignature) throws ServiceException {
		return null;
	}

	@Override
	public Object getAttribute(ServiceContext serviceContext, ObjectName mbeanName, String attrName) {
		return null;
	}

	@Override
	public OperationResultData[] invoke(ServiceContext serviceContext, String fullOperationName, String[] arguments)
			throws ServiceException {
		// All three invoke overloads return null instead of an empty OperationResultData array.
		return null;
	}

	@Override
	public OperationResultData[] invoke(ServiceContext serviceContext, String operationName, String[] arguments,
			String[] signature) throws ServiceException {
		return null;
	}

	@Override
	public OperationResultData[] invoke(ServiceContext serviceContext,
			org.jmanage.core.management.ObjectName mbeanName, String operationName,
			String[] arguments, String[] signature) throws ServiceException {
		return null;
	}

	@Override
	public List<MBeanData> queryMBeans(ServiceContext serviceContext, String objectPatternStr) throws ServiceException {
		// Returns null, not an empty list, even though queryNames above does return names.
		return null;
	}

	@Override
	public Map queryMBeansOutputMap(ServiceContext serviceContext, String objectPatternStr, String[] attributes,
			String cluster) {
		return null;
	}

	@Override
	public Map<String, ObjectNotificationInfo[]> queryMBeansWithNotifications(ServiceContext serviceContext)
			throws ServiceException {
		return null;
	}

	@Override
	public AttributeListData[] setAttributes(ServiceContext serviceContext, String[][] attrNameValues)
			throws ServiceException {
		return null;
	}

	@Override
	public AttributeListData[] setAttributes(ServiceContext serviceContext, Map attrtibutes) throws ServiceException {
		return null;
	}

	@Override
	public AttributeListData[] getAttributes(ServiceContext serviceContext) throws ServiceException {
		return null;
	}

	@Override
	public AttributeListData[] getAttributes(ServiceContext serviceContext, String[] attributeNames,
			boolean handleCluster) throws ServiceException {
		return null;
	}

	@Override
	public ObjectInfo getMBeanInfo(ServiceContext serviceContext) throws ServiceException {
		return null;
	}

	@Override
	public List filterAttributes(ServiceContext serviceContext, org.jmanage.core.management.ObjectName mbeanName,
			ObjectAttributeInfo[] allAttrInfo, String[] attributeNames) throws ServiceException {
		return null;
	}

	@Override
	public String getAttributeDataType(ServiceContext serviceContext, String attributeName, String mbeanName)
			throws ServiceException {
		return null;
	}

}
