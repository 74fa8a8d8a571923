/*
 * Stand-in for the WebSphere Process Server's ServiceManager, which is not here: only the members
 * BeanUtil calls. As the server does for a module's schemas, it defines every XML Schema (.xsd)
 * in the class path's folders; its services hand the DataObject work to Apache Tuscany SDO.
 */
package com.ibm.websphere.sca;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import com.ibm.websphere.bo.BOFactory;
import com.ibm.websphere.bo.BOXMLSerializer;

import commonj.sdo.helper.XSDHelper;

public class ServiceManager {

    public static final ServiceManager INSTANCE = new ServiceManager();

    protected ServiceManager() {
        try {
            for (URL u : Collections.list(ServiceManager.class.getClassLoader().getResources(""))) {
                if ("file".equals(u.getProtocol())) define(new File(u.toURI()));
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    protected static void define(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) define(c);
        } else if (f.getName().endsWith(".xsd")) {
            try (InputStream in = new FileInputStream(f)) {
                XSDHelper.INSTANCE.define(in, f.toURI().toString());
            }
        }
    }

    public Object locateService(String name) {
        if ("com/ibm/websphere/bo/BOFactory".equals(name)) return new BOFactory();
        if ("com/ibm/websphere/bo/BOXMLSerializer".equals(name)) return new BOXMLSerializer();
        return null;
    }
}
