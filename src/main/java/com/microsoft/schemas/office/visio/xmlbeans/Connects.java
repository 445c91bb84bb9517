package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Connects extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Connects.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("connectstype8750type");

    /**
     * Each element links two sheets by their ids; see getFromSheet and getToSheet.
     */
    Connect[] getConnectArray();
}
