/*
 * Builds an HTML 4.01 page as a tree of nodes and writes it out in one recursive pass. The root
 * comes from the one-argument constructor; it has no tag, and its text becomes the page title.
 * Each create call appends a child and returns it, so callers chain into tables, rows and cells.
 */
package com.zalsara.hours;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

public class Html {
    public static int HTML_LEFT = 0;
    public static int HTML_RIGHT = 1;
    /**
     * Passed to createTable to pick the CSS empty-cells value.
     */
    public static int HTML_SHOW_EMPTY_CELLS = 1;
    public static int HTML_HIDE_EMPTY_CELLS = 0;
    public static String HTML_EMPTY = "&nbsp;";

    private String tag;
    private String attrib;
    private String text;
    private Vector<Html> list;

    public Html(String s) {
        text = s;
    }

    public Html(String t, String a, String txt) {
        tag = t;
        attrib = a;
        text = txt;
    }

    /**
     * Lazily creates the child list, so leaf nodes keep it null; children are written in the order
     * added.
     */
    public Html create(String t, String a, String txt) {
        if (list == null) {
            list = new Vector<Html>();
        }
        Html h = new Html(t, a, txt);
        list.add(h);
        return h;
    }

    public Html createH1(String txt) {
        return create("h1", null, txt);
    }

    public Html createH2(String txt) {
        return create("h2", null, txt);
    }

    public Html createH3(String txt) {
        return create("h3", null, txt);
    }

    public Html createP(String txt) {
        return create("p", null, txt);
    }

    /**
     * Returns the tbody, not the table, so rows created on the result land inside tbody.
     */
    public Html createTable(int showEmpty) {
        Html h = create("table", "border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"empty-cells:" + (showEmpty == HTML_SHOW_EMPTY_CELLS ? "show" : "hide") + ";\"", null);
        return h.create("tbody", null, null);
    }

    public Html createTR(int header) {
        return create("tr", null, null);
    }

    public Html createTH(String txt) {
        return createTH(HTML_LEFT, txt);
    }

    public Html createTH(int align, String txt) {
        return create("th", (align == HTML_RIGHT) ? "align=right" : null, txt);
    }

    public Html createTH(String txt, int colspan) {
        // A colspan attribute is written only for spans above 1.
        return create("th", (colspan > 1) ? "colspan=\"" + colspan + "\"" : null, txt);
    }

    public Html createTD(String txt) {
        return createTD(HTML_LEFT, txt);
    }

    public Html createTD(int align, String txt) {
        // Cells are always top-aligned; right alignment is added on request.
        return create("td", "valign=top" + ((align == HTML_RIGHT) ? " align=right" : ""), txt);
    }

    /**
     * Writes the opening tag, or the document head for the root, then the children depth-first,
     * then the closing tag followed by a newline.
     */
    public void write(BufferedWriter out) throws IOException {
        if (tag == null) {
            // Root only: doctype, UTF-8 meta and the title come before the body.
            out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n");
            out.write("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">\n");
            out.write("<title>");
            out.write(text);
            out.write("</title></head><body>\n");
        } else {
            out.write("<");
            out.write(tag);
            if (attrib != null) {
                out.write(" ");
                out.write(attrib);
            }
            out.write(">");
            if (text != null) {
                out.write(text);
            }
        }

        if (list != null) {
            for (Html h : list) {
                h.write(out);
            }
        }

        if (tag == null) {
            out.write("</body></html>\n");
        } else {
            out.write("</");
            out.write(tag);
            out.write(">\n");
        }
    }
}
