package com.microsoft.schemas.office.visio.xmlbeans;

import java.io.InputStream;

import org.apache.poi.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface PagesDocument extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(PagesDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("pages52f4doctype");

    Pages getPages();


    public final class Factory {
        /**
         * Entry point for the page list. A Page holds only a sheet and a relationship, and its
         * shapes come from a separately parsed PageContentsDocument.
         */
        public static PagesDocument parse(InputStream stream) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (PagesDocument) POIXMLTypeLoader.parse(stream, PagesDocument.type, null);
        }
    }
}
