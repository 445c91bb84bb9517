package com.microsoft.schemas.office.visio.xmlbeans;

import java.io.InputStream;

import org.apache.poi.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface VisioDocument extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(VisioDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("visiodocumentd431doctype");

    VisioDocumentType getVisioDocument();


    public final class Factory {
        /**
         * Parses the root document. Settings and style sheets sit below getVisioDocument and are
         * optional there, so check their isSet flags.
         */
        public static VisioDocument parse(InputStream stream) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (VisioDocument) POIXMLTypeLoader.parse(stream, VisioDocument.type, null);
        }
    }
}
