package com.microsoft.schemas.office.visio.xmlbeans;

import java.io.InputStream;

import org.apache.poi.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface MastersDocument extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(MastersDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("masters0341doctype");

    Masters getMasters();


    public final class Factory {
        /**
         * Same contract as the other document factories: null options defer to POIXMLTypeLoader,
         * and the result is cast to this interface.
         */
        public static MastersDocument parse(InputStream stream) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MastersDocument) POIXMLTypeLoader.parse(stream, MastersDocument.type, null);
        }
    }
}
