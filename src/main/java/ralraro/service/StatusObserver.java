package ralraro.service;

import com.tencent.wns.client.inte.WnsService;

import java.util.Observable;
import java.util.Observer;

/** Passes each status change (an Integer from WnsClientBase) on to the listener as a WnsSDKStatus. */
class StatusObserver implements Observer {

    final WnsServiceImpl outer;
    final WnsService.WnsSDKStatusListener callback;

    StatusObserver(WnsServiceImpl outer, WnsService.WnsSDKStatusListener callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public void update(Observable observable, Object status) {
        callback.onStatusChanged(outer.toSdkStatus((Integer) status));
    }
}
