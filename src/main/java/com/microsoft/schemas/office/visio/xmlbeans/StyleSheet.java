package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;

public interface StyleSheet extends Sheet {

    /**
     * Named apart so Sheet.type stays visible. StyleSheet.type still resolves to Sheet's type.
     */
    SchemaType styleSheetType = (SchemaType) XmlBeans.typeSystemForClassLoader(StyleSheet.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("stylesheettypeebcbtype");

    long getStyleSheetId();
}
