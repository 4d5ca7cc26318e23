package com.dianping.imagemanager;

public final class R {
}
