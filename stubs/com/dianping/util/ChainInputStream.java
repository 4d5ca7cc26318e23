/** Stand-in for the framework's chained stream: the given streams read one after another (stubs/, not the real framework). */
package com.dianping.util;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

public class ChainInputStream extends SequenceInputStream {
    public ChainInputStream(InputStream... parts) {
        super(Collections.enumeration(Arrays.asList(parts)));
    }
}
