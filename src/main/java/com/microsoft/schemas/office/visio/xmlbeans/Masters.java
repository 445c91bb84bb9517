package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Masters extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Masters.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("masterstypeaebatype");

    /**
     * One element per master entry, each identified by getId and getName.
     */
    Master[] getMasterArray();
}
