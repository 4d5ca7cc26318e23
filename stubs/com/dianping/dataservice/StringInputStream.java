/** Stand-in for the framework's string stream: the UTF-8 bytes of a string (stubs/, not the real framework). */
package com.dianping.dataservice;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class StringInputStream extends ByteArrayInputStream {
    public StringInputStream(String text) {
        super(text.getBytes(StandardCharsets.UTF_8));
    }
}
