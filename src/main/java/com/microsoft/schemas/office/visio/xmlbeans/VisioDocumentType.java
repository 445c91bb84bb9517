package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface VisioDocumentType extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(VisioDocumentType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("visiodocumenttypebfcatype");

    /**
     * Both children are optional elements. Test isDocumentSettingsSet and isStyleSheetsSet before
     * reading either one.
     */
    DocumentSettings getDocumentSettings();

    boolean isDocumentSettingsSet();

    StyleSheets getStyleSheets();

    boolean isStyleSheetsSet();
}
