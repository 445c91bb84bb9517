package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;

public interface ShapeSheet extends Sheet {

    SchemaType shapeSheetType = (SchemaType) XmlBeans.typeSystemForClassLoader(ShapeSheet.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("shapesheettype59bbtype");

    Text getText();

    /**
     * Shapes nest, because a shape may hold its own Shapes list. Walking a page therefore needs
     * recursion to reach every shape.
     */
    Shapes getShapes();

    boolean isShapeDel();

    long getShapeIX();

    boolean isShapeLocked();

    boolean isShapeHidden();

    long getShapeId();

    boolean isDeleted();

    String getName();

    long getNameId();

    boolean isUniversal();

    String getUnit();
}
