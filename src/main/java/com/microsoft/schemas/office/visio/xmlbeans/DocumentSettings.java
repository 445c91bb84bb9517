package com.microsoft.schemas.office.visio.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public interface DocumentSettings extends XmlObject {

    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(DocumentSettings.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sF1327CCA741569E70F9CA8C9AF9B44B2").resolveHandle("documentsettingstype945btype");

    /**
     * Each long getter here pairs with an isSet flag. Check the flag, because a long cannot signal
     * a missing attribute.
     */
    long getTabSpacing();

    boolean isTabSpacingSet();

    long getTextStyleId();

    boolean isTextStyleSet();

    long getMetricId();

    boolean isMetricSet();

    long getDefaultPageId();

    boolean isDefaultPageSet();
}
