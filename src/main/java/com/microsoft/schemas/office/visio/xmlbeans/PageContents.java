package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface PageContents extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(PageContents.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("pagecontentstypea5d0type");

    /**
     * Shapes and connects are both optional. Check the matching isSet flag before relying on
     * either getter.
     */
    Shapes getShapes();

    boolean isShapesSet();

    Connects getConnects();

    boolean isConnectsSet();
}
