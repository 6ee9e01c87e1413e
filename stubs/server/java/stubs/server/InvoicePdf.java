/*
 * Stand-in server written for this project's tests and local runs: writes the one-page PDF that
 * GetInvoice returns, from the invoice's own fields.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A hand-written PDF 1.4 file: catalog, page tree, one A4 page, its content stream and two standard
 * Helvetica fonts, with a cross-reference table of byte offsets.
 */
class InvoicePdf {
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * invoice is ToolboxApi's IiJson.Invoice form; lines are [description, cents] pairs.
     */
    static byte[] build(String brand, JsonNode account, JsonNode invoice, JsonNode lines) {
        StringBuilder text = new StringBuilder();
        text("F2", 18, 50, 780, brand + " Tax Invoice", text);
        int y = 745;
        for (String line : new String[] {
                "Invoice number: " + invoice.path("OID").asText(),
                "Customer: " + account.path("name").asText() + " (account " + account.path("customer").asText() + ")",
                "Issued: " + shown(invoice.path("WHEN_ISSUED").asText()) + "    Due: " + shown(invoice.path("WHEN_DUE").asText()) }) {
            text("F1", 11, 50, y, line, text);
            y -= 16;
        }
        y -= 14;
        text("F2", 11, 50, y, "Description", text);
        text("F2", 11, 430, y, "Amount", text);
        y -= 18;
        for (JsonNode line : lines) {
            text("F1", 11, 50, y, line.path(0).asText(), text);
            text("F1", 11, 430, y, money(line.path(1).asInt()), text);
            y -= 16;
        }
        y -= 8;
        text("F2", 11, 50, y, "Total due", text);
        text("F2", 11, 430, y, money(invoice.path("TOTAL_DUE").asInt()), text);
        y -= 16;
        text("F1", 11, 50, y, "Paid", text);
        text("F1", 11, 430, y, money(invoice.path("TOTAL_PAID").asInt()), text);
        y -= 16;
        text("F1", 11, 50, y, "Status: " + invoice.path("STATUS").asText(), text);
        // Every PDF from here carries this test-document line at the foot of the page, and its
        // figures come from the data file rather than from a real billing run.
        text("F1", 8, 50, 60, "Test document produced by the stand-in server (stubs/server).", text);

        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                + "/Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> /Contents 4 0 R >>");
        objects.add("<< /Length " + content.length + " >>\nstream\n" + text + "endstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(xref).append("\n%%EOF");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void text(String font, int size, int x, int y, String s, StringBuilder out) {
        out.append("BT /").append(font).append(' ').append(size).append(" Tf ")
                .append(x).append(' ').append(y).append(" Td (").append(escape(s)).append(") Tj ET\n");
    }

    /** Escapes PDF string delimiters and replaces characters outside Latin-1. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                b.append('\\');
            }
            b.append(c < 256 ? c : '?');
        }
        return b.toString();
    }

    private static String money(int cents) {
        return (cents < 0 ? "-$" : "$") + String.format(Locale.ROOT, "%.2f", Math.abs(cents) / 100.0);
    }

    private static String shown(String sqlTime) {
        return LocalDateTime.parse(sqlTime, ToolboxApi.SQL_TIME).format(SHOWN);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
