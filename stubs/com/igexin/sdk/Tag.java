/*
 * Stand-in for the Getui (个推) push SDK's tag, see PushManager.
 */
package com.igexin.sdk;

public class Tag {
    private String mName;

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
