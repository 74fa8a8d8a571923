/*
 * Stand-in for the WebSphere Process Server's business object factory service: creates
 * DataObjects of the defined types through Apache Tuscany SDO.
 */
package com.ibm.websphere.bo;

import commonj.sdo.DataObject;
import commonj.sdo.Type;
import commonj.sdo.helper.DataFactory;

public class BOFactory {

    public DataObject create(String uri, String name) {
        return DataFactory.INSTANCE.create(uri, name);
    }

    public DataObject createByType(Type type) {
        return DataFactory.INSTANCE.create(type);
    }
}
