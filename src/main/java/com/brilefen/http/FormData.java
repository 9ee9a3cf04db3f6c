/*
 * Builds a multipart/form-data body in memory. Each added field or file is written at once as a
 * part opened by the boundary line. toByteArray appends the closing boundary without changing the
 * stored parts, so it can be called more than once and parts added later still fit. getContentType
 * gives the header value that carries the same boundary.
 */
package com.brilefen.http;

import com.brilefen.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body of fields and files.
 */
public class FormData {
    /**
     * Random for each instance, so the body and its Content-Type header must come from the same
     * object.
     */
    private final String boundary = "lafdup-" + IoUtils.createUuidStr();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    public void addField(String name, String value) {
        addPart("form-data; name=\"" + name + "\"", null, value.getBytes(StandardCharsets.UTF_8));
    }

    public void addFile(String name, String fileName, String contentType, byte[] content) {
        addPart("form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"", contentType, content);
    }

    private void addPart(String disposition, String contentType, byte[] content) {
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: ").append(disposition).append("\r\n");
        if (contentType != null)
            head.append("Content-Type: ").append(contentType).append("\r\n");
        // The empty line ends the part's headers; the content follows, then a CRLF before the next
        // boundary.
        head.append("\r\n");
        byte[] part = IoUtils.concat(head.toString().getBytes(StandardCharsets.UTF_8),
                IoUtils.concat(content, "\r\n".getBytes(StandardCharsets.UTF_8)));
        parts.write(part, 0, part.length);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * The parts so far, closed by the final boundary.
     */
    public byte[] toByteArray() {
        return IoUtils.concat(parts.toByteArray(), ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
