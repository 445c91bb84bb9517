package com.microsoft.schemas.office.visio.xmlbeans;

import java.io.InputStream;

import org.apache.poi.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface MasterContentsDocument extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(MasterContentsDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("mastercontentscb9edoctype");

    PageContents getMasterContents();


    public final class Factory {
        /**
         * Parses the whole stream as this document type. Passing null options leaves the parse
         * settings to POIXMLTypeLoader, and callers cannot override them here.
         */
        public static MasterContentsDocument parse(InputStream stream) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MasterContentsDocument) POIXMLTypeLoader.parse(stream, MasterContentsDocument.type, null);
        }
    }
}
