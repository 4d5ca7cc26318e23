/** Stand-in for the framework's statistics extra info (stubs/, not the real framework). */
package com.dianping.widget.view;

public class GAUserInfo implements Cloneable {

    public int index;
    public String biz_id;
    public int shop_id;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
