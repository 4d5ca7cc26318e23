/** Stand-in for the framework's MApi response (stubs/, not the real framework). */
package com.dianping.dataservice.mapi;

import com.dianping.dataservice.Response;
import com.dianping.model.SimpleMsg;

public interface MApiResponse extends Response {
    /** The answer as a DPObject (also on failure when the error answer is a JSON object), or null. */
    @Override
    Object result();

    /** The server's error message, null on success or when the server could not be reached. */
    SimpleMsg message();

    /** The bytes of the answer, null when none came. */
    byte[] rawData();
}
