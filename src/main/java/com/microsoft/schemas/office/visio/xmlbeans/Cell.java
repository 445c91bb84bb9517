package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Cell extends XmlObject {

    /**
     * Resolved once, when Cell loads, from the type system found through Cell's class loader.
     */
    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Cell.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("celltyped857type");

    String getName();

    String getValue();

    String getFormula();

    String getUnit();
}
