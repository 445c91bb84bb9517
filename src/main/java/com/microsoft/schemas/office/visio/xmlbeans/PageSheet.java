package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;

public interface PageSheet extends Sheet {

    /**
     * Named apart so Sheet.type is not hidden. PageSheet.type still means Sheet's type.
     */
    SchemaType pageSheetType = (SchemaType) XmlBeans.typeSystemForClassLoader(PageSheet.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("pagesheettype679btype");
}
