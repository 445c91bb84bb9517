package quadelia.playwithdb;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Makes the whole area of a PDF table cell a clickable link to the given url.
 */
class LinkCellEvent implements PdfPCellEvent {

    protected String url;
   LinkCellEvent(String url) {
        this.url = url;
    }
    @Override
    public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvases) {
        // The annotation is added to the writer of the first canvas, using the rectangle the cell
        // was laid out in.
        PdfWriter writer = canvases[0].getPdfWriter();
        PdfAction action = new PdfAction(url);
        PdfAnnotation link = PdfAnnotation.createLink(
                writer, rect, PdfAnnotation.HIGHLIGHT_INVERT, action
        );
        writer.addAnnotation(link);
    }

}
