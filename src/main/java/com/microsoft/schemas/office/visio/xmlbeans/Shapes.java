package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface Shapes extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Shapes.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("shapestypef507type");

    /**
     * Only the shapes at this level; nested ones sit under each ShapeSheet's getShapes.
     */
    ShapeSheet[] getShapeArray();
}
