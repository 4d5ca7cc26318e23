/** Stand-in for the app framework's Application class that apps extend (stubs/, not the real framework). */
package com.dianping.base.app;

import com.dianping.app.DPApplication;

/** Everything (services, start/resume/stop) comes from DPApplication. */
public class NovaApplication extends DPApplication {
}
