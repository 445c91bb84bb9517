package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Page extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Page.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("pagetype2fcatype");

    PageSheet getPageSheet();

    /**
     * Background pages share this element type with foreground pages, and this flag marks them.
     */
    boolean isBackground();

    Relationship getRel();

    long getId();

    String getName();
}
