/** Stand-in for the framework's server message (stubs/, not the real framework); toString() is the content. */
package com.dianping.model;

public class SimpleMsg {
    private final String title;
    private final String content;
    private final int flag;

    public SimpleMsg(String title, String content, int flag) {
        this.title = title;
        this.content = content;
        this.flag = flag;
    }

    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    public int flag() {
        return flag;
    }

    @Override
    public String toString() {
        return content;
    }
}
