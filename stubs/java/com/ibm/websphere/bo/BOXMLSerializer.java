/*
 * Stand-in for the WebSphere Process Server's business object XML serializer service: writes a
 * DataObject as XML through Apache Tuscany SDO.
 */
package com.ibm.websphere.bo;

import java.io.IOException;
import java.io.OutputStream;

import commonj.sdo.DataObject;
import commonj.sdo.helper.XMLHelper;

public class BOXMLSerializer {

    public void writeDataObject(DataObject obj, String uri, String name, OutputStream out) throws IOException {
        XMLHelper.INSTANCE.save(obj, uri, name, out);
    }
}
