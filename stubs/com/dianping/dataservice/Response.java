/** Stand-in for the framework's data service response (stubs/, not the real framework). */
package com.dianping.dataservice;

public interface Response {
    Object result();

    Object error();
}
