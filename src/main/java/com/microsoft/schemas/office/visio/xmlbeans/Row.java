package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Row extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Row.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("rowtype03d1type");

    /**
     * Cells in a row come from here, while Section also exposes cells outside any row.
     */
    Cell[] getCellArray();

    long getIX();

    String getN();

    boolean isDel();

    boolean isLocked();
}
