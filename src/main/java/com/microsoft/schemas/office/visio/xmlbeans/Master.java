package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Master extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Master.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("mastertype2d97type");

    /**
     * Masters carry their own page sheet, the same Sheet subtype a Page uses, with cells and
     * sections.
     */
    PageSheet getPageSheet();

    boolean isMatchByName();

    Relationship getRel();

    long getId();

    String getName();
}
