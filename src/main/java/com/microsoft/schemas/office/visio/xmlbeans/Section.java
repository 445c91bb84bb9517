package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Section extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Section.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("sectiontype30a6type");

    /**
     * Row i is the same element at getRowArray()[i], so keep i below that array's length.
     */
    Row getRow(int i);

    Cell[] getCellArray();

    Row[] getRowArray();

    String getName();

    long getIX();
}
