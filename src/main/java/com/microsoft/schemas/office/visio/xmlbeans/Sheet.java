package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Base for page, shape and style sheets. Cells hang off the sheet directly or are grouped into
 * sections.
 */
public interface Sheet extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Sheet.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("sheettype25actype");

    Cell[] getCellArray();

    Section[] getSectionArray();

    long getIX();

    boolean isDel();

    long getId();

    boolean isHidden();

    long getLineNum();

    boolean isLocked();
}
