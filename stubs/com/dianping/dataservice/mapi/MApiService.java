/** Stand-in for the framework's MApi service interface (stubs/, not the real framework). */
package com.dianping.dataservice.mapi;

import com.dianping.dataservice.DataService;

public interface MApiService extends DataService<MApiRequest, MApiResponse> {
}
