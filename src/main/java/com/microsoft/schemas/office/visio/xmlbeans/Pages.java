package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Pages extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Pages.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("pagestypef2e7type");

    /**
     * Each Page keeps its id and name as attributes, and its contents are parsed separately.
     */
    Page[] getPageArray();
}
