package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Connect extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Connect.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("connecttypeea41type");

    long getFromSheet();

    String getFromCell();

    int getFromPart();

    /**
     * getFromPart returns a primitive, so only this flag tells an absent attribute from a stored
     * value.
     */
    boolean isFromPartSet();

    long getToSheet();

    String getToCell();

    int getToPart();

    boolean isToPartSet();
}
