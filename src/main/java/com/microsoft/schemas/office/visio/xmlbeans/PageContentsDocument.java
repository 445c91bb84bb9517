package com.microsoft.schemas.office.visio.xmlbeans;

import java.io.InputStream;

import org.apache.poi.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface PageContentsDocument extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(PageContentsDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("pagecontentsfc8bdoctype");

    PageContents getPageContents();


    public final class Factory {
        /**
         * Reads one page's contents. MasterContentsDocument returns the same PageContents type, so
         * code walking shapes and connects serves both.
         */
        public static PageContentsDocument parse(InputStream stream) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (PageContentsDocument) POIXMLTypeLoader.parse(stream, PageContentsDocument.type, null);
        }
    }
}
