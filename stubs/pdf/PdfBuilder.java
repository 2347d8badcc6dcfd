// Stand-in for the HTML-to-PDF builder the export screen uses (a page rendered to PDF): writes the page's text with OpenPDF.
package pdf;

import android.content.Context;
import android.print.PrintAttributes;
import android.text.Html;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfBuilder {

    private String title, footer, html = "", outputDir;
    private boolean showHeader = true;
    private PrintAttributes.MediaSize pageSize = PrintAttributes.MediaSize.ISO_A4;

    public PdfBuilder(Context context) {
    }

    public PdfBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PdfBuilder setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        return this;
    }

    public PdfBuilder setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    public PdfBuilder setPageSize(PrintAttributes.MediaSize pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public PdfBuilder setHtml(String html) {
        this.html = html;
        return this;
    }

    public PdfBuilder setOutputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    /** Writes {@code <outputDir>/<title>.pdf}: the header (the title), the page's text, the footer. */
    public File build() throws IOException {
        File file = new File(outputDir, title + ".pdf");
        file.getParentFile().mkdirs();
        // sizes are in thousandths of an inch, PDF points are 1/72 inch
        Document document = new Document(new Rectangle(pageSize.getWidthMils() * 72f / 1000, pageSize.getHeightMils() * 72f / 1000));
        try (OutputStream out = new FileOutputStream(file)) {
            PdfWriter.getInstance(document, out);
            document.addTitle(title);
            document.open();
            if (showHeader) {
                document.add(new Paragraph(title));
            }
            // images become U+FFFC in the text; the PDF holds the text alone
            document.add(new Paragraph(Html.fromHtml(html).toString().replace("\uFFFC", "")));
            if (footer != null) {
                document.add(new Paragraph(footer));
            }
            document.close();
        }
        return file;
    }
}
