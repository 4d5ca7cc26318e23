package ralraro.service;

import com.tencent.wns.client.inte.WnsService;

import java.util.Observable;
import java.util.Observer;

/** Passes each status change (an Integer from WnsClientBase) on to the listener as a WnsSDKStatus. */
class StatusObserver implements Observer {

    final WnsServiceImpl service;
    final WnsService.WnsSDKStatusListener callback;

    StatusObserver(WnsServiceImpl service, WnsService.WnsSDKStatusListener callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void update(Observable observable, Object status) {
        callback.onStatusChanged(service.toSdkStatus((Integer) status));
    }
}
