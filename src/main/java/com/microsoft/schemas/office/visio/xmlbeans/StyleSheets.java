package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface StyleSheets extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(StyleSheets.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("stylesheetstypeb706type");

    /**
     * Every style sheet of the document, each carrying its own id from getStyleSheetId.
     */
    StyleSheet[] getStyleSheetArray();
}
